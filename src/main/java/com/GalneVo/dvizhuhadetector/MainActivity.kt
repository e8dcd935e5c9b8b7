/*
 * Hosts the app's Compose screen and, on each creation, starts its background parts: push
 * subscription, a notification permission request, a periodic worker and a foreground service.
 * Resume and pause tell the shared view model whether the screen is visible, and the collected
 * user profile chooses between onboarding and the main content.
 */
package com.GalneVo.dvizhuhadetector

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.GalneVo.dvizhuhadetector.service.DvizhuhaForegroundService
import com.GalneVo.dvizhuhadetector.service.PushService
import com.GalneVo.dvizhuhadetector.ui.MainViewModel
import com.GalneVo.dvizhuhadetector.ui.components.OnboardingScreen
import com.GalneVo.dvizhuhadetector.ui.theme.DvizhuhaDetectorTheme
import com.GalneVo.dvizhuhadetector.worker.DvizhuhaWorker
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Marks the view model active while in the foreground; onPause clears it before calling
        // super.
        viewModel.active(true)
    }

    override fun onPause() {
        viewModel.active(false)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PushService.subscribe(this)
        // The launcher is registered during onCreate, as the result API requires; the empty
        // callback ignores the answer, and it only asks on Android 13 and later when not yet
        // granted.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Fifteen minutes is the shortest period WorkManager allows, and runs wait for a connected
        // network.
        val work = PeriodicWorkRequestBuilder<DvizhuhaWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing request under this unique name untouched, so repeated onCreate
        // calls do not restart the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("detector-backup", ExistingPeriodicWorkPolicy.KEEP, work)
        DvizhuhaForegroundService.startService(this)
        setContent {
            DvizhuhaDetectorTheme {
                UpdateCheck(this)
                val user by viewModel.userProfile.collectAsState()
                // Until the profile is registered, only onboarding shows, with registerUser as its
                // callback.
                if (!user.isRegistered) OnboardingScreen(viewModel::registerUser)
                else {
                    MainScreenContent(viewModel = viewModel)
                    CityCheck(this)
                }
            }
        }
    }
}
