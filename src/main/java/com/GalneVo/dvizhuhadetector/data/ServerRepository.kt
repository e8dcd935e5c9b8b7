/*
 * Talks to the HTTP API through one shared OkHttp client on the IO dispatcher. fetchLatestChance
 * pulls level pages in a loop, checks each entry, stores it through PreferencesManager and saves
 * metadata on the last page. It then notifies when the stored chance differs from its value before
 * the fetch. A companion Mutex serialises fetches across all instances. profile, active and report
 * each post a form through send, which turns every failure into false.
 */
package com.GalneVo.dvizhuhadetector.data

import com.GalneVo.dvizhuhadetector.notifications.NotificationHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Работа с сервером. Все вызовы выполняются в фоне (IO).
// Состояние связи наблюдается через getReachable().
class ServerRepository {
    companion object {
        // The server's base URL; the system property "dvizhuha.server" points it elsewhere, e.g. at
        // the stub server on this machine.
        private val API get() = System.getProperty("dvizhuha.server") ?: "https://app-server.example/api/"
        /**
         * Redirects are not followed, so a 3xx reply counts as unsuccessful; callTimeout bounds
         * the whole call at 10 seconds, and a timeout throws, which both callers catch.
         */
        private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        // Не даёт двум загрузкам состояния идти одновременно.
        private val lock = Mutex()
    }

    /**
     * Kept per instance, unlike the shared lock, so two repositories keep separate flags.
     */
    private var reachable = false
    // Последняя загрузка состояния прошла полностью.
    fun getReachable() = reachable

    // Постраничная загрузка уровней по двум курсорам; после последней
    // страницы сохраняются метаданные. Любое нарушение проверок или ошибка
    // обмена отменяет обработку и даёт null. При изменении шанса
    // показывается уведомление и возвращается прежнее значение.
    suspend fun fetchLatestChance(prefs: PreferencesManager): Int? = withContext(Dispatchers.IO) {
        lock.withLock {
            // Cleared first so that a failed or interrupted run leaves it false.
            reachable = false
            val prior = prefs.lastChance
            var result: Int? = null
            while (true) {
                try {
                    val req = Request.Builder()
                        .url("${API}state?after=${prefs.cursor}&notice=${prefs.noticeCursor}")
                        .build()
                    val json = client.newCall(req).execute().use { check(it.isSuccessful); JSONObject(it.body!!.string()) }
                    val levels = json.getJSONArray("levels")
                    for (i in 0 until levels.length()) {
                        val o = levels.getJSONObject(i)
                        val id = o.getLong("id")
                        val level = Level(o.getInt("percent"), o.getLong("time"))
                        // Example: with cursor 40, id 41 at 55 percent passes, while id 40 or 101
                        // percent fails check and aborts the whole fetch.
                        val valid = id > prefs.cursor && level.percent in 0..100 && level.time > 0
                        check(valid)
                        prefs.record(level, id)
                    }
                    if (!json.getBoolean("more")) prefs.syncMeta(json)
                    val more = json.getBoolean("more")
                    // A page with more set but no levels would repeat the same request without
                    // progress, so it is rejected.
                    if (more) check(levels.length() > 0)
                    if (!more) {
                        reachable = true
                        val now = prefs.lastChance
                        if (prior != now) {
                            NotificationHelper(prefs.context).onForecastChange(prior, now)
                            // Returns the old value, for example 30 when the chance moved to 45;
                            // an unchanged chance yields null, the same as a failure.
                            result = prior
                        }
                        break
                    }
                } catch (e: Exception) {
                    // The lock is released by withLock, and levels recorded from earlier pages
                    // stay saved.
                    return@withContext null
                }
            }
            result
        }
    }

    // POST формы; true, только если сервер ответил успешно и с "ok".
    private suspend fun send(path: String, prefs: PreferencesManager, body: FormBody): Boolean =
        withContext(Dispatchers.IO) {
            // Any exception, whether from the network, a null body or a missing ok key, becomes
            // false.
            runCatching {
                val req = Request.Builder()
                    .url(API + path)
                    .header("X-Install", prefs.install)
                    .header("X-Version", "1.9")
                    .post(body)
                    .build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@use false
                    val j = JSONObject(r.body!!.string())
                    j.getBoolean("ok")
                }
            }.getOrDefault(false)
        }

    // Отправка профиля на сервер.
    suspend fun profile(prefs: PreferencesManager): Boolean = send(
        "profile", prefs, FormBody.Builder()
            .add("name", prefs.getUserName())
            .add("birth", prefs.getUserBirthDate())
            .add("consent", "yes")
            .build()
    )

    // Пометка активности.
    suspend fun active(prefs: PreferencesManager): Boolean = send("active", prefs, FormBody.Builder().build())

    // Подача отметки о событии в указанный район.
    suspend fun report(prefs: PreferencesManager, event: String, district: String): Boolean = send(
        "report", prefs, FormBody.Builder()
            .add("event", event)
            .add("district", district)
            .build()
    )
}
