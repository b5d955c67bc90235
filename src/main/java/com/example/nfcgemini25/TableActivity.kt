/*
 * Reads stored text lines through DataStorageHelper from "TableActivity.csv", splits each on ';'
 * into a row of totalCols cells and shows the rows in a vertical RecyclerView through
 * DisplayTableAdapter. onCreate must load taskEntryList before building displayTableData, because
 * the lateinit list is read there.
 */
package com.example.nfcgemini25

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TableActivity : AppCompatActivity() {
    val TAG = "TableActivity"

    // UI Elements
    private lateinit var recyclerViewTable: RecyclerView

    // Data
    private lateinit var dataStorageHelper: DataStorageHelper
    private lateinit var taskEntryList: ArrayList<String>

    // Konstanten für die Tabellengröße
    private val totalRows = 30
    private val totalCols = 7

    // Datenstruktur für die Anzeige-Tabelle
    private val displayTableData = ArrayList<DisplayRowData>()

    private lateinit var displayTableAdapter: DisplayTableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_table)

        dataStorageHelper = DataStorageHelper(this, "TableActivity.csv")
        loadArray()

        initializeDisplayTableData() // Anzeigedaten aufbauen

        recyclerViewTable =
            findViewById(R.id.recyclerViewTable)
        recyclerViewTable.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        displayTableAdapter = DisplayTableAdapter(displayTableData)
        recyclerViewTable.adapter = displayTableAdapter
    }

    /**
     * Each row starts as totalCols empty strings and is overwritten from the front, so short lines
     * keep trailing blanks: "A;B" becomes ["A","B","","","","",""].
     */
    private fun initializeDisplayTableData() {
        displayTableData.clear()
        // An empty taskEntryList produces no rows, leaving the table empty.
        for (lineIndex in 0..<taskEntryList.size) { // Gehe durch die Zeilen aus taskEntryList
            val rowElements = ArrayList<String>(totalCols)
            for (i in 0..<totalCols) rowElements.add("") // Fülle mit leeren Strings auf

            val splitString = taskEntryList[lineIndex].split(";") // Zeile aus Speicher

            for ((i, item) in splitString.withIndex()) {
                rowElements[i] = item // Kopiere Daten aus splitString in rowElements
            }
            displayTableData.add(DisplayRowData(rowElements))
        }
    }

    /**
     * A null result is replaced by an empty list, so initializeDisplayTableData always finds
     * taskEntryList assigned.
     */
    private fun loadArray() {
        val loadedArray = dataStorageHelper.loadStringArray()
        if (loadedArray != null) {
            taskEntryList = loadedArray.toCollection(ArrayList()) // List to ArrayList
        } else {
            taskEntryList = ArrayList() // Initialize if no data loaded
        }
    }
}
