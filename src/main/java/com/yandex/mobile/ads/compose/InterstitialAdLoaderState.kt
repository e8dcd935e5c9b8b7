/*
 * Wraps an InterstitialAdLoader so that every request loaded through it is first tagged with
 * withDeclarativeUiMark. Cancellation is passed straight to the loader without extra steps.
 */
package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadResult
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

/**
 * Stateful holder produced by [rememberInterstitialAdLoader].
 * [AdRequest]s issued via [loadAd] are marked as coming from a declarative UI before loading.
 */
public class InterstitialAdLoaderState internal constructor(
    private val loader: InterstitialAdLoader,
) {

    /** Loads an interstitial ad described by [adRequest]. */
    public suspend fun loadAd(adRequest: AdRequest): InterstitialAdLoadResult =
        loader.loadAd(adRequest.withDeclarativeUiMark())

    /** Cancels any ongoing loading triggered by [loadAd]. */
    public fun cancelLoading() {
        // Acts on the same loader that rememberInterstitialAdLoader cancels on dispose.
        loader.cancelLoading()
    }
}
