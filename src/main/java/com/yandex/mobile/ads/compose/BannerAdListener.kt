/*
 * Adapts BannerAdView's listener callbacks to the optional lambdas in BannerAdState.events,
 * reading events on each callback so lambdas replaced on recomposition are the ones that fire.
 */
package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Wires the View-based SDK's callback surface to the lambdas stored on [BannerAdState].
 */
internal class BannerAdListener(
    private val state: BannerAdState,
    private val view: BannerAdView,
) : BannerAdEventListener {
    override fun onAdLoaded() {
        // onAdLoaded carries no data, so adInfo is read from the view this listener was attached
        // to; a null lambda makes an event a no-op.
        state.events.onAdLoaded?.invoke(view.adInfo)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        state.events.onAdFailedToLoad?.invoke(error)
    }

    override fun onAdClicked() {
        state.events.onAdClicked?.invoke()
    }

    override fun onImpression(impressionData: ImpressionData?) {
        state.events.onImpression?.invoke(impressionData)
    }
}
