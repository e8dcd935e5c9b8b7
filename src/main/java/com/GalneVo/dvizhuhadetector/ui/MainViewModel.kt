/*
 * Holds the main screen's state as StateFlows, built from stored preferences and a server
 * repository. On creation, it rebuilds state from preferences and starts a loop. Every ten seconds
 * the loop fetches the latest chance, rebuilds the state with server reachability, and may show a
 * notification. A second loop follows the visibility flag set through active and pings the server
 * every minute while the screen is visible and analytics is on. Registration saves the profile and
 * queues a network-bound job, and reports move through a Delivery state.
 */
package com.GalneVo.dvizhuhadetector.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.GalneVo.dvizhuhadetector.data.DvizhuhaState
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.ServerRepository
import com.GalneVo.dvizhuhadetector.data.UserProfile
import com.GalneVo.dvizhuhadetector.notifications.NotificationHelper
import com.GalneVo.dvizhuhadetector.worker.ProfileWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Report flow is Ready, then Sending, then Sent or Failed; clearReport goes back to Ready from
     * any state except Sending.
     */
    enum class Delivery { Ready, Sending, Sent, Failed }

    private val prefs = PreferencesManager(application)
    private val repository = ServerRepository()
    private val notificationHelper = NotificationHelper(application)

    private val _userProfile = MutableStateFlow<UserProfile?>(prefs.getUserProfile())
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    private val _dvizhuhaState = MutableStateFlow(
        DvizhuhaState(
            chancePercent = prefs.lastChance
        )
    )
    val dvizhuhaState: StateFlow<DvizhuhaState> = _dvizhuhaState.asStateFlow()
    private val _delivery = MutableStateFlow(Delivery.Ready)
    val delivery: StateFlow<Delivery> = _delivery.asStateFlow()
    /**
     * collectLatest cancels the running ping loop, including its delay, each time this value
     * changes, so setting it to false stops the pings at once.
     */
    private val visible = MutableStateFlow(false)

    init {
        startPolling()
        // While the screen is visible, ping the server every minute if analytics is enabled
        viewModelScope.launch {
            visible.collectLatest { active ->
                while (active) {
                    if (prefs.analytics) repository.active(prefs)
                    delay(60_000)
                }
            }
        }
    }

    fun active(value: Boolean) {
        visible.value = value
    }

    fun registerUser(profile: UserProfile) {
        prefs.saveUserProfile(profile)
        _userProfile.value = profile
        val work = OneTimeWorkRequest.Builder(ProfileWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, a request made while a "registration" job already exists is dropped, but the
        // profile above is still saved locally.
        WorkManager.getInstance(getApplication()).enqueueUniqueWork(
            "registration",
            ExistingWorkPolicy.KEEP,
            work
        )
    }

    /**
     * Replaces the whole state from preferences. By default it keeps the current connected value,
     * and lastUpdated falls back to 0 when history is empty.
     */
    private fun refresh(connected: Boolean? = _dvizhuhaState.value.connected) {
        val entries = prefs.history()
        _dvizhuhaState.value = DvizhuhaState(
            banner = prefs.banner,
            chancePercent = prefs.lastChance,
            lastUpdated = entries.firstOrNull()?.time ?: 0L,
            history = entries,
            offset = prefs.offset,
            threat = prefs.threat,
            connected = connected
        )
    }

    fun report(event: String, district: String) {
        // A report is ignored while one is in flight or already sent; after Failed, calling again
        // retries.
        if (_delivery.value == Delivery.Sending || _delivery.value == Delivery.Sent) return
        _delivery.value = Delivery.Sending
        viewModelScope.launch {
            val sent = repository.report(prefs, event, district)
            _delivery.value = if (sent) Delivery.Sent else Delivery.Failed
        }
    }

    fun clearReport() {
        if (_delivery.value != Delivery.Sending) _delivery.value = Delivery.Ready
    }

    private fun startPolling() {
        refresh()
        viewModelScope.launch {
            while (true) {
                // A true connection status becomes null during each fetch, while false stays as it
                // is until refresh stores the repository's reachable result.
                if (_dvizhuhaState.value.connected == true) {
                    _dvizhuhaState.value = _dvizhuhaState.value.copy(connected = null)
                }
                // The returned value is compared with the chance stored after the fetch. A null
                // result skips the check; for example, a return of 80 with a stored 100 triggers
                // the alert.
                val oldChance = repository.fetchLatestChance(prefs)
                refresh(repository.getReachable())
                if (oldChance != null) {
                    checkAndTriggerNotifications(oldChance, prefs.lastChance)
                }
                delay(10_000)
            }
        }
    }

    private fun checkAndTriggerNotifications(oldChance: Int, newChance: Int) {
        // Alerts fire only on a crossing: 100 after 100 shows nothing, and 40 then 0 shows the
        // otboy notification.
        if (newChance == 100 && oldChance < 100) {
            notificationHelper.showDvizhuhaAlertNotification()
        } else if (newChance == 0 && oldChance > 0) {
            notificationHelper.showOtboyNotification()
        }
    }
}
