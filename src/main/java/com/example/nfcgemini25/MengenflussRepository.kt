/*
 * Keeps a sack count and a kg-per-sack value for each product in a semicolon-separated accounts
 * file in app storage, and derives current stock by subtracting quantities found in the main log
 * CSV. ensureAccounts and loadAccounts call each other, so a missing file is first written with
 * the three defaults and then read. deductionsFromLog adds up a product and a quantity from each
 * matching log line under German-lowercased keys, and buildDisplayRows looks each account up by
 * that key. updateAccount and saveAccounts always rewrite the whole file.
 */
package com.example.nfcgemini25

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Locale

object MengenflussRepository {

    private const val FILTER_TEXT = "Mengenfluss"
    private const val ACCOUNTS_FILE = "mengenfluss_konten.csv"
    const val MAIN_CSV_FILE = "my_string_array.csv"

    val DEFAULT_PRODUCTS = listOf("Weizenkorn", "Roggenkorn", "Dinkelkorn")

    private val CSV_FIELDS = listOf("Produkt", "Säcke", "kg_pro_Sack")

    fun ensureAccounts(context: Context): MutableList<MengenflussAccount> {
        val file = accountsFile(context)
        if (!file.exists()) {
            val accounts = DEFAULT_PRODUCTS.map { MengenflussAccount(it, 0, 50.0) }.toMutableList()
            saveAccounts(context, accounts)
            return accounts
        }
        return loadAccounts(context)
    }

    fun loadAccounts(context: Context): MutableList<MengenflussAccount> {
        val file = accountsFile(context)
        if (!file.exists()) return ensureAccounts(context)

        val accounts = mutableListOf<MengenflussAccount>()
        file.bufferedReader().use { reader ->
            // An empty file yields only the default products below
            reader.readLine() ?: return@use

            reader.lineSequence().forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split(";").map { it.trim() }
                if (parts.size < 3) return@forEach
                val produkt = parts[0]
                if (produkt.isBlank()) return@forEach
                // A sack count that is not a number becomes 0, and a decimal comma is accepted, so
                // "12,5" reads as 12.5; a kg value that cannot be parsed falls back to 50.0.
                val saecke = parts[1].toIntOrNull() ?: 0
                val kgProSack = parts[2].replace(',', '.').toDoubleOrNull() ?: 50.0
                accounts.add(
                    MengenflussAccount(
                        produkt = produkt,
                        basisSaecke = saecke,
                        kgProSack = kgProSack
                    )
                )
            }
        }
        // Defaults are appended only when no row already matches them ignoring case, so all three
        // always appear; duplicate rows from the file are kept.
        val existingKeys = accounts.map { it.produkt.lowercase(Locale.GERMAN) }.toSet()
        DEFAULT_PRODUCTS.forEach { produkt ->
            if (produkt.lowercase(Locale.GERMAN) !in existingKeys) {
                accounts.add(MengenflussAccount(produkt, 0, 50.0))
            }
        }
        return accounts
    }

    fun saveAccounts(context: Context, accounts: List<MengenflussAccount>) {
        val file = accountsFile(context)
        file.bufferedWriter().use { writer ->
            writer.write(CSV_FIELDS.joinToString(";"))
            writer.newLine()
            accounts.forEach { account ->
                val row = listOf(
                    account.produkt,
                    account.basisSaecke.toString(),
                    formatKg(account.kgProSack)
                )
                writer.write(row.joinToString(";"))
                writer.newLine()
            }
        }
    }

    fun updateAccount(context: Context, produkt: String, basisSaecke: Int, kgProSack: Double) {
        val accounts = loadAccounts(context)
        // Matches the name ignoring case and edits that account in place; an unknown name is
        // appended as a new account before the whole list is saved.
        val index = accounts.indexOfFirst { it.produkt.equals(produkt, ignoreCase = true) }
        if (index >= 0) {
            accounts[index].basisSaecke = basisSaecke
            accounts[index].kgProSack = kgProSack
        } else {
            accounts.add(MengenflussAccount(produkt, basisSaecke, kgProSack))
        }
        saveAccounts(context, accounts)
    }

    fun deductionsFromLog(context: Context): Map<String, Int> {
        val logFile = File(context.filesDir, MAIN_CSV_FILE)
        if (!logFile.exists()) return emptyMap()

        val knownProducts = knownProducts(context)
        val result = mutableMapOf<String, Int>()
        logFile.bufferedReader().use { reader ->
            reader.lineSequence().forEach { line ->
                if (!line.contains(FILTER_TEXT, ignoreCase = true)) return@forEach
                val parts = line.split(";").map { it.trim() }
                val produkt = resolveProduct(parts, knownProducts) ?: return@forEach
                val anzahl = resolveQuantity(parts)
                if (anzahl <= 0) return@forEach
                val key = produkt.lowercase(Locale.GERMAN)
                result[key] = (result[key] ?: 0) + anzahl
            }
        }
        return result
    }

    fun buildDisplayRows(context: Context): List<MengenflussDisplayRow> {
        val accounts = loadAccounts(context)
        val deductions = deductionsFromLog(context)
        return accounts.map { account ->
            val abgezogen = deductions[account.produkt.lowercase(Locale.GERMAN)] ?: 0
            // Remaining stock never goes below zero: a base of 10 with 13 deducted shows 0
            // remaining, while the deducted column still shows 13.
            val restliche = (account.basisSaecke - abgezogen).coerceAtLeast(0)
            MengenflussDisplayRow(
                produkt = account.produkt,
                basisSaecke = account.basisSaecke,
                abgebuchtSaecke = abgezogen,
                aktuellSaecke = restliche,
                kgProSack = account.kgProSack,
                gesamtKg = account.gesamtKg(restliche)
            )
        }
    }

    /**
     * Whole numbers lose their fraction; other values are rounded to two places and trailing zeros
     * are trimmed, so 50.0 gives "50", 12.5 gives "12.5" via "12.50", and 12.004 gives "12" via
     * "12.00".
     */
    fun formatKg(value: Double): String {
        val rounded = value.toLong()
        return if (value == rounded.toDouble()) {
            rounded.toString()
        } else {
            String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
        }
    }

    private fun accountsFile(context: Context): File = File(context.filesDir, ACCOUNTS_FILE)

    private fun knownProducts(context: Context): List<String> {
        val fromAccounts = loadAccounts(context).map { it.produkt }
        // Defaults come first and distinctBy keeps the first spelling of each name, so a default's
        // spelling wins over an account row that differs only in case.
        return (DEFAULT_PRODUCTS + fromAccounts).distinctBy { it.lowercase(Locale.GERMAN) }
    }

    /**
     * Prefers the first non-blank field after the filter field that names a known product, and
     * otherwise the first such field anywhere in the line; it returns the known spelling, not the
     * one in the log.
     */
    private fun resolveProduct(parts: List<String>, knownProducts: List<String>): String? {
        val filterIndex = parts.indexOfFirst { it.equals(FILTER_TEXT, ignoreCase = true) }
        if (filterIndex >= 0) {
            for (i in filterIndex + 1 until parts.size) {
                val candidate = parts[i]
                if (candidate.isBlank()) continue
                knownProducts.firstOrNull { it.equals(candidate, ignoreCase = true) }?.let { return it }
            }
        }
        parts.firstNotNullOfOrNull { part ->
            knownProducts.firstOrNull { it.equals(part, ignoreCase = true) }
        }?.let { return it }
        return null
    }

    /**
     * Uses the sixth field if it is a positive integer, otherwise the last positive integer found
     * scanning backwards, skipping fields with a dot; without either it counts one sack, so fields
     * ending "12.5;3" give 3.
     */
    private fun resolveQuantity(parts: List<String>): Int {
        if (parts.size > 5) {
            parts[5].toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        for (candidate in parts.asReversed()) {
            if (candidate.contains('.')) continue
            candidate.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        return 1
    }
}
