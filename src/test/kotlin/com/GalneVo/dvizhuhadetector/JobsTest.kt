/*
 * One short test a job (../shared/JOBS.md), each through MainActivity or the part that the app
 * itself starts, against the stub server.
 */
package com.GalneVo.dvizhuhadetector

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.GalneVo.dvizhuhadetector.AppHarness.app
import com.GalneVo.dvizhuhadetector.AppHarness.click
import com.GalneVo.dvizhuhadetector.AppHarness.get
import com.GalneVo.dvizhuhadetector.AppHarness.post
import com.GalneVo.dvizhuhadetector.AppHarness.prefs
import com.GalneVo.dvizhuhadetector.AppHarness.screen
import com.GalneVo.dvizhuhadetector.AppHarness.until
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.service.DvizhuhaForegroundService
import com.GalneVo.dvizhuhadetector.service.PushService
import com.GalneVo.dvizhuhadetector.worker.DvizhuhaWorker
import com.google.firebase.messaging.RemoteMessage
import com.yandex.mobile.ads.banner.BannerAdView
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var server: StubServer

    @Before fun start() { server = AppHarness.server(); AppHarness.validatedNetwork() }
    @After fun stop() { server.stop() }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun received() = get(server, "/admin/received")

    @Test
    fun foregroundServicePollsInTheBackground() {
        post(server, "/admin/level", """{"percent":70}""")
        val service = Robolectric.buildService(DvizhuhaForegroundService::class.java).create().get()
        assertEquals("Детектор движухи работает", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertTrue(until { PreferencesManager(app).lastChance == 70 })
    }

    @Test
    fun pushSyncEnqueuesAWorkerThatFetches() {
        post(server, "/admin/level", """{"percent":55}""")
        val work = AppHarness.work()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("action" to "other")))
        assertTrue(work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("action" to "sync")))
        service.onDeletedMessages()
        assertTrue(until { work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().size == 2 })
        assertTrue(until { work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().all { it.state == WorkInfo.State.SUCCEEDED } })
        assertEquals(55, PreferencesManager(app).lastChance)
        service.onNewToken("token")
        AppHarness.run(100)
        assertTrue(prefs().getBoolean("fcm_ready", false))
    }

    @Test
    fun cityBannerLoadsAnAdAndHidesWhenDisabled() {
        AppHarness.register()
        val activity = AppHarness.launch().get()
        fun banners(view: View): Int = (if (view is BannerAdView) 1 else 0) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { banners(group.getChildAt(it)) } } ?: 0)
        assertTrue(until { banners(activity.window.decorView) == 1 })
        post(server, "/admin/banner", """{"enabled":0}""")
        assertTrue(until(15_000) { banners(activity.window.decorView) == 0 })
    }
}
