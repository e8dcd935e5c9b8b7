package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Per-callback lambda receiver for banner ad events. Individual callbacks are optional —
 * pass [BannerEvents] with only the ones you care about customized and the others map
 * to no-ops.
 *
 * Each callback forwards to the SDK's [BannerAdEventListener] interface under the hood.
 * Event interface utilizes `View-based` ads' `Listener` interface to make `Compose` integration.
 */
class BannerEvents(
    val onAdLoaded: ((AdInfo) -> Unit)? = null,
    val onAdFailedToLoad: ((AdRequestError) -> Unit)? = null,
    val onAdClicked: (() -> Unit)? = null,
    val onImpression: ((ImpressionData?) -> Unit)? = null,
)
