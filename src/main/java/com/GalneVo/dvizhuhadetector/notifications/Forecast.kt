/*
 * Maps a change of the chance between two integer readings to the forecast level whose threshold
 * it crosses upward, and holds each level's notification title and text.
 */
package com.GalneVo.dvizhuhadetector.notifications

/**
 * Градация прогноза по шансу движухи:
 *   • 51–89 — “возможна движуха”;
 *   • 90–99 — “очень высокий шанс на движуху”.
 */
enum class Forecast(val title: String, val message: String) {
    POSSIBLE(
        "Возможна движуха!",
        "Шанс прогнозируемой движухи больше 50%! Будьте внимательны.",
    ),
    HIGH(
        "Очень высокий шанс на движуху!",
        "Шанс прогнозируемой движухи уже около 90%! Будьте внимательные и осторожны!",
    );

    companion object {
        /**
         * Если переход [previous] → [current] пересекает пороговую границу
         * вверх, вернёт соответствующий прогноз, иначе null.
         */
        fun crossing(previous: Int, current: Int): Forecast? = when {
            // HIGH is tested first, so a jump such as 40 → 95 yields HIGH, not POSSIBLE; 100
            // matches neither range and gives null.
            previous < 90 && current in 90..99 -> HIGH
            previous <= 50 && current in 51..89 -> POSSIBLE
            else -> null
        }
    }
}
