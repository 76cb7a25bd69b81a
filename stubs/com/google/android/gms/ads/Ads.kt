// Stand-in for Google Mobile Ads, which no registry serves here: no ad server is reached, an ad loads at
// once when an ad unit id is set and fails (code 1, invalid request) without one.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

private fun answer(listener: AdListener?, adUnitId: String?) {
    if (adUnitId.isNullOrEmpty()) listener?.onAdFailedToLoad(1) else listener?.onAdLoaded()
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /**
     * Calls the listener at once, based only on the unit id, unlike the real AdView, which
     * requests an ad over the network and reports later.
     */
    fun loadAd(request: AdRequest) = answer(adListener, adUnitId)
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = answer(adListener, adUnitId)

    fun show() = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show()
}
