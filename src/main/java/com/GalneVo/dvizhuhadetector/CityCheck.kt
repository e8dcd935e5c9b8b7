/*
 * Checks the device's city and, if it is a known city other than Krasnodar, lets the user keep
 * using the app or close it. CityCheck reads saved flags, asks for location permission at most
 * once, and then runs city() whenever permission becomes granted. city() takes one location fix,
 * drops fixes that are too coarse, and looks up the locality name. Any failure along the way gives
 * null, which is treated as not outside.
 */
package com.GalneVo.dvizhuhadetector

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Returns null if there is no Geocoder, no enabled provider, no fix within 20 s, or a fix accurate
 * only to more than 5 km. The network provider is tried before GPS.
 */
private suspend fun city(activity: MainActivity): String? {
    val manager = activity.getSystemService(LocationManager::class.java)
    if (!Geocoder.isPresent()) return null
    val fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // GPS is only usable with fine location permission
    val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .firstOrNull { (fine || it != LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(it) }
        ?: return null
    // On timeout the coroutine is cancelled, which reaches invokeOnCancellation below and cancels
    // the pending location request.
    val point = withTimeoutOrNull(20_000) {
        suspendCancellableCoroutine<Location> { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                manager,
                provider,
                signal,
                ContextCompat.getMainExecutor(activity),
            ) { continuation.resume(it) }
        }
    } ?: return null
    // Accuracy is a radius in metres, so a 7000 m fix is rejected here.
    if (point.accuracy > 5_000f) return null
    // getFromLocation blocks, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        Geocoder(activity, Locale.forLanguageTag("ru"))
            .getFromLocation(point.latitude, point.longitude, 1)
            ?.firstOrNull()
            ?.locality
    }
}

@Composable
fun CityCheck(activity: MainActivity) {
    val prefs = remember { activity.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE) }
    val stay = remember { mutableStateOf(prefs.getBoolean("stay", false)) }
    // Once the user has chosen to stay, nothing is shown and the lookup never runs again.
    if (stay.value) return

    val granted = remember {
        mutableStateOf(
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The request dialog appears only if permission is missing and has not been asked before.
    // rememberSaveable keeps this across configuration changes.
    val ask = rememberSaveable {
        mutableStateOf(!granted.value && !prefs.getBoolean("askedCity", false))
    }
    val outside = rememberSaveable { mutableStateOf(false) }
    // Either coarse or fine permission counts. Changing granted restarts the LaunchedEffect below.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted.value = it[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            it[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }

    if (ask.value) {
        AlertDialog(
            onDismissRequest = { done(prefs, ask) },
            title = {},
            text = {
            },
            confirmButton = {
                TextButton(onClick = {
                    done(prefs, ask)
                    request.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                }) {}
            },
            dismissButton = { TextButton(onClick = { done(prefs, ask) }) {} },
        )
    }

    // Keyed on granted, so the lookup runs on start when permission is already held, and again
    // right after it is granted.
    LaunchedEffect(granted.value) {
        if (granted.value && !outside.value) {
            // runCatching turns geocoder or location exceptions into null, so errors never mark
            // the user as outside.
            val name = runCatching { city(activity)?.trim() }.getOrNull()
            // Only a known city other than Krasnodar counts as outside
            outside.value = !(name.isNullOrBlank() || name.equals("Краснодар", true) || name.equals("Krasnodar", true))
        }
    }

    if (outside.value) {
        AlertDialog(
            onDismissRequest = {},
            text = {},
            confirmButton = {
                TextButton(onClick = {
                    prefs.edit().putBoolean("stay", true).apply()
                    stay.value = true
                }) {}
            },
            dismissButton = { TextButton(onClick = activity::finishAndRemoveTask) {} },
        )
    }
}

/**
 * Used by every button and by dismissal. It hides the dialog and saves askedCity, so the request
 * is not shown on later launches.
 */
private fun done(prefs: SharedPreferences, ask: MutableState<Boolean>) {
    ask.value = false
    prefs.edit().putBoolean("askedCity", true).apply()
}
