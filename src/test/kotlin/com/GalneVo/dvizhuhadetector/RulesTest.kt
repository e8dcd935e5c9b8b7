/*
 * The rules that polling and alerts rest on: PreferencesManager's record and syncMeta,
 * ServerRepository's paged fetch (against the stub server), and the forecast choice.
 */
package com.GalneVo.dvizhuhadetector

import android.app.NotificationManager
import com.GalneVo.dvizhuhadetector.AppHarness.app
import com.GalneVo.dvizhuhadetector.AppHarness.post
import com.GalneVo.dvizhuhadetector.data.BannerConfig
import com.GalneVo.dvizhuhadetector.data.Level
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.ServerRepository
import com.GalneVo.dvizhuhadetector.notifications.Forecast
import com.GalneVo.dvizhuhadetector.notifications.NotificationHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val prefs get() = PreferencesManager(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun recordTakesOnlyNewerIdsAndGrowsTheHistoryOnAChange() {
        assertEquals(0, prefs.record(Level(40, 1), 1))
        assertNull(prefs.record(Level(40, 2), 2))
        assertNull(prefs.record(Level(60, 3), 2))
        assertEquals(40, prefs.record(Level(60, 3), 3))
        assertEquals(3L, prefs.cursor)
        assertEquals(listOf(Level(60, 3), Level(40, 1)), prefs.history())
    }

    @Test
    fun syncMetaSeedsTheNoticeCursorThenShowsPendingNoticesAndTakesDetailOnlyForTheCursor() {
        prefs.record(Level(100, 1), 7)
        prefs.syncMeta(JSONObject("""{"now":${System.currentTimeMillis() + 60_000},"banner":{"enabled":0,"height":200},"detail":{"level_id":6,"threat":"Старая"},"notice":{"id":3},"pending":[{"id":3,"body":"Старое"}]}"""))
        assertEquals(3L, prefs.noticeCursor)
        assertTrue(notifications.activeNotifications.isEmpty())
        assertEquals("Беспилотная опасность", prefs.threat)
        assertEquals(BannerConfig(false, 0, 150), prefs.banner)
        assertTrue(prefs.offset in 59_000..60_000)
        prefs.syncMeta(JSONObject("""{"banner":{"height":30},"detail":{"level_id":7,"threat":"Ракетная опасность"},"pending":[{"id":12345,"body":"Проверка"}]}"""))
        assertEquals("Ракетная опасность", prefs.threat)
        assertEquals(BannerConfig(true, 0, 50), prefs.banner)
        assertEquals(12345L, prefs.noticeCursor)
        assertEquals("Сообщение администратора", shadowOf(notifications.getNotification(5345)).contentTitle)
    }

    @Test
    fun fetchPagesThroughTheLevelsRejectsABadPageAndGivesTheOldChanceOnlyOnAChange() {
        val server = AppHarness.server()
        try {
            repeat(51) { post(server, "/admin/level", """{"percent":${if (it == 50) 70 else 40}}""") }
            val repository = ServerRepository()
            assertEquals(0, runBlocking { repository.fetchLatestChance(prefs) })
            assertEquals(51L, prefs.cursor)
            assertEquals(listOf(70, 40), prefs.history().map { it.percent })
            assertTrue(repository.getReachable())
            assertEquals(Forecast.POSSIBLE.title, shadowOf(notifications.getNotification(1003)).contentTitle)
            assertNull(runBlocking { repository.fetchLatestChance(prefs) })
            assertTrue(repository.getReachable())
            post(server, "/admin/level", """{"percent":101}""")
            assertNull(runBlocking { repository.fetchLatestChance(prefs) })
            assertFalse(repository.getReachable())
            assertEquals(51L, prefs.cursor)
        } finally {
            server.stop()
        }
    }

    @Test
    fun forecastIsPostedOnAnUpwardCrossingAndClearedWhenTheChanceFallsBack() {
        assertEquals(Forecast.HIGH, Forecast.crossing(40, 95))
        assertEquals(Forecast.POSSIBLE, Forecast.crossing(50, 51))
        assertNull(Forecast.crossing(60, 80))
        assertNull(Forecast.crossing(50, 100))
        val helper = NotificationHelper(app)
        helper.onForecastChange(60, 95)
        assertEquals(Forecast.HIGH.title, shadowOf(notifications.getNotification(1003)).contentTitle)
        helper.onForecastChange(95, 80)
        assertNull(notifications.getNotification(1003))
        helper.onForecastChange(40, 60)
        assertEquals(Forecast.POSSIBLE.title, shadowOf(notifications.getNotification(1003)).contentTitle)
        helper.onForecastChange(60, 100)
        assertNull(notifications.getNotification(1003))
        AppHarness.prefs().edit().putBoolean("alerts", false).commit()
        helper.onForecastChange(40, 60)
        assertNull(notifications.getNotification(1003))
    }
}
