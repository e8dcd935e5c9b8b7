/*
 * Stand-in for the Yandex Mobile Ads SDK's AppOpenAd loader (no ad service can be had here): every load
 * gives a plain ad that holds what it was requested with.
 */
package com.yandex.mobile.ads.appopenad

import android.content.Context
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.PlainAdLoader

class AppOpenAd(val info: AdInfo)

sealed interface AppOpenAdLoadResult {
    class Success(val ad: AppOpenAd) : AppOpenAdLoadResult
    class Failure(val error: AdRequestError) : AppOpenAdLoadResult
}

class AppOpenAdLoader(context: Context) : PlainAdLoader<AppOpenAdLoadResult>({ AppOpenAdLoadResult.Success(AppOpenAd(it)) }, { AppOpenAdLoadResult.Failure(it) })
