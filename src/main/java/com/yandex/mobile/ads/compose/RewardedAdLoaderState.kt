/*
 * Wraps a rewarded-ad loader so that ads can be loaded from coroutines and loads can be cancelled.
 * Both operations forward to the one loader given at construction, so cancelling here affects
 * loads started through this same wrapper.
 */
package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.rewarded.RewardedAdLoadResult
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/**
 * Represents a loader for a rewarded ad.
 *
 * @see [RewardedAdLoader]
 */
public class RewardedAdLoaderState internal constructor(
    private val loader: RewardedAdLoader
) {
    /**
     * Sends the loading request for an ad, marked as coming from declarative UI.
     *
     * @param adRequest [AdRequest] object for the ad to load.
     * @return The result of loading an ad.
     *
     * @see RewardedAdLoader.loadAd
     */
    public suspend fun loadAd(adRequest: AdRequest): RewardedAdLoadResult {
        // The original request is not sent; only the marked copy returned by withDeclarativeUiMark
        // reaches the loader, and its result is returned unchanged.
        return loader.loadAd(adRequest.withDeclarativeUiMark())
    }

    /**
     * Cancels an ad load request.
     *
     * @see RewardedAdLoader.cancelLoading
     */
    public fun cancelLoading() {
        loader.cancelLoading()
    }
}
