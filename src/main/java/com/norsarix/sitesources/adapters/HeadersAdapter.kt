/*
 * Shows a list of Header models as rows of HTML-formatted text and passes row taps to an optional
 * listener. The adapter keeps the list reference it is given. Callers either swap in a whole list
 * with setData, or append to that list and then call onAddedHeader so only the new last row is
 * inserted.
 */
package com.norsarix.sitesources.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.norsarix.sitesources.R
import com.norsarix.sitesources.models.Header

class HeadersAdapter(private var headers: List<Header>, private var listener: OnItemClickListener? = null): BaseAdapter<HeadersAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClick(header: Header)
    }

    /**
     * Looks up the text view once per holder, so binding a recycled row does not search the view
     * tree again.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var txtName: TextView = view.findViewById(R.id.txt_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_header, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val header = headers[position]
        // A header with a value renders as a bold "key:" followed by the value; for example, key
        // Host and value a.b give bold "Host:" then " a.b". A null value shows the key alone. Both
        // forms are parsed as HTML, so any markup inside the key or value is interpreted too.
        holder.txtName.text = HtmlCompat.fromHtml(if (header.value != null) {
            "<b>${header.key}:</b> ${header.value}"
        } else {
            header.key
        }, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The header is captured at bind time; with no listener, a tap does nothing.
        holder.view.setOnClickListener {
            listener?.onClick(header)
        }
    }

    override fun getItemCount(): Int {
        return headers.size
    }

    fun setData(newItems: List<Header>) {
        headers = newItems
        notifyDataSetChanged()
    }

    fun onAddedHeader() {
        // The new header must already be last in the list: with five items after the append,
        // position 4 is notified.
        notifyItemInserted(headers.size - 1)
    }
}
