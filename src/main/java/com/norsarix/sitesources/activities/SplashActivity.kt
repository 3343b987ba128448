/*
 * Brief launch screen that opens MainActivity after SPLASH_DELAY milliseconds, that is 50 ms.
 */
package com.norsarix.sitesources.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.norsarix.sitesources.Constants

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler().postDelayed({
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so pressing back in MainActivity
            // does not return here.
            finish()
        }, Constants.SPLASH_DELAY)
    }
}
