/*
 * Persists detector state in a private SharedPreferences file: a one-time install id, the server
 * level cursor with the current percent and level history, user profile fields, and server
 * metadata. record accepts only level ids above the stored cursor and extends history when the
 * percent changes. syncMeta later uses that cursor to decide whether detail text applies, and it
 * also stores the clock offset and banner settings and shows pending notices through
 * NotificationHelper. Writes use apply, so disk writes happen asynchronously.
 */
package com.GalneVo.dvizhuhadetector.data

import android.content.Context
import android.content.SharedPreferences

import com.GalneVo.dvizhuhadetector.notifications.NotificationHelper

import java.util.UUID

import org.json.JSONObject

class PreferencesManager(val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
    /**
     * Generated once as a 32-character hex UUID without dashes; the class-wide lock stops two
     * managers from each saving a different id.
     */
    val install = synchronized(PreferencesManager::class.java) {
        prefs.getString("install", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("install", it).apply()
        }
    }

    companion object {
        private const val KEY_BOT_TOKEN = "bot_token"
        private const val KEY_CHAT_ID = "chat_id"

        private const val KEY_LAST_CHANCE = "last_chance"

        private const val KEY_IS_REGISTERED = "is_registered"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_BIRTH_DATE = "user_birth_date"
        private const val KEY_USER_AGE = "user_age"
        private const val KEY_IS_ADMIN = "is_admin"
    }

    val cursor: Long get() = prefs.getLong("serverCursor", 0)
    val lastChance: Int get() = prefs.getInt("serverPercent", 0)
    /**
     * Parses the comma-joined percent@time string written by record, newest first; malformed items
     * are dropped, including the single empty item produced when the key is unset.
     */
    fun history(): List<Level> = (prefs.getString("serverLevels", "") ?: "").split(",").mapNotNull { item ->
        val level = item.substringBefore("@").toIntOrNull() ?: return@mapNotNull null
        val time = item.substringAfter("@").toLongOrNull() ?: return@mapNotNull null; Level(level, time)
    }
    // Сохраняет уровень с сервера; возвращает прежний процент, если уровень изменился
    fun record(level: Level, id: Long): Int? = synchronized(PreferencesManager::class.java) {
        val old = lastChance; val levels = history()
        // Stale or repeated ids change nothing: with cursor 7, ids 7 and below return null.
        if (id <= cursor) return@synchronized null
        val edit = prefs.edit().putLong("serverCursor", id)
        // With a stored 40, an incoming 40 only advances the cursor and returns null, while 60
        // prepends 60@time and returns 40; the first record returns the default 0.
        if (levels.isEmpty() || old != level.percent) {
            val next = listOf(level) + levels
            edit.putInt("serverPercent", level.percent).putString("serverLevels", next.joinToString(",") { "${it.percent}@${it.time}" }).apply(); old
        } else null.also { edit.apply() }
    }

    fun saveUserProfile(profile: UserProfile) {
        prefs.edit()
            .putBoolean(KEY_IS_REGISTERED, profile.isRegistered)
            .putString(KEY_USER_NAME, profile.name)
            .putString(KEY_USER_BIRTH_DATE, profile.birthDate)
            .putInt(KEY_USER_AGE, profile.ageYears)
            .apply()
    }

    /**
     * Missing values fall back to empty strings, age 0 and unregistered.
     */
    fun getUserProfile(): UserProfile {
        val isRegistered = prefs.getBoolean(KEY_IS_REGISTERED, false)
        val name = prefs.getString(KEY_USER_NAME, "") ?: ""
        val birthDate = prefs.getString(KEY_USER_BIRTH_DATE, "") ?: ""
        val age = prefs.getInt(KEY_USER_AGE, 0)
        
        return UserProfile(name, birthDate, age, isRegistered)
    }

    fun isRegistered(): Boolean {
        return prefs.getBoolean(KEY_IS_REGISTERED, false)
    }

    fun setRegistered(registered: Boolean) {
        prefs.edit().putBoolean(KEY_IS_REGISTERED, registered).apply()
    }

    fun getUserName(): String {
        return prefs.getString(KEY_USER_NAME, "") ?: ""
    }

    fun setUserName(name: String) {
        prefs.edit().putString(KEY_USER_NAME, name).apply()
    }

    fun getUserBirthDate(): String {
        return prefs.getString(KEY_USER_BIRTH_DATE, "") ?: ""
    }

    fun setUserBirthDate(birthDate: String) {
        prefs.edit().putString(KEY_USER_BIRTH_DATE, birthDate).apply()
    }

    fun getUserAge(): Int {
        return prefs.getInt(KEY_USER_AGE, 0)
    }

    fun setUserAge(age: Int) {
        prefs.edit().putInt(KEY_USER_AGE, age).apply()
    }

    fun isAdmin(): Boolean {
        return prefs.getBoolean(KEY_IS_ADMIN, false)
    }

    fun setAdmin(isAdmin: Boolean) {
        prefs.edit().putBoolean(KEY_IS_ADMIN, isAdmin).apply()
    }

    val analytics: Boolean get() = prefs.getBoolean("analytics", false)
    val threat: String get() = prefs.getString("threat", null) ?: "Беспилотная опасность"
    val noticeCursor: Long get() = prefs.getLong("notice", -1L)
    val offset: Long get() = prefs.getLong("offset", 0L)
    val notificationTitle: String get() = prefs.getString("notificationTitle", null).orEmpty()
    val body: String get() = prefs.getString("body", null).orEmpty()
    /**
     * Null until syncMeta has stored adVisible once.
     */
    val banner: BannerConfig? get() = if (!prefs.contains("adVisible")) null else BannerConfig(prefs.getBoolean("adVisible", false), prefs.getInt("adWidth", 0), prefs.getInt("adHeight", 50))
    fun syncMeta(data: JSONObject) {
        val detail = data.optJSONObject("detail")
        val now = data.optLong("now", System.currentTimeMillis())
        // Offset is server time minus device time; it is about zero when now is absent, because
        // now then defaults to the local clock.
        val edit = prefs.edit().putLong("offset", now - System.currentTimeMillis())
        val banner = data.optJSONObject("banner")
        // Written when the server sends a banner, or as defaults the first time: enabled only when
        // enabled is 1 (default 1), width 0 if missing, height clamped so 30 becomes 50 and 200
        // becomes 150.
        if (banner != null || !prefs.contains("adVisible")) edit.putBoolean("adVisible", (banner?.optInt("enabled", 1) ?: 1) == 1).putInt("adWidth", banner?.optInt("width") ?: 0).putInt("adHeight", (banner?.optInt("height", 50) ?: 50).coerceIn(50, 150))
        // Detail text applies only when its level_id equals the cursor saved by record; a missing
        // level_id reads as 0.
        if (detail != null && detail.optLong("level_id") == cursor) edit.putString("threat", detail.optString("threat", "Неизвестно")).putString("notificationTitle", detail.optString("title")).putString("body", detail.optString("body"))
        val pending = data.optJSONArray("pending")
        when {
            // On the first sync the notice cursor is only seeded, from notice.id or 0, and pending
            // items are not shown.
            noticeCursor < 0 -> edit.putLong("notice", data.optJSONObject("notice")?.optLong("id") ?: 0L)
            // Notification id is 5000 plus the item id mod 1000, so id 12345 gives 5345; the
            // notice cursor ends at the last item's id.
            pending != null -> repeat(pending.length()) { index -> val item = pending.getJSONObject(index); val id = item.getLong("id"); NotificationHelper(context).showDvizhuhaAlertNotification(item.getString("body"), item.optString("title").ifBlank { "Сообщение администратора" }, 5000 + (id % 1000).toInt()); edit.putLong("notice", id) }
        }
        // All changes from this call are committed together.
        edit.apply()
    }
}
