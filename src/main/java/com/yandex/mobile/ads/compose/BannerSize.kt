/*
 * Two banner size shapes: inline with a height cap, and sticky.
 */
package com.yandex.mobile.ads.compose

import androidx.compose.ui.unit.Dp

public sealed interface BannerSize {

    public data class Inline(val width: Dp, val maxHeight: Dp) : BannerSize
    public data class Sticky(val width: Dp) : BannerSize
}
