/*
 * Maps addresses to user-chosen display names, kept as one JSON object string in private shared
 * preferences. Every lookup or change reloads the whole object, and every change writes it all
 * back. Keys are trimmed addresses, so addresses that differ only in surrounding whitespace share
 * one alias.
 */
package com.example.nfcgemini25

import android.content.Context

import org.json.JSONObject

object FahrtenAddressAliasStore {
    private const val PREFS_NAME = "fahrten_address_aliases"
    private const val KEY_ALIASES_JSON = "aliases_json"

    private fun normalizeAddress(address: String): String = address.trim()

    private fun loadAliases(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or unparsable stored value both give an empty map, so a corrupt value is
        // replaced on the next save.
        val json = prefs.getString(KEY_ALIASES_JSON, null) ?: return JSONObject()
        return try {
            JSONObject(json)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun saveAliases(context: Context, aliases: JSONObject) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ALIASES_JSON, aliases.toString())
            .apply()
    }

    fun getAlias(context: Context, address: String): String? {
        val key = normalizeAddress(address)
        if (key.isEmpty()) return null
        val aliases = loadAliases(context)
        val value = aliases.optString(key, "").trim()
        return value.ifEmpty { null }
    }

    fun setAlias(context: Context, address: String, alias: String) {
        val key = normalizeAddress(address)
        if (key.isEmpty()) return
        val aliases = loadAliases(context)
        // Semicolons become commas in the alias. A blank alias deletes the entry, which is how
        // removeAlias works.
        val cleanAlias = alias.trim().replace(';', ',')
        if (cleanAlias.isEmpty()) {
            aliases.remove(key)
        } else {
            aliases.put(key, cleanAlias)
        }
        saveAliases(context, aliases)
    }

    fun removeAlias(context: Context, address: String) {
        setAlias(context, address, "")
    }

    fun displayAddress(context: Context, address: String): String {
        // Blank addresses pass through unchanged; " Main St 1 " with stored alias "Office"
        // displays "Office".
        if (address.isBlank()) return address
        return getAlias(context, address) ?: address
    }
}
