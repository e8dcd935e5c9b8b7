/*
 * Provides a composable that builds one rewarded-ad loader from the composition's context and
 * wraps it in a state object, both kept across recompositions. A disposable effect keyed to that
 * same loader cancels any pending load when it leaves composition.
 */
package com.yandex.mobile.ads.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/**
 * Creates and remembers [RewardedAdLoaderState] holding a remembered [RewardedAdLoader].
 *
 * Cancels loading when the effect leaves the composition.
 */
@Composable
public fun rememberRewardedAdLoader(): RewardedAdLoaderState {
    val context = LocalContext.current
    // Unkeyed remember means the loader keeps the first composition's context even if LocalContext
    // later changes.
    val rewardedAdLoader = remember {
        RewardedAdLoader(context)
    }

    val rewardedAdLoaderState = remember(rewardedAdLoader) {
        RewardedAdLoaderState(rewardedAdLoader)
    }

    DisposableEffect(rewardedAdLoader) {
        onDispose {
            rewardedAdLoader.cancelLoading()
        }
    }

    return rewardedAdLoaderState
}
