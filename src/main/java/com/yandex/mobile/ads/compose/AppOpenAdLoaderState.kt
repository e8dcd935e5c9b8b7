/*
 * Suspend facade over AppOpenAdLoader: loadAd adds the Compose mark to the request and awaits the
 * SDK result, while cancelLoading passes straight through and is also triggered when
 * rememberAppOpenAdLoader leaves composition.
 */
package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.appopenad.AppOpenAdLoadResult
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdRequest

/**
 * Compose-specific wrapper that tags every app-open ad request with
 * `ui_framework=jetpack_compose` via [withDeclarativeUiMark].
 *
 * Obtain an instance with [rememberAppOpenAdLoader].
 */
class AppOpenAdLoaderState internal constructor(
    private val loader: AppOpenAdLoader,
) {
    /**
     * Requests an app open ad. Suspends until the SDK reports whether the ad was loaded or not.
     */
    suspend fun loadAd(adRequest: AdRequest): AppOpenAdLoadResult =
        loader.loadAd(adRequest.withDeclarativeUiMark())

    /**
     * Cancels any in-progress loading. Called automatically by [rememberAppOpenAdLoader] on
     * composition disposal.
     */
    fun cancelLoading() {
        // This class keeps no state of its own, so a call with nothing in flight is handled by the
        // loader.
        loader.cancelLoading()
    }
}
