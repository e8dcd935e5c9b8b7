/*
 * Holds banner visibility and size, as rebuilt from stored preferences by
 * PreferencesManager.banner.
 */
package com.GalneVo.dvizhuhadetector.data

data class BannerConfig(
    val enabled: Boolean,
    val width: Int,
    val height: Int
)
