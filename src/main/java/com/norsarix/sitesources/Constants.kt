/*
 * Timing values in milliseconds used by other parts of the app.
 */
package com.norsarix.sitesources

object Constants {

    const val EXIT_DELAY = 2000L
    const val SPLASH_DELAY = 50L

}
