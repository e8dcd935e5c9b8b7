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
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GalneVo.dvizhuhadetector.ui.components.HeaderCityArc
import com.GalneVo.dvizhuhadetector.ui.theme.darkBackground
import com.GalneVo.dvizhuhadetector.ui.theme.dvizhuhaRed
import com.GalneVo.dvizhuhadetector.ui.theme.primaryNeon
import com.GalneVo.dvizhuhadetector.ui.theme.textPrimary
import com.GalneVo.dvizhuhadetector.ui.theme.textSecondary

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
                if (user?.isRegistered != true) OnboardingScreen(viewModel::registerUser)
                else {
                    MainScreenContent(viewModel = viewModel)
                    CityCheck(this)
                }
            }
        }
    }
}

/*
 * Builds the app's main screen from one state flow in MainViewModel. The collected state drives a
 * four-tab layout with a bottom tab bar, an optional city banner, a page area and a network banner
 * drawn over the pages. The selected tab is an index kept with rememberSaveable. Each tab's
 * content is wrapped by a saveable state holder keyed on that index, so its remembered state, such
 * as scroll position, survives switching tabs. The home tab shows the chance percent and
 * crossfades between two images when the chance is exactly 100.
 */
@Composable
fun MainScreenContent(
    viewModel: MainViewModel
) {
    // collectAsState recomposes the screen on each new state from the view model, and chance and
    // is100 below are recomputed from it every time.
    val dvizhuhaState by viewModel.dvizhuhaState.collectAsState()
    val chance = dvizhuhaState.chancePercent
    // Only exactly 100 counts, so 99 gives false and keeps the plain colour and the unhappy image.
    val is100 = chance == 100
    // Tab index: 1 is the timeline, 2 the report, 3 the settings, and 0 or any other value falls
    // to the home branch of the when below; rememberSaveable keeps it across configuration
    // changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // Системный аппаратный/жестовый Back возвращает на первую страницу вместо
    // закрытия приложения, если сейчас открыта любая другая страница.
    BackHandler(enabled = tab != 0) { tab = 0 }

    // One holder spans all tabs and stores a separate saved state under each key, so it has to be
    // created outside the when.
    val pages = rememberSaveableStateHolder()

    // FloatingTabs gets the current index for display and a callback that writes the chosen index
    // back into tab.
    Scaffold(
        bottomBar = { FloatingTabs(tab) { tab = it } },
        containerColor = darkBackground
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            // The banner is nullable, and when it is null no banner row takes space.
            dvizhuhaState.banner?.let { CityBanner(it) }

            // weight(1f) gives this Box all height left after the banner, and NetworkBanner, drawn
            // later in the same Box, lies over the page.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Отдельное сохранённое состояние для каждой вкладки.
                pages.SaveableStateProvider(key = tab) {
                    // The else branch handles 0 and any index outside 1 to 3.
                    when (tab) {
                        1 -> Timeline(dvizhuhaState)
                        2 -> ReportPage(viewModel)
                        3 -> SettingsPage()
                        else -> Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(Modifier.height(12.dp))
                            // Tapping the header switches to the timeline tab.
                            HeaderCityArc(cityName = dvizhuhaState.cityName, isDvizhuhaActive = is100) { tab = 1 }
                            Spacer(Modifier.height(24.dp))

                            // With an empty history the percent is replaced by a dash and the
                            // image block is hidden, so no reading is shown before history exists.
                            val hasHistory = dvizhuhaState.history.isNotEmpty()

                            Text(
                                "УРОВЕНЬ ДВИЖУХИ",
                                color = textSecondary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 2.sp,
                                lineHeight = 20.sp
                            )
                            // Example: chance 100 with history shows "100%" in primaryNeon, chance
                            // 42 shows "42%" in textPrimary, and no history shows "—" whatever the
                            // chance.
                            Text(
                                if (hasHistory) "$chance%" else "—",
                                color = if (is100) primaryNeon else textPrimary,
                                fontSize = 58.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = 68.sp
                            )
                            Spacer(Modifier.height(16.dp))

                            if (hasHistory) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .wrapContentHeight()
                                        .clip(RoundedCornerShape(16.dp))
                                ) {
                                    // The crossfade animates over 500 ms only when is100 flips,
                                    // not on every change of the percent.
                                    Crossfade(
                                        targetState = is100,
                                        animationSpec = tween(500),
                                        label = "ImageTransition"
                                    ) { active100 ->
                                        if (active100) {
                                            Column {
                                                // aspectRatio 1.5 makes the height two thirds of the
                                                // width, and Crop fills that area by cutting off
                                                // overflow.
                                                Image(
                                                    painter = painterResource(R.drawable.happy),
                                                    contentDescription = "ДВИЖУХА!",
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .aspectRatio(1.5f)
                                                        .clip(RoundedCornerShape(12.dp)),
                                                    contentScale = ContentScale.Crop
                                                )
                                                Spacer(Modifier.height(8.dp))
                                                // The threat text appears only in the 100 state,
                                                // under the happy image.
                                                Text(
                                                    dvizhuhaState.threat,
                                                    modifier = Modifier.padding(start = 4.dp),
                                                    color = dvizhuhaRed,
                                                    fontSize = 18.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        } else {
                                            Image(
                                                painter = painterResource(R.drawable.dont_happy),
                                                contentDescription = "Без движухи",
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .aspectRatio(1.5f)
                                                    .clip(RoundedCornerShape(12.dp)),
                                                contentScale = ContentScale.Crop
                                            )
                                        }
                                    }
                                }
                            }

                            // These two sections follow the image block and are shown whether or
                            // not there is history.
                            HomeDetails(dvizhuhaState)
                            WarTime()
                        }
                    }
                }

                // Поверх содержимого вкладок.
                NetworkBanner(dvizhuhaState.connected)
            }
        }
    }
}
