/*
 * Bundles the detector's display data: banner, current chance, city, level history, server clock
 * offset, threat label and a connection flag that starts as null.
 */
package com.GalneVo.dvizhuhadetector.data

data class DvizhuhaState(
    val banner: BannerConfig? = null,
    val chancePercent: Int = 0,
    val cityName: String = "Краснодар",
    val lastUpdated: Long = 0,
    val history: List<Level> = emptyList(),
    val offset: Long = 0L,
    val threat: String = "Беспилотная опасность",
    val connected: Boolean? = null
)
