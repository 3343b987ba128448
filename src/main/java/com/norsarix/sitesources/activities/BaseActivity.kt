/*
 * Shared base for the app's activities, covering toolbar and drawer setup, AdMob banner and
 * interstitial ads, coroutine helpers and the info dialog. Ads need a fixed call order:
 * initInterstitialAd creates the callbacks, loadInterstitialAd requests an ad, and
 * showInterstitialAd shows it only if one has loaded. After each showing, the next ad is requested
 * automatically. Background jobs run on Dispatchers.IO in GlobalScope and UI jobs run in an
 * activity-owned scope; onDestroy cancels the UI scope and the single tracked background job.
 */
package com.norsarix.sitesources.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView
import com.norsarix.sitesources.R
import com.norsarix.sitesources.dialogs.InfoDialogFragment
import com.norsarix.sitesources.models.Source
import com.norsarix.sitesources.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base activity class which all app activities should inherit from.
 * Provides some useful UI functions.
 */

open class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both callbacks are lateinit, so calling loadInterstitialAd before initInterstitialAd throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAdLoadCallback: InterstitialAdLoadCallback
    private lateinit var fullScreenContentCallback: FullScreenContentCallback
    /**
     * Stays null until a load succeeds, and is set back to null after each showing or failed load.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Only the job started by runOneBackgroundJob is tracked here; jobs from runBackgroundJob are
     * not.
     */
    private var oneBgJob: Job? = null
    private val uiJob = Job()
    /**
     * Launches on the main thread, and cancelling uiJob cancels every coroutine started through
     * runMainJob.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + uiJob)
    protected var toolbar: Toolbar? = null
    protected var drawer: DrawerLayout? = null

    /**
     * Order matters: when the toggle uses the toolbar, the toolbar is found first so the toggle
     * gets a non-null reference; with a back button, the toolbar's back listener is set after the
     * toggle is built.
     */
    protected fun initToolbar(withBackButton: Boolean) {
        if (withBackButton) {
            initNavigationDrawer(false)
            initToolbar()
        } else {
            initToolbar()
            initNavigationDrawer(true)
        }
    }

    protected fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar?.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    protected fun initInterstitialAd() {
        fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {}
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
            // Each ad is shown only once, so the reference is cleared and a new one is requested
            // straight away.
            override fun onAdShowedFullScreenContent() {
                Logger.d("Ad was showed.")
                interstitialAd = null
                loadInterstitialAd()
            }
        }
        interstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Logger.d("Ad was loaded.")
                interstitialAd = ad
                interstitialAd?.fullScreenContentCallback = fullScreenContentCallback
            }
            // No reload is attempted here, so after a failure showInterstitialAd does nothing
            // until loadInterstitialAd is called again.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Logger.e(adError.message)
                interstitialAd = null
            }
        }
    }

    protected fun initBannerAd() {
        val adView = findViewById<AdView>(R.id.ad_view)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    protected fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.admob_interstitial_id), adRequest, interstitialAdLoadCallback)
    }

    /**
     * Does nothing when no ad has loaded yet.
     */
    protected fun showInterstitialAd() {
        interstitialAd?.show(this)
    }

    /**
     * Not tied to the activity: it keeps running after onDestroy.
     */
    protected fun runBackgroundJob(job: suspend () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) { job() }
    }

    /**
     * Cancels the previous tracked job first, so at most one of these is tracked. Cancellation is
     * cooperative, so the old job stops only at its next suspension point.
     */
    protected fun runOneBackgroundJob(job: suspend () -> Unit) {
        oneBgJob?.cancel()
        oneBgJob = GlobalScope.launch(Dispatchers.IO) { job() }
    }

    /**
     * Anything queued after onDestroy has cancelled uiScope is never run.
     */
    protected fun runMainJob(job: () -> Unit) {
        uiScope.launch(Dispatchers.Main) { job() }
    }

    protected fun showInfoDialog(source: Source) {
        val dialog = InfoDialogFragment()
        val args = Bundle()
        args.putSerializable("source", source)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "info_dialog")
    }

    override fun onDestroy() {
        oneBgJob?.cancel()
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * An open drawer is closed first, so the activity is left only by a second back press.
     */
    override fun onBackPressed() {
        if (drawer != null) {
            if (drawer!!.isDrawerOpen(GravityCompat.START)) {
                drawer?.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returning true marks the item as selected. The drawer closes for every item, including ids
     * not listed here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> {
                // Avoids stacking a second MainActivity when already on it.
                if (this !is MainActivity) {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                } else {
                    setSiteVisible(false)
                }
            }
            R.id.nav_settings -> {
                if (this !is SettingsActivity) {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        drawer?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The toggle without a toolbar adds no hamburger button to the toolbar, leaving the navigation
     * icon free to act as a back button.
     */
    private fun initNavigationDrawer(withToolbar: Boolean) {
        drawer = findViewById(R.id.drawer_layout)
        val toggle = if (withToolbar) {
            ActionBarDrawerToggle(this, drawer, toolbar, R.string.action_open, R.string.action_close)
        } else {
            ActionBarDrawerToggle(this, drawer, R.string.action_open, R.string.action_close)
        }
        drawer?.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
    }

}
