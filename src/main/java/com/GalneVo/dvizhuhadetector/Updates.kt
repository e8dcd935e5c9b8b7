/*
 * Polls an update endpoint every minute, parses its JSON into a Release, and shows a dialog when
 * the offered version code is higher than the installed one. Required releases are cached in
 * shared preferences, so their dialog can appear before the first check succeeds. Confirming
 * downloads the APK by its hash, checks its size and SHA-256, and passes it to the system
 * installer through a FileProvider URI. A separate composable shows the time elapsed since a fixed
 * moment in years, months, days and hours, with Russian plural forms.
 */
package com.GalneVo.dvizhuhadetector

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.GalneVo.dvizhuhadetector.ui.theme.darkSurface
import com.GalneVo.dvizhuhadetector.ui.theme.textSecondary
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reply counts as unsuccessful and both the check and the
 * download fail.
 */
private val http = OkHttpClient.Builder().followRedirects(false).build()
// The update server's base URL; the system property "dvizhuha.updates" points it elsewhere.
private val api get() = System.getProperty("dvizhuha.updates") ?: "https://updates.example/api/"

@Composable
fun UpdateCheck(ctx: MainActivity) {
    val prefs = remember { ctx.getSharedPreferences("updates", Context.MODE_PRIVATE) }
    val current = remember { @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode }
    // Starts from the cached required release. The cached value is "{}" when none is stored, and
    // parse turns that into null.
    val release = remember { mutableStateOf(parse(prefs.getString("required", "{}")!!)) }
    // Holds the version code the user postponed, with 0 meaning none; it lives only as long as
    // this composable stays in composition.
    val skipped = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Each pass fetches, parses and caches the release, then waits a minute. Network errors, HTTP
    // errors and bad JSON are swallowed, so the last known release stays in place. Cancellation is
    // rethrown so the loop ends when the composable leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val raw = withContext(Dispatchers.IO) {
                    http.newCall(Request.Builder().url("${api}update").build()).execute().use {
                        if (!it.isSuccessful) error("Check failed.")
                        it.body!!.string()
                    }
                }
                val found = parse(raw)
                release.value = found
                // Optional releases and empty replies are stored as "{}", so only a required
                // release is restored after a restart.
                prefs.edit().putString("required", if (found?.required == true) raw else "{}").apply()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            delay(60_000L)
        }
    }
    val target = release.value ?: return
    // Example: installed 41, offered 42 optional. After "Позже" sets skipped to 42, the dialog
    // stays hidden until the server offers 43 or marks 42 as required.
    if (target.code <= current || (!target.required && skipped.intValue == target.code)) return
    // Tapping outside the dialog postpones only optional releases, and only while no download is
    // running.
    val dismiss = remember(target) { {
        if (!target.required && !loading.value) skipped.intValue = target.code
    } }
    val install = remember<() -> Unit>(scope, ctx, target) { {
        loading.value = true
        failed.value = ""
        scope.launch {
            try {
                // Without permission to install unknown apps, this opens the settings screen and
                // stops. The user must tap "Обновить" again after granting it.
                if (!ctx.packageManager.canRequestPackageInstalls()) {
                    failed.value = "Разрешите установку и нажмите «Обновить» ещё раз."
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")))
                    return@launch
                }
                // Any failure here, including a digest mismatch, shows the generic message. The
                // finally block clears loading on every path, including the early return above.
                val apk = withContext(Dispatchers.IO) { download(ctx, target) }
                // The read grant lets the installer open the content URI of the verified file.
                ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                failed.value = "Не удалось открыть обновление. Повторите попытку."
            } finally {
                loading.value = false
            }
        }
    } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { Button(install, enabled = !loading.value, content = { Text(if (loading.value) "Загрузка…" else "Обновить") }) },
        dismissButton = { if (!target.required) TextButton({ skipped.intValue = target.code }, enabled = !loading.value, content = { Text("Позже") }) },
        title = { Text(if (target.required) "Обязательное обновление" else "Доступно обновление") },
        text = {
            Column {
                Text("Детектор движухи · версия ${target.name}")
                if (loading.value) LinearProgressIndicator()
                if (failed.value.isNotBlank()) Text(failed.value)
            }
        }
    )
}

/**
 * Returns null when "code" is absent. A missing name or digest, or a digest that is not 64
 * lowercase hex characters, throws instead. "required" counts as true only when it equals 1.
 */
private fun parse(raw: String): Release? {
    val json = JSONObject(raw)
    if (!json.has("code")) return null
    val release = Release(json.getInt("code"), json.getString("name"), json.getString("digest"), json.getInt("required") == 1)
    require(release.hash.matches(Regex("[0-9a-f]{64}")))
    return release
}

/**
 * Streams the body into a uniquely named temp file while hashing it. The file is renamed to
 * update.apk only if the length is between 1 byte and 100 MiB and the digest matches. An unknown
 * length (-1) is rejected. On any failure, the temp file is deleted and the error is rethrown.
 */
private fun download(ctx: MainActivity, release: Release): File {
    val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
    val target = File(dir, "update.apk")
    val part = File.createTempFile("update", ".part", dir)
    try {
        http.newCall(Request.Builder().url("${api}apk/${release.hash}").build()).execute().use { response ->
            if (!response.isSuccessful) error("Check failed.")
            val body = response.body!!
            if (body.contentLength() !in 1..(100L * 1024 * 1024)) error("Check failed.")
            val digest = MessageDigest.getInstance("SHA-256")
            part.outputStream().use { out -> DigestInputStream(body.byteStream(), digest).use { it.copyTo(out) } }
            // Lowercase hex, two characters per byte, gives the same 64-character form that parse
            // requires.
            if (digest.digest().joinToString("") { "%02x".format(it) } != release.hash) error("Check failed.")
            if (!part.renameTo(target)) error("Check failed.")
        }
    } catch (e: Throwable) {
        part.delete()
        throw e
    }
    part.delete()
    return target
}

/**
 * Recomputes the elapsed time every 30 seconds in the Moscow zone.
 */
@Composable
fun WarTime() {
    val tz = ZoneId.of("Europe/Moscow")
    val start = ZonedDateTime.of(2022, 2, 24, 0, 0, 0, 0, tz)
    val now = produceState(initialValue = ZonedDateTime.now(tz)) {
        while (true) {
            value = ZonedDateTime.now(tz)
            delay(30_000)
        }
    }.value
    // Counts whole months first, then the hours left after that month boundary. For example, 14
    // months and 50 hours gives "1 год, 2 месяца, 2 дня и 2 часа".
    val months = ChronoUnit.MONTHS.between(start, now)
    val hours = ChronoUnit.HOURS.between(start.plusMonths(months), now)
    // The 11–14 check must come before the last-digit checks: 21 gives the one form, 12 gives
    // many, 23 gives few, and 0 gives many.
    fun word(n: Long, one: String, few: String, many: String) = "$n " + when {
        n % 100 in 11..14 -> many
        n % 10 == 1L -> one
        n % 10 in 2..4 -> few
        else -> many
    }
    Spacer(Modifier.height(16.dp))
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, darkSurface) {
        Text(
            "Война идёт: " +
                "${word(months / 12, "год", "года", "лет")}, " +
                "${word(months % 12, "месяц", "месяца", "месяцев")}, " +
                "${word(hours / 24, "день", "дня", "дней")} и " +
                word(hours % 24, "час", "часа", "часов"),
            Modifier.padding(16.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
