/*
 * Stand-in for the Yandex Mobile Ads SDK's RewardedAd loader (no ad service can be had here): every load
 * gives a plain ad that holds what it was requested with.
 */
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.PlainAdLoader

class RewardedAd(val info: AdInfo)

sealed interface RewardedAdLoadResult {
    class Success(val ad: RewardedAd) : RewardedAdLoadResult
    class Failure(val error: AdRequestError) : RewardedAdLoadResult
}

class RewardedAdLoader(context: Context) : PlainAdLoader<RewardedAdLoadResult>({ RewardedAdLoadResult.Success(RewardedAd(it)) }, { RewardedAdLoadResult.Failure(it) })
