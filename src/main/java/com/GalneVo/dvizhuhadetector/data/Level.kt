/*
 * One chance level: a percent with its timestamp, stored as percent@time.
 */
package com.GalneVo.dvizhuhadetector.data

data class Level(val percent: Int, val time: Long)
