/*
 * One short test a job (../shared/JOBS.md), each through MainActivity or the part that the app
 * itself starts, against the stub server.
 */
package com.GalneVo.dvizhuhadetector

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.getOrNull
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
import java.util.Locale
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import server.StubServer

/**
 * Every test gets its own stub server, with the base-URL properties pointed at it, and a validated
 * network before any app code runs.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The server is reassigned in networkBannerShowsWhileTheServerIsUnreachable, so stop() closes
     * whichever instance is current.
     */
    private lateinit var server: StubServer

    @Before fun start() { server = AppHarness.server(); AppHarness.validatedNetwork() }
    @After fun stop() { server.stop() }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The stub's log of what it was sent; tests search it for JSON fragments.
     */
    private fun received() = get(server, "/admin/received")

    @Test
    fun foregroundServicePollsInTheBackground() {
        // The level is set before the service starts, so its first poll stores 70.
        post(server, "/admin/level", """{"percent":70}""")
        val service = Robolectric.buildService(DvizhuhaForegroundService::class.java).create().get()
        assertEquals("Детектор движухи работает", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertTrue(until { PreferencesManager(app).lastChance == 70 })
        post(server, "/admin/level", """{"percent":100}""")
        // At 100 % notification 1001 must appear, and 1002 must not yet exist; after the drop to
        // 0, 1002 appears. The 15 s allows for the poll interval.
        assertTrue(until(15_000) { notifications.activeNotifications.any { it.id == 1001 } })
        assertFalse(notifications.activeNotifications.any { it.id == 1002 })
        post(server, "/admin/level", """{"percent":0}""")
        assertTrue(until(15_000) { notifications.activeNotifications.any { it.id == 1002 } })
    }

    @Test
    fun pushSyncEnqueuesAWorkerThatFetches() {
        post(server, "/admin/level", """{"percent":55}""")
        // WorkManager is reset before the service is built, so the service's enqueues land in this
        // instance.
        val work = AppHarness.work()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // An unknown action enqueues nothing, checked through the worker's default tag (its class
        // name).
        service.onMessageReceived(RemoteMessage(mapOf("action" to "other")))
        assertTrue(work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("action" to "sync")))
        // The sync message and onDeletedMessages each enqueue one run, hence the two work entries
        // expected below.
        service.onDeletedMessages()
        assertTrue(until { work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().size == 2 })
        assertTrue(until { work.getWorkInfosByTag(DvizhuhaWorker::class.java.name).get().all { it.state == WorkInfo.State.SUCCEEDED } })
        // The workers' fetch stored the server's 55.
        assertEquals(55, PreferencesManager(app).lastChance)
        service.onNewToken("token")
        AppHarness.run(100)
        assertTrue(prefs().getBoolean("fcm_ready", false))
    }

    @Test
    fun cityBannerLoadsAnAdAndHidesWhenDisabled() {
        AppHarness.register()
        val activity = AppHarness.launch().get()
        // Recursively counts BannerAdView instances in the activity's view tree.
        fun banners(view: View): Int = (if (view is BannerAdView) 1 else 0) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { banners(group.getChildAt(it)) } } ?: 0)
        assertTrue(until { banners(activity.window.decorView) == 1 })
        // The app only learns of the disabled banner on a later poll, hence the longer wait.
        post(server, "/admin/banner", """{"enabled":0}""")
        assertTrue(until(15_000) { banners(activity.window.decorView) == 0 })
    }

    @Test
    fun appStartShowsOnboardingForANewUserAndTheMainScreenOnceRegistered() {
        // With no saved profile, launch shows the onboarding screen.
        val activity = AppHarness.launch().get()
        assertTrue(until { "Представьтесь, чтобы начать" in screen() })
        assertFalse("Главная" in screen())
        // Launch requests exactly one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("detector-backup").get().single().state)
        // Launch also starts the foreground service and enqueues the periodic "detector-backup"
        // work.
        assertEquals(DvizhuhaForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(until { prefs().getBoolean("fcm_ready", false) })
        // A second launch with a saved profile goes straight to the main screen.
        AppHarness.register()
        AppHarness.launch()
        assertTrue(until { "Главная" in screen() })
    }

    @Test
    fun onboardingRegistersTheUserOnTheServer() {
        AppHarness.launch()
        // type finds each field by its label text and sets its value through SetText.
        AppHarness.type("Имя", "Анна")
        AppHarness.type("Дата рождения (дд.мм.гггг)", "15.05.1995")
        // The button is clickable only now, with both fields valid.
        click("Продолжить")
        assertTrue(until { "Главная" in screen() })
        assertTrue(PreferencesManager(app).isRegistered())
        // The profile reaches the server through the background registration work, so the check
        // waits. Name and birth are expected adjacent and in this order.
        assertTrue(until { "\"name\":\"Анна\",\"birth\":\"15.05.1995\"" in received() })
    }

    @Test
    fun homeShowsTheLevelThreatAndTimerAndOpensTheTimeline() {
        post(server, "/admin/level", """{"percent":100}""")
        post(server, "/admin/detail", """{"threat":"Ракетная опасность"}""")
        AppHarness.register()
        AppHarness.launch()
        assertTrue(until { "100%" in screen() && "Ракетная опасность" in screen() })
        assertTrue("ДВИЖУХА!" in screen())
        // The timer text has two spaces after "Идёт".
        assertTrue(screen().any { it.startsWith("Идёт  00:00:") })
        // The war counter's words agree with their numbers: 1 and 21 take the first form, 2–4 the
        // second, 0, 5–20 and 11–14 the third.
        val forms = listOf("год", "года", "лет", "месяц", "месяца", "месяцев", "день", "дня", "дней", "час", "часа", "часов")
        val war = screen().single { it.startsWith("Война идёт: ") }
        // Expects exactly four number-word pairs. The expected form is the third when n % 100 is
        // 11–14, otherwise the first for a last digit of 1, the second for 2–4, and the third for
        // the rest; indexOf % 3 gives the word's form. For example, "21 дней" fails because 21 %
        // 10 is 1 and needs "день". The message passed is the whole line.
        assertEquals(4, Regex("(\\d+) ([а-я]+)").findAll(war).onEach {
            val n = it.groupValues[1].toInt()
            assertEquals(war, if (n % 100 in 11..14) 2 else when (n % 10) { 1 -> 0; in 2..4 -> 1; else -> 2 }, forms.indexOf(it.groupValues[2]) % 3)
        }.count())
        // Tapping the city opens the timeline, and layout() makes its lazy list compose.
        click("Краснодар")
        AppHarness.layout()
        assertTrue("Последние 100 событий. Начало события угадать невозможно." in screen())
    }

    /**
     * A tall screen lets the lazy list lay out all three events.
     */
    @Test @Config(qualifiers = "h800dp")
    fun timelineListsTheHistoryNewestFirst() {
        val now = System.currentTimeMillis()
        // The events are one minute apart, so the stretch from 100 to 0 lasted 60 s, shown below
        // as "Длилось  00:01:00".
        post(server, "/admin/level", """{"percent":40,"time":${now - 120_000}}""")
        post(server, "/admin/level", """{"percent":100,"time":${now - 60_000}}""")
        post(server, "/admin/level", """{"percent":0,"time":$now}""")
        AppHarness.register()
        AppHarness.launch()
        assertTrue(until { PreferencesManager(app).history().size == 3 })
        click("История")
        AppHarness.layout()
        val shown = screen()
        // Newest first: the 0 event is "Отбой", the 100 event "Движуха", and the 40 event
        // "Уровень".
        assertEquals(listOf("Отбой", "Движуха", "Уровень"), shown.filter { it in setOf("Отбой", "Движуха", "Уровень") })
        assertTrue("Угроза снята" in shown && "Шанс движухи 40%" in shown)
        assertTrue("Длилось  00:01:00" in shown)
    }

    @Test
    fun reportIsSentAndCleared() {
        AppHarness.register()
        AppHarness.launch()
        click("Сообщить")
        click("Взрыв")
        // The chip reads "Центральный округ", but the report sends only "Центральный".
        click("Центральный округ")
        click("Отправить")
        assertTrue(until { "Сообщение отправлено" in screen() })
        assertTrue("\"event\":\"Взрыв\",\"district\":\"Центральный\"" in received())
        // Sending another one returns to the empty form's question.
        click("Отправить ещё одно")
        assertTrue("Что произошло?" in screen())
    }

    @Test
    fun settingsKeepTheSwitchesAndOpenTheSystemScreens() {
        AppHarness.register()
        val activity = AppHarness.launch().get()
        click("Настройки")
        // The toggleable nodes come in composition order. By the asserts below, index 1 is
        // analytics (default false, turned on) and index 0 is alerts (default true, turned off).
        val switches = AppHarness.nodes().filter { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) != null }
        switches[1].config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!()
        switches[0].config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!()
        AppHarness.run(200)
        assertTrue(prefs().getBoolean("analytics", false))
        assertFalse(prefs().getBoolean("alerts", true))
        click("Открыть уведомления Android")
        // Each settings button opens its system screen through startActivityForResult.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        click("Снять ограничения")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun networkBannerShowsWhileTheServerIsUnreachable() {
        // The banner's progress ring asks for frames without end; spaced frames let each step finish.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        // The port is kept because the base URLs already point at it; the restarted server must
        // reuse it.
        val port = server.port()
        server.stop()
        AppHarness.register()
        AppHarness.launch()
        assertTrue(until { "Соединение..." in screen() })
        // Reassigned so the @After hook stops the new server.
        server = StubServer(port).start()
        assertTrue(until(20_000) { "Соединение..." !in screen() })
    }

    @Test
    fun pollingAlertsGivesTheAllClearAndShowsAdminNotices() {
        AppHarness.register()
        AppHarness.launch()
        // Waits for the stored notice cursor to read 0 before any notice is posted.
        assertTrue(until { PreferencesManager(app).noticeCursor == 0L })
        post(server, "/admin/level", """{"percent":100}""")
        post(server, "/admin/notice", """{"title":"Админ","body":"Проверка связи"}""")
        // The admin notice appears as notification 5001, with its body as the text.
        assertTrue(until(15_000) { notifications.activeNotifications.any { it.id == 5001 } })
        assertEquals("Проверка связи", shadowOf(notifications.getNotification(5001)).contentText)
        assertTrue(until { notifications.activeNotifications.any { it.id == 1001 } })
        assertEquals("ДВИЖУХА!!!", shadowOf(notifications.getNotification(1001)).contentTitle)
        post(server, "/admin/level", """{"percent":0}""")
        post(server, "/admin/detail", """{"threat":"Нет","title":"Отбой тревоги"}""")
        assertTrue(until(15_000) { notifications.activeNotifications.any { it.id == 1002 } })
        assertEquals("Отбой тревоги", shadowOf(notifications.getNotification(1002)).contentTitle)
        // The all-clear takes its title from the detail's "title", and its text names Krasnodar.
        assertEquals("В городе Краснодар кончился движ. Всё спокойно!", shadowOf(notifications.getNotification(1002)).contentText)
    }

    @Test
    fun activityIsPingedWhileVisibleWithAnalyticsOn() {
        AppHarness.register()
        // commit writes synchronously, so the flag is on before the app first reads it.
        prefs().edit().putBoolean("analytics", true).commit()
        AppHarness.launch()
        assertTrue(until { "\"path\":\"active\"" in received() })
    }

    @Test
    fun updateIsOfferedDownloadedAndHandedToTheInstaller() {
        // 3000 bytes with values wrapping through the byte range, so a truncated or altered copy
        // would differ.
        val apk = ByteArray(3000) { it.toByte() }
        post(server, "/admin/release?code=2&name=2.0&required=0", apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppHarness.register()
        val activity = AppHarness.launch().get()
        assertTrue(until { "Доступно обновление" in screen() })
        click("Обновить")
        assertTrue(until { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        // The install intent's URI comes from the app's ".updates" authority. The saved file must
        // match the posted bytes exactly.
        assertEquals("${app.packageName}.updates", shadowOf(activity).nextStartedActivity.data!!.authority)
        assertArrayEquals(apk, File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun updateRefusesAFileWithAWrongDigest() {
        post(server, "/admin/release?code=2&name=2.0&required=0&digest=${"0".repeat(64)}", ByteArray(10))
        // refused needs the error text, no ACTION_VIEW intent and an empty updates folder.
        assertTrue(refused())
    }

    @Test
    fun updateKeepsARequiredReleaseAndRefusesAnEmptyFile() {
        // A required release (required=1) with an empty body is stored under "required" in the
        // "updates" preferences, and its dialog offers no "Позже".
        post(server, "/admin/release?code=3&name=3.0&required=1", ByteArray(0))
        assertTrue(refused())
        assertTrue("Обязательное обновление" in screen() && "Позже" !in screen())
        assertTrue("\"code\":3" in app.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("required", "")!!)
    }

    /** Launches, taps "Обновить" and tells whether the download was refused with nothing installed. */
    private fun refused(): Boolean {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppHarness.register()
        val activity = AppHarness.launch().get()
        click("Обновить")
        // generateSequence drains every started activity until null, and none may be an install
        // view. list()!! expects the updates folder to exist.
        return until { "Не удалось открыть обновление. Повторите попытку." in screen() } &&
            generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW } && File(app.cacheDir, "updates").list()!!.isEmpty()
    }

    /** The device's geocoder, which has no service here: it names the locality that a test sets. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        /**
         * The state is static and shared across tests, so the test resets lookups itself.
         */
        companion object {
            var locality: String? = null
            var lookups = 0
            /**
             * Reporting the geocoder as present lets the app use it under this shadow.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }
        /**
         * Ignores the coordinates. Each call counts one lookup and returns one address with the
         * locality the test set, which may be null.
         */
        @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.forLanguageTag("ru")).also { it.locality = locality; lookups++ })
    }

    @Test @Config(shadows = [PlaceGeocoder::class])
    fun cityCheckAsksOnceAndOffersToStayOnlyOutsideKrasnodar() {
        PlaceGeocoder.lookups = 0
        AppHarness.register()
        val first = AppHarness.launch().get()
        // Two roots: the activity and the city question's dialog.
        assertTrue(until { AppHarness.roots().size == 2 })
        // The dialog's second clickable node records askedCity and leads to a coarse-location
        // request.
        AppHarness.clickInTopWindow(1)
        assertTrue(prefs().getBoolean("askedCity", false))
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(first).lastRequestedPermission.requestedPermissions.first())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A fresh network location lets the city lookup run on the next launches.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.0; longitude = 39.0; accuracy = 100f; time = System.currentTimeMillis() })
        // Each launch adds its activity's window; only outside Krasnodar does a dialog come too.
        for ((city, lookups, windows) in listOf(Triple("Краснодар", 1, 2), Triple("Сочи", 2, 4))) {
            PlaceGeocoder.locality = city
            AppHarness.launch()
            // Krasnodar makes the first lookup and adds one window, for 2. Sochi makes the second
            // and adds the activity plus a stay dialog, for 4. Because askedCity is set, neither
            // launch asks about the city again.
            assertTrue(until { PlaceGeocoder.lookups == lookups })
            AppHarness.run(300)
            assertEquals(windows, AppHarness.roots().size)
        }
        // Index 1 on the Sochi dialog saves "stay".
        AppHarness.clickInTopWindow(1)
        assertTrue(prefs().getBoolean("stay", false))
    }
}
