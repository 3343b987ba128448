/*
 * Screen with two switches that read and write boolean preferences through SettingsManager, under
 * the keys codeHighlightEnabled and showImagesPreview, both defaulting to true. Each change is
 * saved as soon as a switch is toggled.
 */
package com.norsarix.sitesources.activities

import android.os.Bundle
import com.google.android.material.switchmaterial.SwitchMaterial
import com.norsarix.sitesources.R
import com.norsarix.sitesources.managers.SettingsManager

class SettingsActivity : BaseActivity() {
    /**
     * Lazy lookup defers findViewById until first use, which comes after setContentView in
     * onCreate.
     */
    private val switchCodeHighlight by lazy { findViewById<SwitchMaterial>(R.id.switch_code_highlight) }
    private val switchImagesPreview by lazy { findViewById<SwitchMaterial>(R.id.switch_images_preview) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Passing true gives a back button and no drawer toggle.
        initToolbar(true)
        initSettings()
        initBannerAd()
    }

    fun initSettings() {
        val settingsManager = SettingsManager(this, false)
        // Load settings.
        switchCodeHighlight.setChecked(settingsManager.get("codeHighlightEnabled", true))
        switchImagesPreview.setChecked(settingsManager.get("showImagesPreview", true))
        // Save settings.
        switchCodeHighlight.setOnCheckedChangeListener { _, isChecked -> settingsManager.put("codeHighlightEnabled", isChecked) }
        switchImagesPreview.setOnCheckedChangeListener { _, isChecked -> settingsManager.put("showImagesPreview", isChecked) }
    }
}
