/*
 * Binds Source models into rows that show a name taken from the request URL, the full URL, the
 * HTTP method and an icon loaded by RoundedImageView. Row taps and choices from a per-row popup
 * menu with forced icons go to an optional listener. setData swaps in a whole list, and
 * onAddedSource announces one item already appended at the end.
 */
package com.norsarix.sitesources.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.norsarix.sitesources.R
import com.norsarix.sitesources.extensions.getUrlName
import com.norsarix.sitesources.managers.SettingsManager
import com.norsarix.sitesources.models.Source
import com.norsarix.sitesources.views.RoundedImageView

class SourcesAdapter(private var sources: List<Source>, private var settingsManager: SettingsManager, private var listener: OnItemClickListener? = null): BaseAdapter<SourcesAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClick(source: Source)
        fun onContextClick(source: Source, itemId: Int): Boolean?
    }

    /**
     * Finds all five child views once per holder, so binding a recycled row does not repeat the
     * lookups.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var imgIcon: RoundedImageView = view.findViewById(R.id.img_icon)
        var imgMore: ImageView = view.findViewById(R.id.img_more)
        var txtName: TextView = view.findViewById(R.id.txt_name)
        var txtMethod: TextView = view.findViewById(R.id.txt_method)
        var txtDescription: TextView = view.findViewById(R.id.txt_description)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source = sources[position]
        // Read on every bind with a default of true, so a changed setting reaches rows as they
        // rebind.
        val showImagesPreview = settingsManager.get("showImagesPreview", true)
        holder.txtName.text = source.request.url.getUrlName()
        holder.txtDescription.text = source.request.url
        holder.txtMethod.text = source.request.method
        holder.imgIcon.load(source.request.url, source.getType(), showImagesPreview)
        // A blank method, empty or whitespace only, hides the label. Visibility is set in both
        // branches because a recycled holder may still carry GONE from a previous row.
        if (source.request.method.isBlank()) {
            holder.txtMethod.visibility = View.GONE
        } else {
            holder.txtMethod.visibility = View.VISIBLE
        }
        holder.view.setOnClickListener {
            listener?.onClick(source)
        }

        holder.imgMore.setOnClickListener {
            // A new popup is built on each tap of the more icon, anchored to that icon.
            val popup = PopupMenu(it.context, it)
            popup.inflate(R.menu.menu_source_context)
            // onContextClick returns a nullable Boolean; a null result or a missing listener falls
            // back to false, meaning the item was not handled.
            popup.setOnMenuItemClickListener { item ->
                listener?.onContextClick(source, item.itemId) ?: false
            }
            // The popup's menu is shown through MenuPopupHelper instead of popup.show(), because
            // the helper can force item icons to appear.
            val menuHelper = MenuPopupHelper(it.context, popup.menu as MenuBuilder, it)
            menuHelper.setForceShowIcon(true)
            menuHelper.show()
        }
    }

    override fun getItemCount(): Int {
        return sources.size
    }

    fun setData(newSources: List<Source>) {
        sources = newSources
        notifyDataSetChanged()
    }

    fun onAddedSource() {
        // As with headers, the source must already be last: a list of three after the append
        // notifies position 2.
        notifyItemInserted(sources.size - 1)
    }
}
