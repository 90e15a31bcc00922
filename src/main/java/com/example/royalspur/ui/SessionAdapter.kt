/*
 * Shows a list of Session objects as rows in a list view, reusing recycled rows or inflating
 * item_session. Each row shows the session id, the total with US digit grouping and a KES prefix,
 * and a status badge coloured by status. Item ids are the row positions.
 */
package com.example.royalspur.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.example.royalspur.R
import com.example.royalspur.model.Session
import java.text.NumberFormat
import java.util.Locale

class SessionAdapter(
    private val context: Context,
    private val sessions: List<Session>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val formatter = NumberFormat.getNumberInstance(Locale.US)

    override fun getCount() = sessions.size
    override fun getItem(position: Int): Any = sessions[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Reuses the recycled row when one is given. Otherwise it inflates without attaching,
        // since the list view adds the row itself.
        val view = convertView ?: inflater.inflate(R.layout.item_session, parent, false)
        val session = sessions[position]

        val txtId = view.findViewById<TextView>(R.id.txtSessionId)
        val txtStatus = view.findViewById<TextView>(R.id.txtStatus)
        val txtTotal = view.findViewById<TextView>(R.id.txtTotal)

        txtId.text = "Session #${session.id}"
        // For example, 12500.5 shows as "KES 12,500.5".
        txtTotal.text = "KES ${formatter.format(session.total_amount)}"

        // Any status other than exactly "ACTIVE", including lowercase or null, shows as CLOSED.
        // Both branches set the text and colours, so a recycled row never keeps the previous row's
        // badge.
        if (session.status == "ACTIVE") {
            txtStatus.text = "ACTIVE"
            txtStatus.setBackgroundColor(0xFFE3F2FD.toInt())
            txtStatus.setTextColor(0xFF1976D2.toInt())
        } else {
            txtStatus.text = "CLOSED"
            txtStatus.setBackgroundColor(0xFFE8F5E9.toInt())
            txtStatus.setTextColor(0xFF2E7D32.toInt())
        }

        return view
    }
}
