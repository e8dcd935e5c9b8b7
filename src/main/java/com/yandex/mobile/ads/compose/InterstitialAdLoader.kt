/*
 * Creates one InterstitialAdLoader per call site and wraps it in an InterstitialAdLoaderState for
 * callers. It also cancels any pending load when the call site leaves composition.
 */
package com.yandex.mobile.ads.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

/**
 * Builds a helper state that provides interstitial ad loading from Compose.
 * Loading is cancelled when the composition leaves.
 *
 * @return stateful [InterstitialAdLoaderState] that exposes [InterstitialAdLoaderState.loadAd].
 */
@Composable
public fun rememberInterstitialAdLoader(): InterstitialAdLoaderState {
    val context = LocalContext.current
    val loader = remember { InterstitialAdLoader(context) }
    val state = remember(loader) { InterstitialAdLoaderState(loader = loader) }

    // Keyed on the loader, so onDispose runs when the call site leaves composition and stops a
    // load still in flight.
    DisposableEffect(loader) {
        onDispose {
            loader.cancelLoading()
        }
    }

    return state
}
