/*
 * Owns one banner view per remembered state: reading bannerView builds it and attaches a listener
 * routing SDK callbacks to the current events, and destroy tears it down. rememberBannerAdState
 * keys the state on adSize and context and calls destroy on disposal, after which loadAd stops.
 */
package com.yandex.mobile.ads.compose

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest

/**
 * State holder for a Jetpack Compose-hosted banner advertisement.
 *
 * The underlying [BannerAdView] is constructed lazily on first access; [destroy] is invoked
 * automatically from [rememberBannerAdState]'s [DisposableEffect] when the composition leaves
 * the tree, so callers do not need to call it manually and double destroys are ignored.
 *
 * Obtain an instance with [rememberBannerAdState].
 *
 * @property adSize Size of the ad template (sticky/inline).
 * @property events Ad event callbacks (loaded, clicked, impression, failure).
 *
 */
class BannerAdState internal constructor(
    internal val adSize: BannerSize,
    internal var events: BannerEvents,
    private val context: Context,
    private val viewFactory: (Context, BannerSize) -> BannerAdView = ::createBannerAdView,
) {
    private var view: BannerAdView? = null
    /**
     * Set only by destroy and never reset, so loadAd is a no-op for the rest of this instance's
     * life.
     */
    private var destroyed: Boolean = false

    internal val bannerView: BannerAdView
        get() {
            val existing = view
            if (existing != null) return existing
            val created = viewFactory(context, adSize)
            // The listener is attached before caching, so callbacks from any load on this view
            // reach the state.
            created.setBannerAdEventListener(BannerAdListener(state = this, view = created))
            view = created
            return created
        }

    /**
     * Loads the advertisement for the given [adRequest].
     *
     * Requests issued after [destroy] are ignored.
     *
     * The [adRequest] is tagged with the `ui_framework=jetpack_compose` parameter via
     * [withDeclarativeUiMark] before reaching the underlying [BannerAdView].
     */
    fun loadAd(adRequest: AdRequest) {
        // Checked first because the bannerView getter would otherwise build a fresh view after
        // disposal.
        if (destroyed) return
        bannerView.loadAd(adRequest.withDeclarativeUiMark())
    }

    /**
     * Destroys the underlying [BannerAdView] and releases its resources. After the call,
     * [loadAd] requests are ignored. Safe to call repeatedly.
     *
     * Invoked automatically by the Compose lifecycle.
     */
    internal fun destroy() {
        destroyed = true
        view?.apply {
            // Detaching the listener first removes the view's path back to this state before the
            // view is destroyed.
            setBannerAdEventListener(null)
            destroy()
        }
        // Clearing the cache makes a repeated destroy skip the apply block.
        view = null
    }
}

internal fun createBannerAdView(context: Context, adSize: BannerSize): BannerAdView {
    // The size is resolved against the same context the view is created with.
    return BannerAdView(context).apply { setAdSize(adSize.resolve(context)) }
}

internal fun BannerSize.resolve(context: Context): BannerAdSize {
    // Dp values are truncated, not rounded: 320.7.dp is passed as 320.
    return when (this) {
        is BannerSize.Sticky -> BannerAdSize.sticky(
            context = context,
            widthDp = width.value.toInt(),
        )

        is BannerSize.Inline -> BannerAdSize.inline(
            context = context,
            widthDp = width.value.toInt(),
            maxHeightDp = maxHeight.value.toInt(),
        )
    }
}

/**
 * Remembers and initializes a [BannerAdState] for the current composition. A new
 * instance is created (with the current [events]) whenever [adSize] or the context changes.
 *
 * The underlying [BannerAdView] is destroyed automatically via [DisposableEffect] when the
 * holder leaves the composition tree, even if [loadAd] was called manually.
 *
 * @param adSize Size of the ad template. Pass a [BannerSize.Sticky] for a fixed-width anchored banner
 * or [BannerSize.Inline] for an inline banner capped at [BannerSize.Inline.maxHeight].
 * @param events Lambdas for ad event callbacks. Recaptured every recomposition so callers may
 * pass non-stable lambdas without restarting state.
 */
@Composable
fun rememberBannerAdState(
    adSize: BannerSize,
    events: BannerEvents = BannerEvents(),
): BannerAdState {
    val context = LocalContext.current
    // A new adSize or context yields a new state, and the old one's DisposableEffect destroys its
    // view.
    val state = remember(adSize, context) {
        BannerAdState(adSize = adSize, events = events, context = context)
    }
    // Runs after each successful composition, so callbacks see the latest lambdas without
    // recreating the view.
    SideEffect { state.events = events }
    DisposableEffect(state) {
        onDispose { state.destroy() }
    }
    return state
}
