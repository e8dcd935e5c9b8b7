/*
 * Shows a banner ad in Compose by hosting the view held by a BannerAdState inside AndroidView.
 * Under inspection mode, such as an IDE preview, it draws a grey text placeholder instead. Both
 * paths apply the caller's modifier to their container.
 */
package com.yandex.mobile.ads.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Packed ARGB value that is wrapped into a Color below for the placeholder background.
 */
private const val PREVIEW_BACKGROUND_COLOR_HEX = 0xFFE0E0E0

/**
 * Displays an existing [BannerAdState].
 *
 * The banner ad is shown by embedding the [com.yandex.mobile.ads.banner.BannerAdView] held by the
 * supplied [BannerAdState] into the UI hierarchy via [AndroidView]. The view is recreated whenever
 * a different [BannerAdState] is passed.
 *
 * In inspection mode a static preview placeholder is drawn instead.
 *
 * @param state   Banner state holding the ad view to display.
 * @param modifier Optional [Modifier] for the banner container.
 */
@Composable
public fun Banner(
    state: BannerAdState,
    modifier: Modifier = Modifier,
) {
    // Inspection mode has no real ad view to embed, so only the placeholder is drawn.
    if (LocalInspectionMode.current) {
        BannerPreview(modifier = modifier)
    } else {
        // AndroidView runs its factory only once per view, so keying on state makes Compose drop
        // the old view and rebuild it when a different state instance is passed; without the key
        // the first banner view would stay.
        key(state) {
            AndroidView(
                factory = { state.bannerView },
                modifier = modifier,
            )
        }
    }
}

private val PreviewBackgroundColor = Color(PREVIEW_BACKGROUND_COLOR_HEX)

@Composable
private fun BannerPreview(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(PreviewBackgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = "Yandex Mobile Ads banner preview",
            style = TextStyle(color = Color.Gray),
        )
    }
}
