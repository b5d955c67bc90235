/*
 * Binds a list of row records to RecyclerView rows, filling each row's text cells from that row's
 * strings. The column count is fixed once from the first row. Each ViewHolder looks up that many
 * cell views by resource name, so later rows with more cells are cut off and shorter rows get
 * blank cells.
 */
package com.example.nfcgemini25

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DisplayTableAdapter(private val dataSet: List<DisplayRowData>) :
        RecyclerView.Adapter<DisplayTableAdapter.ViewHolder>() {

    class ViewHolder(view: View,private val totalCols: Int) : RecyclerView.ViewHolder(view) {
        // Wir gehen davon aus, dass eure IDs z.B. "textViewCell1", "textViewCell2", usw. sind.
        val textViews: List<TextView> =
                (1..totalCols).map { i ->
                    val resId = view.resources.getIdentifier("textViewCell$i", "id", view.context.packageName)
                    // Ids are resolved by name at runtime; for a name the layout lacks,
                    // getIdentifier returns 0 and no view is found.
                    view.findViewById<TextView>(resId)
                }
    }

    /**
     * Example: a first row of 3 cells gives 3 columns, so a later 2-cell row shows its third cell
     * empty.
     */
    private val totalCols = dataSet.firstOrNull()?.cells?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.table_row_display_item, parent, false) // Verwendet euer XML-Layout
        return ViewHolder(view,totalCols)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rowData = dataSet[position]
        for (i in holder.textViews.indices) {
            if (i < rowData.cells.size) {
                holder.textViews[i].text = rowData.cells[i]
            } else {
                holder.textViews[i].text = "" // Für leere Zellen, falls Daten fehlen
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
