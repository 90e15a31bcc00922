/*
 * Supplies spinner rows for a list of services: getView and getDropDownView both call createView,
 * which picks the collapsed or dropdown row layout, reuses or inflates a row, and fills in a name
 * and a price.
 */
package com.example.royalspur.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.example.royalspur.R
import com.example.royalspur.model.Service

import java.text.NumberFormat
import java.util.Locale

class ServiceSpinnerAdapter(
    private val ctx: Context,
    private val services: List<Service>
) : ArrayAdapter<Service>(ctx, 0, services) {

    private val inflater = LayoutInflater.from(ctx)
    /**
     * Locale.US fixes digit grouping whatever the device locale, so a price of 1500 shows as "KES
     * 1,500".
     */
    private val formatter = NumberFormat.getNumberInstance(Locale.US)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent, false)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent, true)
    }

    private fun createView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
        isDropdown: Boolean
    ): View {

        val layout = if (isDropdown)
            R.layout.item_service_dropdown
        else
            R.layout.item_service_spinner

        // A recycled convertView is reused without checking which layout it came from, so both
        // layouts need txtServiceName and txtServicePrice.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        // Reads the constructor list directly, so position must be a valid index into services.
        val item = services[position]

        view.findViewById<TextView>(R.id.txtServiceName).text = item.name
        view.findViewById<TextView>(R.id.txtServicePrice).text =
            "KES ${formatter.format(item.price)}"

        return view
    }
}
