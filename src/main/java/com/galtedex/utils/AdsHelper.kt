/*
 * Creates AdMob ads on demand with a plain AdRequest that carries no targeting. The banner helper
 * attaches a new view to the given container right away and hides the whole container if loading
 * fails. The interstitial helper shows its ad as soon as it finishes loading.
 */
package com.galtedex.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class AdsHelper {

    companion object {
        /**
         * load admob banner ad an placed in viewGroup
         *
         *  usage: loadAdmobBannerTo(this@, viewgroup , unitId, ADSIZE)
         */
        fun loadAdmobBannerTo(context: Context, container: ViewGroup, key: String,
                              size: AdSize = AdSize.MEDIUM_RECTANGLE): AdView {
            val adView = AdView(context)
            adView.adSize = size
            adView.adUnitId = key
            // On failure the container is hidden rather than the view removed, so any space set
            // aside for the ad disappears.
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    container.visibility = View.GONE
                }
            }
            adView.loadAd(AdRequest.Builder()
                    .build()
            )
            // The view is attached before the load finishes; it is returned so the caller can
            // manage its lifecycle.
            container.addView(adView)

            return adView
        }

        fun showAdmobInterstitialAd(context: Context, key: String) {
            // Neither returned nor stored, so the caller cannot cancel it; the show happens
            // whenever the load finishes.
            val interstitialAd = InterstitialAd(context)
            interstitialAd.adUnitId = key
            interstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    interstitialAd.show()
                }
            }
            interstitialAd.loadAd(AdRequest.Builder()
                    .build())
        }
    }

}
