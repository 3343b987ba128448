/*
 * Lists the strings passed in the "urls" argument and reports the tapped one to the registered
 * listener, while the cancel button just closes the dialog.
 */
package com.norsarix.sitesources.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.norsarix.sitesources.R

class RecentDialogFragment : DialogFragment() {

    interface OnClickDialogListener {
        fun onUrlClick(url: String)
    }

    /**
     * Held only in memory and not stored in the arguments, so a recreated fragment has no listener
     * until it is set again, and taps are dropped until then.
     */
    private var listener: OnClickDialogListener? = null

    fun setOnClickDialogListener(listener: OnClickDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val values = arguments?.getStringArray("urls")

        return AlertDialog.Builder(requireContext())
            .setItems(values) { _, which ->
                values?.getOrNull(which)?.let {
                    listener?.onUrlClick(it)
                }
            }
            .setNegativeButton(R.string.message_cancel) { _, _ -> }
            .create()
    }

}
