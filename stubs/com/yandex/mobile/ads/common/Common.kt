/*
 * Stand-in for the Yandex Mobile Ads SDK's common types (no ad service can be had here): the
 * request with its builder, the load error, ad and impression info, and SDK set-up.
 */
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdRequest private constructor(
    val adUnitId: String,
    val targeting: String?,
    val parameters: Map<String, String>?,
    val biddingData: String?,
    val preferredTheme: String?,
) {
    class Builder(private val adUnitId: String) {
        private var targeting: String? = null
        private var parameters: Map<String, String>? = null
        private var biddingData: String? = null
        private var preferredTheme: String? = null
        fun setTargeting(value: String?) = apply { targeting = value }
        fun setParameters(value: Map<String, String>?) = apply { parameters = value }
        fun setBiddingData(value: String?) = apply { biddingData = value }
        fun setPreferredTheme(value: String?) = apply { preferredTheme = value }
        fun build() = AdRequest(adUnitId, targeting, parameters, biddingData, preferredTheme)
    }
}

class AdRequestError(val code: Int, val description: String)

/** What was shown: the unit it came from and the parameters it was requested with. */
class AdInfo(val adUnitId: String, val parameters: Map<String, String>)

class ImpressionData(val rawData: String)

object YandexAds {
    var locationTracking = true
        private set

    fun setLocationTracking(enabled: Boolean) { locationTracking = enabled }

    /** Reports completion on the main thread, as the SDK does. */
    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post(listener)
    }
}

/**
 * Shared by the stand-in full-screen loaders: a load gives a plain ad on the main thread, and
 * cancelLoading ends the one in flight with a failure.
 */
open class PlainAdLoader<R>(private val loaded: (AdInfo) -> R, private val failed: (AdRequestError) -> R) {
    private val main = Handler(Looper.getMainLooper())
    private var pending: kotlinx.coroutines.CancellableContinuation<R>? = null

    suspend fun loadAd(request: AdRequest): R = kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
        pending = continuation
        main.post {
            if (pending !== continuation) return@post
            pending = null
            continuation.resumeWith(Result.success(loaded(AdInfo(request.adUnitId, request.parameters.orEmpty()))))
        }
    }

    fun cancelLoading() {
        val continuation = pending ?: return
        pending = null
        continuation.resumeWith(Result.success(failed(AdRequestError(2, "Loading cancelled"))))
    }
}
