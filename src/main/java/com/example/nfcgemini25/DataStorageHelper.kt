/*
 * Persists a list of strings as one line per entry in a file in the app's private files directory.
 * loadArray fills the in-memory entryList from that file, and saveArray and deleteFromList write
 * entryList back, so loadArray must run before the other list methods touch it. Input/output
 * errors are logged, not thrown.
 */
package com.example.nfcgemini25

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class DataStorageHelper(private val context: Context, val fileName: String) {

    // --- Methoden für Array<String> ---
    fun saveStringArray(stringArray: Array<String>) {
        try {
            val file = File(context.filesDir, fileName)
            // FileWriter without the append flag truncates the file, so each save replaces all
            // earlier content.
            BufferedWriter(FileWriter(file)).use { writer ->
                for (string in stringArray) {
                    writer.write(string)
                    writer.newLine()
                }
            }
            Log.d("DataStorage", "Array gespeichert.")
        } catch (e: IOException) {
            Log.e("DataStorage", "Fehler beim Speichern des Arrays: ${e.message}", e)
        }
    }

    fun loadStringArray(): Array<String>? {
        try {
            val file = File(context.filesDir, fileName)
            // A missing file yields null, which loadArray turns into an empty list.
            if (!file.exists()) {
                return null
            }
            val list = mutableListOf<String>()
            BufferedReader(FileReader(file)).use { reader ->
                reader.lineSequence().forEach {
                    list.add(it)
                }
            }
            return list.toTypedArray()
        } catch (e: IOException) {
            Log.e("DataStorage", "Fehler beim Laden des Arrays: ${e.message}", e)
            return null
        }
    }

    /**
     * Stays uninitialized until loadArray runs, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var entryList: ArrayList<String>

    fun loadArray(){
        val tmpArray = loadStringArray()
        if (tmpArray != null){
            entryList = ArrayList(tmpArray.toList())
        } else {
            entryList = ArrayList()
        }
    }

    fun saveArray(){
        saveStringArray(entryList.toTypedArray())
    }
    fun deleteFromList(index: Int){
        // An out-of-range index throws here, before anything is saved.
        entryList.removeAt(index)
        saveStringArray(entryList.toTypedArray())
    }

    fun getFile(): File{
        return File(context.filesDir, fileName)
    }
}
