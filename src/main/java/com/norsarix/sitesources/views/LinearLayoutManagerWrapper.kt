package com.norsarix.sitesources.views

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The sources list gets rows appended from posted jobs while setData can swap the whole list, so
 * predictive item animations, which compare the layout before and after a change, are turned off.
 */
class LinearLayoutManagerWrapper(context: Context) : LinearLayoutManager(context) {

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
