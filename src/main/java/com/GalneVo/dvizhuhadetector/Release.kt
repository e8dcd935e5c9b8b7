/*
 * Holds a release's code, name, hash and whether it's required.
 */
package com.GalneVo.dvizhuhadetector

data class Release(
    val code: Int,
    val name: String,
    val hash: String,
    val required: Boolean
)
