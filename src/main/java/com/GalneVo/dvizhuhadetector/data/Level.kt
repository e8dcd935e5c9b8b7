/*
 * One chance level: a percent with its timestamp, stored as percent@time.
 */
package com.GalneVo.dvizhuhadetector.data

import com.GalneVo.dvizhuhadetector.EVENT_ALERT
import com.GalneVo.dvizhuhadetector.EVENT_CLEAR
import com.GalneVo.dvizhuhadetector.EVENT_INBOUND

data class Level(val percent: Int, val time: Long) {
    // The timeline's view of a level: it starts and was last changed at its own time.
    val startedAt: Long get() = time
    val updatedAt: Long get() = time
    val chance: Int get() = percent
    val event: String get() = when (percent) { 100 -> EVENT_ALERT; 0 -> EVENT_CLEAR; else -> EVENT_INBOUND }
    val label: String get() = when (event) { EVENT_ALERT -> "Движуха"; EVENT_CLEAR -> "Отбой"; else -> "Уровень" }
    val log: String get() = if (event == EVENT_CLEAR) "Угроза снята" else "Шанс движухи $percent%"
}
