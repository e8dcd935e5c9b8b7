/*
 * Shows an inline banner ad from the Yandex ads SDK in Compose when a BannerConfig enables it. The
 * SDK is initialized with location tracking off, and a ready flag holds back all layout until its
 * callback fires. The banner size comes from the measured constraints, one ad is loaded per size,
 * and it is drawn only after the load succeeds.
 */
package com.GalneVo.dvizhuhadetector

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.GalneVo.dvizhuhadetector.data.BannerConfig
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.compose.Banner
import com.yandex.mobile.ads.compose.BannerEvents
import com.yandex.mobile.ads.compose.BannerSize
import com.yandex.mobile.ads.compose.rememberBannerAdState

@Composable
fun CityBanner(config: BannerConfig) {
    // A disabled config returns before SDK setup, so no ad is ever requested.
    if (!config.enabled) return

    val context = LocalContext.current.applicationContext
    var ready by remember { mutableStateOf(false) }

    // Keyed on the application context, so recomposition does not repeat the setup.
    LaunchedEffect(context) {
        YandexAds.setLocationTracking(false)
        YandexAds.initialize(context) { ready = true }
    }
    if (!ready) return

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Too narrow for a banner
        if (maxWidth < 300.dp) return@BoxWithConstraints

        // Keeps a 40dp margin but never drops below 300dp: maxWidth 360dp gives 320dp, maxWidth
        // 320dp gives 300dp.
        val availableWidth = (maxWidth - 40.dp).coerceAtLeast(300.dp)
        // A width of 0 means use the available width; otherwise it is clamped to 300dp..maxWidth,
        // so 500 at maxWidth 360dp becomes 360dp.
        val bannerWidth = if (config.width == 0) availableWidth else {
            config.width.dp.coerceIn(300.dp, maxWidth)
        }
        // Height is capped at 22% of maxHeight, with that cap at least 50dp: maxHeight 400dp caps
        // at 88dp, 200dp at 50dp.
        val bannerHeight = config.height.dp.coerceAtMost((maxHeight * 0.22f).coerceAtLeast(50.dp))

        // A size change drops the loaded flag and ad state, so a new ad is requested at the new
        // size.
        key(bannerWidth, bannerHeight) {
            var bannerLoaded by remember { mutableStateOf(false) }

            val bannerSize = BannerSize.Inline(bannerWidth, bannerHeight)

            val bannerAdState = rememberBannerAdState(
                adSize = bannerSize,
                events = BannerEvents(
                    onAdLoaded = { bannerLoaded = true },
                    onAdFailedToLoad = { bannerLoaded = false }
                )
            )

            // Runs once per ad state; a failed load keeps bannerLoaded false, so the banner stays
            // hidden.
            LaunchedEffect(bannerAdState) {
                bannerAdState.loadAd(AdRequest.Builder("YOUR_AD_UNIT_ID").build())
            }

            if (bannerLoaded) {
                Banner(
                    state = bannerAdState,
                    modifier = Modifier.width(bannerWidth).padding(vertical = 4.dp)
                )
            }
        }
    }
}
