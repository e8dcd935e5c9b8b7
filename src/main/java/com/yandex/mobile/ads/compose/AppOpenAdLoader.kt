/*
 * Builds one app-open loader per composition slot, wraps it in AppOpenAdLoaderState and cancels
 * loading when that slot is disposed.
 */
package com.yandex.mobile.ads.compose

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader

/**
 * Creates an [AppOpenAdLoaderState] using [AppOpenAdLoader] and cancels any in-flight request
 * when the composition leaves the tree.
 *
 * Uses the [Context] obtained from [LocalContext].
 */
@Composable
fun rememberAppOpenAdLoader(): AppOpenAdLoaderState {
    val context = LocalContext.current
    // With no keys, the loader keeps the first context seen even if LocalContext changes later.
    val loader = remember { AppOpenAdLoader(context) }
    val state = remember(loader) { AppOpenAdLoaderState(loader) }

    // The loader never changes for this slot, so cancelLoading runs once, on disposal.
    DisposableEffect(loader) {
        onDispose {
            loader.cancelLoading()
        }
    }

    return state
}
