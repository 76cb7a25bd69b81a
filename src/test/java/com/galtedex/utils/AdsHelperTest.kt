/*
 * Checks AdsHelper against the ad stub, where an ad loads only when its unit id is non-empty. A
 * banner becomes the container's first child with the medium rectangle size, and the container
 * stays visible. An empty id hides the container, and an interstitial dialog appears only after a
 * successful load.
 */
package com.galtedex.utils

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsHelperTest {

    private val activity = Robolectric.setupActivity(Activity::class.java)

    @Test
    fun bannerIsPlacedOrContainerHidden() {
        val container = FrameLayout(activity)
        val adView = AdsHelper.loadAdmobBannerTo(activity, container, "banner-unit")
        assertSame(adView, container.getChildAt(0))
        assertEquals("banner-unit", adView.adUnitId)
        assertEquals(AdSize.MEDIUM_RECTANGLE, adView.adSize)
        assertEquals(View.VISIBLE, container.visibility)

        val empty = FrameLayout(activity)
        AdsHelper.loadAdmobBannerTo(activity, empty, "")
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun interstitialShowsOnlyWhenLoaded() {
        // An empty id makes the load fail, so no dialog may exist yet.
        AdsHelper.showAdmobInterstitialAd(activity, "")
        assertNull(ShadowDialog.getLatestDialog())
        AdsHelper.showAdmobInterstitialAd(activity, "interstitial-unit")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
