/*
 * Job 14: the README's use of com.yandex.mobile.ads.compose, composed in an activity.
 */
package com.GalneVo.dvizhuhadetector

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.compose.Banner
import com.yandex.mobile.ads.compose.BannerAdState
import com.yandex.mobile.ads.compose.BannerEvents
import com.yandex.mobile.ads.compose.BannerSize
import com.yandex.mobile.ads.compose.rememberBannerAdState
import com.yandex.mobile.ads.compose.rememberInterstitialAdLoader
import com.yandex.mobile.ads.compose.withDeclarativeUiMark
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each test builds a bare ComponentActivity under Robolectric and composes the ads library's
 * Compose API into it directly, with no app screens involved.
 */
@RunWith(RobolectricTestRunner::class)
class AdsComposeTest {
    @Test
    fun bannerAndInterstitialLoadWithTheComposeMark() {
        // Clears the shared Compose dispatcher's pending-dispatch flags so that this test's frames
        // run on the current looper.
        AppHarness.freshUi()
        var banner: AdInfo? = null
        var interstitial: InterstitialAdLoadResult? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // A failed banner load throws through error() with the ad error's description, rather
            // than leaving banner null until the timeout.
            val state = rememberBannerAdState(BannerSize.Inline(320.dp, 50.dp), BannerEvents(onAdLoaded = { banner = it }, onAdFailedToLoad = { error(it.description) }))
            LaunchedEffect(state) { state.loadAd(AdRequest.Builder("demo-banner").build().withDeclarativeUiMark()) }
            Banner(state = state)
            val loader = rememberInterstitialAdLoader()
            LaunchedEffect(Unit) {
                // The request carries "ui_framework" set to "x". The assertion below expects the
                // loader to overwrite that key with "jetpack_compose" while keeping "a", although
                // this request never calls withDeclarativeUiMark.
                interstitial = loader.loadAd(AdRequest.Builder("demo-interstitial").setParameters(mapOf("a" to "1", "ui_framework" to "x")).build())
            }
        }
        // until advances real time and the main looper together, for up to 10 s, until both
        // callbacks have fired.
        assertTrue(AppHarness.until { interstitial != null && banner != null })
        assertEquals(mapOf("a" to "1", "ui_framework" to "jetpack_compose"), ((interstitial as InterstitialAdLoadResult.Success).ad.info.parameters))
    }

    @Test
    fun bannerStateTakesTheNewestEventsAndStopsLoadingOnceItLeavesTheComposition() {
        AppHarness.freshUi()
        val loads = mutableListOf<String>()
        val shown = mutableStateOf(true)
        val name = mutableStateOf("first")
        lateinit var state: BannerAdState
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            if (shown.value) {
                // Each composition captures the current name, so every new BannerEvents reports
                // the name that was current when it was built.
                val current = name.value
                // Recomposition passes a fresh BannerEvents to the same remembered state. The test
                // expects the newest one to be used, not the one first remembered.
                state = rememberBannerAdState(BannerSize.Sticky(320.dp), BannerEvents(onAdLoaded = { loads += current }))
                Banner(state = state)
            }
        }
        AppHarness.run(200)
        name.value = "second"
        AppHarness.run(200)
        // Loading after the rename must record exactly ["second"]; an entry for "first" would mean
        // the stale events were kept.
        state.loadAd(AdRequest.Builder("demo-banner").build())
        assertTrue(AppHarness.until { loads == listOf("second") })
        // Hiding removes the banner from the composition. The later loadAd must then add nothing,
        // which the final assertion checks after 300 ms.
        shown.value = false
        AppHarness.run(200)
        state.loadAd(AdRequest.Builder("demo-banner").build())
        AppHarness.run(300)
        assertEquals(listOf("second"), loads)
    }
}
