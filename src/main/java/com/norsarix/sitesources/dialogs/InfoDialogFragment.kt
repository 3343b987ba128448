/*
 * Shows a dialog describing one captured Source, read from the "source" argument, as three lists:
 * general fields, request headers and response headers. Each list is built as Header pairs and
 * given to its own HeadersAdapter, and all three adapters share one click listener that copies the
 * tapped pair to the clipboard. A missing or wrongly typed argument gives a null Source, so the
 * general list still shows its three keys with null values and both header lists come out empty.
 */
package com.norsarix.sitesources.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.norsarix.sitesources.R
import com.norsarix.sitesources.adapters.HeadersAdapter
import com.norsarix.sitesources.extensions.copyToClipboard
import com.norsarix.sitesources.models.Header
import com.norsarix.sitesources.models.Source

class InfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The as? cast turns an absent or non-Source argument into null instead of throwing, and
        // all three list builders accept a null Source.
        val source = arguments?.getSerializable("source") as? Source
        val view: View = requireActivity().layoutInflater.inflate(R.layout.dialog_info, null)

        val rvGeneral: RecyclerView = view.findViewById(R.id.rv_general)
        val rvRequestHeaders: RecyclerView = view.findViewById(R.id.rv_request_headers)
        val rvResponseHeaders: RecyclerView = view.findViewById(R.id.rv_response_headers)

        // listener is a property set up during construction, so it already exists when
        // onCreateDialog runs.
        rvGeneral.adapter = HeadersAdapter(getGeneralHeaders(source), listener)
        rvRequestHeaders.adapter = HeadersAdapter(getRequestHeaders(source), listener)
        rvResponseHeaders.adapter = HeadersAdapter(getResponseHeaders(source), listener)

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.action_info)
            .setView(view)
            .setPositiveButton(R.string.message_ok) { _, _ -> }
            .create()
    }

    /**
     * Always returns exactly three rows in a fixed order; with no response, for example, the
     * status code row holds null.
     */
    private fun getGeneralHeaders(source: Source?): List<Header> {
        val headers: ArrayList<Header> = ArrayList()

        headers.add(Header("Request URL", source?.request?.url))
        headers.add(Header("Request Method", source?.request?.method))
        headers.add(Header("Status code", source?.response?.statusCode?.toString()))

        return headers
    }

    private fun getRequestHeaders(source: Source?): List<Header> {
        val headers: ArrayList<Header> = ArrayList()
        // The Elvis return gives an empty list when the source, its request or the header map is
        // null.
        val headerMap = source?.request?.headers ?: return headers

        // Rows follow the map's key iteration order, and each value is looked up by its key.
        headerMap.keys.forEach {
            headers.add(Header(it, headerMap[it]))
        }

        return headers
    }

    private fun getResponseHeaders(source: Source?): List<Header> {
        val headers: ArrayList<Header> = ArrayList()
        // Same null handling as the request headers, applied to the response side.
        val headerMap = source?.response?.headers ?: return headers

        headerMap.keys.forEach {
            headers.add(Header(it, headerMap[it]))
        }

        return headers
    }

    private val listener = object: HeadersAdapter.OnItemClickListener {
        override fun onClick(header: Header) {
            // Rows with a null value do nothing when tapped, so text such as "key: null" is never
            // copied.
            if (header.value == null) return
            requireActivity().copyToClipboard("${header.key}: ${header.value}")
        }
    }

}
