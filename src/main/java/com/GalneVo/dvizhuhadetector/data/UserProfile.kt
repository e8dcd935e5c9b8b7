/*
 * Plain value holder for profile fields, each with a default.
 */
package com.GalneVo.dvizhuhadetector.data

data class UserProfile(
    val name: String = "",
    val birthDate: String = "",
    val ageYears: Int = 0,
    val isRegistered: Boolean = false,
)
