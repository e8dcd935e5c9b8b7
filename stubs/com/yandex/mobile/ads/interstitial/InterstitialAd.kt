/*
 * Stand-in for the Yandex Mobile Ads SDK's InterstitialAd loader (no ad service can be had here): every load
 * gives a plain ad that holds what it was requested with.
 */
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.PlainAdLoader

class InterstitialAd(val info: AdInfo)

sealed interface InterstitialAdLoadResult {
    class Success(val ad: InterstitialAd) : InterstitialAdLoadResult
    class Failure(val error: AdRequestError) : InterstitialAdLoadResult
}

class InterstitialAdLoader(context: Context) : PlainAdLoader<InterstitialAdLoadResult>({ InterstitialAdLoadResult.Success(InterstitialAd(it)) }, { InterstitialAdLoadResult.Failure(it) })
