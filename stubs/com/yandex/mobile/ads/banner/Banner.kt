/*
 * Stand-in for the Yandex Mobile Ads SDK's banner (no ad service can be had here): a blank view of
 * the requested size that reports every load as loaded on the main thread.
 */
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class BannerAdSize private constructor(val widthDp: Int, val heightDp: Int) {
    companion object {
        fun sticky(context: Context, widthDp: Int) = BannerAdSize(widthDp, 50)
        fun inline(context: Context, widthDp: Int, maxHeightDp: Int) = BannerAdSize(widthDp, maxHeightDp)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : View(context) {
    private var size: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null
    private val main = Handler(Looper.getMainLooper())
    lateinit var adInfo: AdInfo
        private set

    init { setBackgroundColor(Color.LTGRAY) }

    fun setAdSize(value: BannerAdSize) { size = value }
    fun setBannerAdEventListener(value: BannerAdEventListener?) { listener = value }

    fun loadAd(request: AdRequest) {
        main.post {
            if (size == null) return@post listener?.onAdFailedToLoad(AdRequestError(1, "No ad size")) ?: Unit
            adInfo = AdInfo(request.adUnitId, request.parameters.orEmpty())
            listener?.onAdLoaded()
            listener?.onImpression(ImpressionData("{\"adUnitId\":\"${request.adUnitId}\"}"))
        }
    }

    fun destroy() {
        main.removeCallbacksAndMessages(null)
        listener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val s = size ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(resolveSize((s.widthDp * density).toInt(), widthMeasureSpec), resolveSize((s.heightDp * density).toInt(), heightMeasureSpec))
    }
}
