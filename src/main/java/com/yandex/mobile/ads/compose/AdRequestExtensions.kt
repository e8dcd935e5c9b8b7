/*
 * Marks ad requests as coming from a Compose host; the banner and app-open wrappers pass each
 * request through withDeclarativeUiMark before it reaches the SDK.
 */
package com.yandex.mobile.ads.compose

import com.yandex.mobile.ads.common.AdRequest

const val UI_FRAMEWORK_JETPACK_COMPOSE = "jetpack_compose"
const val UI_FRAMEWORK_KEY = "ui_framework"

/**
 * Returns a copy of [this] request with the `ui_framework=jetpack_compose` mark added to its
 * request parameters.
 *
 * Any parameters the user already set via [AdRequest.Builder.setParameters] are preserved; the
 * mark only overrides a `ui_framework` key if one explicitly appears there.
 */
fun AdRequest.withDeclarativeUiMark(): AdRequest {
    // Map plus keeps the right-hand entry on a key clash, so ui_framework always ends as
    // jetpack_compose, and a null map yields just that entry.
    val merged: Map<String, String> = (parameters ?: emptyMap()) + mapOf(
        UI_FRAMEWORK_KEY to UI_FRAMEWORK_JETPACK_COMPOSE,
    )
    return AdRequest.Builder(adUnitId)
        .setTargeting(targeting)
        .setParameters(merged)
        .setBiddingData(biddingData)
        .setPreferredTheme(preferredTheme)
        .build()
}
