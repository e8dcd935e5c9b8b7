/*
 * Builds the app's Compose screens and the pieces they share: a floating bar of four tabs, a
 * banner shown while the network or server is unreachable, the lower block of the home screen, the
 * event history list, the report form and the settings page. Small private helpers (Hint, Title,
 * Panel, Page) give every screen the same look, and stamp turns epoch milliseconds into text for
 * the timestamps. Screens get their data as a DvizhuhaState or through MainViewModel. The report
 * page sends its form through the view model and redraws from its delivery flow. The settings page
 * keeps its switches in shared preferences and re-reads the system permissions whenever a settings
 * screen it opened returns.
 */
package com.GalneVo.dvizhuhadetector

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GalneVo.dvizhuhadetector.data.DvizhuhaState
import com.GalneVo.dvizhuhadetector.ui.MainViewModel
import com.GalneVo.dvizhuhadetector.ui.theme.darkBackground
import com.GalneVo.dvizhuhadetector.ui.theme.darkCardBorder
import com.GalneVo.dvizhuhadetector.ui.theme.darkSurface
import com.GalneVo.dvizhuhadetector.ui.theme.dvizhuhaGreen
import com.GalneVo.dvizhuhadetector.ui.theme.primaryNeon
import com.GalneVo.dvizhuhadetector.ui.theme.textPrimary
import com.GalneVo.dvizhuhadetector.ui.theme.textSecondary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Highlight colour shared by the selected tab, the network banner, finished durations and the main
 * buttons.
 */
private val accent = Color(0xFFFFCB60)

/** Timeline event kinds, as Level.event gives them. */
const val EVENT_INBOUND = "inbound"
const val EVENT_ALERT = "alert"
const val EVENT_CLEAR = "clear"

/** An arrow that points up for an outbound (rising or alert) leg and down otherwise. */
@Composable
fun EventLegGlyph(outbound: Boolean, color: Color) =
    Icon(if (outbound) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward, contentDescription = null, tint = color)

/** The chance as a bold number with a smaller percent sign. */
@Composable
fun DuoText(chance: Int) = Row(verticalAlignment = Alignment.Bottom) {
    Text("$chance", color = primaryNeon, fontSize = 18.sp, fontWeight = FontWeight.Black)
    Text("%", color = textSecondary, fontSize = 13.sp)
}

/**
 * One formatter serves every timestamp. The fixed zone shows the same wall time on any device,
 * whatever its own zone is, which is why callers append "МСК". The two spaces between date and
 * time are part of the pattern.
 */
private val clock =
    DateTimeFormatter.ofPattern("dd.MM.yy  HH:mm:ss").withZone(ZoneId.of("Europe/Moscow"))

/**
 * Formats epoch milliseconds with the shared formatter. Any correction by an offset is left to the
 * caller.
 */
private fun stamp(ms: Long): String = clock.format(Instant.ofEpochMilli(ms))

/**
 * Stateless: selected is the index of the highlighted tab, and select receives the index of the
 * tapped tab, 0 to 3, in label order. The caller owns the selection, so the highlight moves only
 * after it passes a new selected value.
 */
@Composable
fun FloatingTabs(selected: Int, select: (Int) -> Unit) {
    // Icons are matched to labels by position. This list and the label list below must keep the
    // same length and order, or icons[i] throws or shows the wrong picture.
    val icons = listOf(
        Icons.Rounded.Home,
        Icons.Rounded.History,
        Icons.Rounded.Campaign,
        Icons.Rounded.Settings,
    )
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(34.dp),
            color = darkSurface,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, darkCardBorder),
        ) {
            // The width is capped at 480 dp, so on wide screens the bar stays compact and the
            // outer Box centres it.
            Row(
                Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                listOf("Главная", "История", "Сообщить", "Настройки").forEachIndexed { i, label ->
                    val isSelected = i == selected
                    val tint = if (isSelected) accent else textSecondary
                    // Each tab has weight 1, so the four tabs split the row into equal parts. A
                    // selected value outside 0..3 leaves every tab unhighlighted.
                    Surface(
                        onClick = { select(i) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(30.dp),
                        color = if (isSelected) accent.copy(alpha = .13f) else Color.Transparent,
                    ) {
                        Column(
                            Modifier.padding(vertical = 9.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Icon(
                                icons[i],
                                contentDescription = null,
                                tint = tint,
                            )
                            // В одну строку; StepBased уменьшает кегль, только если подпись не помещается.
                            Text(
                                label,
                                color = tint,
                                autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = 11.sp),
                                fontSize = 11.sp,
                                lineHeight = 16.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Баннер сети: появляется после 3 с ожидания сети или сервера и скрывается сразу,
 * как только связь есть.
 */
@Composable
fun NetworkBanner(connected: Boolean?) {
    val context = LocalContext.current
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Starts as true, so before the first poll only the server link decides whether the app is
    // waiting.
    var online by remember { mutableStateOf(true) }

    // Polls connectivity every 500 ms for as long as the banner is in composition. Compose cancels
    // the loop when it leaves. The network counts as online only when it has the validated
    // capability, so a joined network without working internet still counts as offline. Null
    // capabilities also count as offline.
    LaunchedEffect(Unit) {
        while (true) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            online = capabilities != null && capabilities
                .hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            delay(500)
        }
    }

    // A connected value of null (link state not known yet) counts the same as false.
    val waiting = !online || connected != true

    // Показываем только после 3 с ожидания; скрываем без паузы.
    var show by remember { mutableStateOf(false) }
    // Keyed by waiting, so each change cancels the previous run. When waiting turns true, the
    // effect sleeps 3 s and then sets show. If the link comes back inside that window, the run is
    // cancelled before show is set. When waiting turns false, show is cleared at once. Example:
    // the link drops at 0 s and returns at 2 s, and the banner never appears.
    LaunchedEffect(waiting) { if (waiting) delay(3_000); show = waiting }

    // Checking waiting here as well hides the banner in the same frame the link returns, before
    // the effect has cleared show.
    AnimatedVisibility(
        visible = show && waiting,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = accent,
                contentColor = darkBackground,
                shadowElevation = 6.dp,
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = darkBackground,
                        strokeWidth = 2.dp,
                    )
                    // With a validated network, only the server is missing, so the text reads as
                    // connecting. Otherwise it reads as waiting for the network.
                    Text(text = if (online) "Соединение..." else "Ожидание сети...", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Длительность «Идёт …» / «Длилось …»; пока событие идёт, обновляется каждую секунду. */
@Composable
private fun DurationLabel(startMs: Long, endMs: Long?, offset: Long) {
    // produceState restarts whenever startMs, endMs or offset change. The initial value uses the
    // same formula, so the first frame shows the real elapsed time instead of zero.
    val elapsed by produceState(
        initialValue = (endMs ?: (System.currentTimeMillis() + offset)) - startMs,
        startMs, endMs, offset,
    ) {
        // A finished event gets one fixed value and no ticking loop.
        if (endMs != null) {
            value = endMs - startMs
            return@produceState
        }
        while (true) {
            // Время устройства со сдвигом offset.
            value = (System.currentTimeMillis() + offset) - startMs
            delay(1000)
        }
    }
    // A negative elapsed time, where the start is ahead of the clock, is shown as zero. Example:
    // 3,725,000 ms becomes 3725 s and shows as 01:02:05. Hours do not wrap, so 90,000 s shows as
    // 25:00:00.
    val total = elapsed.coerceAtLeast(0L) / 1000
    val label = if (endMs == null) "Идёт  " else "Длилось  "
    Text(
        label + "%02d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60),
        color = if (endMs == null) primaryNeon else accent,
        fontWeight = FontWeight.Bold,
    )
}

/** Нижний блок главной: таймер (только на уровне 100%), время обновления, дисклеймер. */
@Composable
fun HomeDetails(state: DvizhuhaState) {
    Spacer(Modifier.height(18.dp))
    // A lastUpdated of zero or less means no level has been received yet.
    if (state.lastUpdated > 0) {
        // Таймер показываем только на уровне 100%.
        if (state.chancePercent == 100) DurationLabel(state.lastUpdated, null, state.offset)
        Hint("Изменено  ${stamp(state.lastUpdated)} МСК")
        // Only an explicit false adds this hint. A null link state adds nothing.
        if (state.connected == false) Hint("Показан сохранённый уровень")
    } else {
        Hint("Пока нет данных о городе")
    }
    Spacer(Modifier.height(14.dp))
    // The disclaimer appears in both branches.
    Hint("Неофициальные данные. Следите за сообщениями МЧС России.")
}

@Composable private fun Hint(value: String) = Text(value, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
@Composable private fun Title(value: String) = Text(value, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)

/**
 * A full-width rounded card whose children are spaced 10 dp apart. The body runs in ColumnScope,
 * so children can use column modifiers.
 */
@Composable private fun Panel(body: @Composable ColumnScope.() -> Unit) = Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(22.dp),
    color = darkSurface,
    contentColor = textPrimary,
) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = body) }

@Composable
fun Timeline(state: DvizhuhaState) {
    // Lazy, so only visible entries are composed. The title and hint are ordinary items and scroll
    // away with the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Title("История") }
        item { Hint("Последние 100 событий. Начало события угадать невозможно.") }
        // The placeholder is one extra item. itemsIndexed below then adds nothing for the empty
        // list.
        if (state.history.isEmpty()) item { Hint("История появится после следующего изменения.") }
        val history = state.history
        itemsIndexed(history) { i, entry ->
            // Длительность считаем от фактического времени события до следующей записи:
            // список идёт от новых к старым, поэтому следующее событие во времени — с меньшим индексом.
            val nextStart = history.getOrNull(i - 1)?.startedAt
            // Example: in a newest-first list [C started at 300,000, B started at 120,000], B ends
            // where C starts and lasts 180,000 ms, shown as 00:03:00. The newest entry has no
            // lower index. It ends at its own updatedAt unless it is still the current level,
            // meaning its startedAt equals lastUpdated.
            val end = when {
                nextStart != null -> nextStart
                entry.startedAt == state.lastUpdated -> null // последнее и ещё идёт — таймер вживую
                else -> entry.updatedAt
            }
            val duration = (end ?: System.currentTimeMillis() + state.offset) - entry.startedAt

            // Inbound and alert events both get the accent colour on the time line and pass true
            // to EventLegGlyph's outbound parameter.
            val inbound = entry.event in setOf(EVENT_INBOUND, EVENT_ALERT)
            Panel {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EventLegGlyph(outbound = inbound, color = accent)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        entry.label,
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    DuoText(entry.chance)
                }
                Text("Изменено  ${stamp(entry.updatedAt)} МСК", color = if (inbound) accent else textSecondary, fontSize = 13.sp)
                // Alert entries get no duration line; the current one counts up to the server's now.
                if (entry.event != EVENT_ALERT) {
                    // Uses the same arithmetic as DurationLabel: negative values clamp to zero and
                    // hours do not wrap.
                    val sec = (duration.coerceAtLeast(0L)) / 1000
                    val durationLabel = if (end == null) "Идёт  " else "Длилось  "
                    Text(
                        durationLabel + "%02d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60),
                        color = if (end == null) primaryNeon else accent,
                        fontSize = 13.sp,
                    )
                }
                // The log line is drawn only when the entry has text.
                if (entry.log.isNotEmpty()) Text(entry.log, color = textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * The padding comes after verticalScroll, so it scrolls together with the content. The title is
 * always the first child.
 */
@Composable
private fun Page(title: String, body: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    content = { Title(title); body() },
)

/** Форма сообщения о замеченном событии. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportPage(vm: MainViewModel) {
    // Collected from the view model's delivery flow, so the form redraws on every status change.
    // While a report is sending, every input is disabled.
    val status by vm.delivery.collectAsState()
    val sending = status == MainViewModel.Delivery.Sending

    // Остаётся, когда пользователь уходит на другую вкладку и возвращается.
    // Сбрасывается кнопкой после успешной отправки.
    var event by rememberSaveable { mutableStateOf("") }
    var district by rememberSaveable { mutableStateOf("") }

    Page("Сообщить") {
        Hint("Краснодар  •  Укажите только то, что заметили сами.")

        if (status == MainViewModel.Delivery.Sent) {
            // После отправки форма заменяется подтверждением.
            Panel {
                Text("Сообщение отправлено", color = dvizhuhaGreen)
                Hint("Сообщение не меняет уровень автоматически.")
                // Both fields are cleared here because rememberSaveable would otherwise bring back
                // the previous choice when the form reappears.
                TextButton(onClick = { event = ""; district = ""; vm.clearReport() }) {
                    Text("Отправить ещё одно")
                }
            }
        } else {
        // Событие
        Panel {
            Text("Что произошло?", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Single choice: tapping another chip replaces event, and every tap calls
                // vm.clearReport(). The chip text itself is the value later passed to vm.report.
                listOf("Взрыв", "Сирена", "Пролёт", "Громкий звук").forEach { item ->
                    FilterChip(
                        selected = event == item,
                        onClick = { event = item; vm.clearReport() },
                        enabled = !sending,
                        label = { Text(item) },
                    )
                }
            }
        }

        // Округ — списком.
        Panel {
            Text("В каком округе?", fontWeight = FontWeight.Bold)
            // The whole row is the touch target, at least 44 dp high. The RadioButton has a null
            // onClick, so only the row handles the tap. district stores the bare name, and "
            // округ" is added only on screen.
            listOf("Прикубанский", "Западный", "Центральный", "Карасунский").forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(enabled = !sending) { district = item; vm.clearReport() },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = district == item,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = accent),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text("$item округ")
                }
            }
        }

        Hint("Администратору уйдут событие и округ без имени и GPS. Лимит — одно сообщение в минуту. Это не вызов экстренных служб.")

        // After a failed delivery the choices stay filled in, so the user can press the button
        // again.
        if (status == MainViewModel.Delivery.Failed) {
            Text("Отправка не подтверждена", color = primaryNeon)
        }

        // Enabled only when nothing is sending and both fields are filled. The two strings are
        // passed as they stand.
        Button(
            onClick = { vm.report(event, district) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !sending && event.isNotBlank() && district.isNotBlank(),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = darkBackground,
            ),
        ) { Text(if (sending) "Отправляем…" else "Отправить", fontWeight = FontWeight.Bold) }
        } // конец else (формы, не успеха)
    }
}

/** Открывает экран настроек; если его нет, — сведения о приложении. */
private fun openSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uri: Uri,
    intent: Intent,
) {
    // If no activity handles the requested screen, launch throws ActivityNotFoundException and the
    // app details screen for uri opens instead. The fallback launch has no guard of its own.
    // Either way, the launcher's result callback runs when the user comes back.
    try {
        launcher.launch(intent)
    } catch (_: ActivityNotFoundException) {
        launcher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
    }
}

private fun notificationSettings(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uri: Uri,
) {
    // Opens the notification settings of this package, falling back to the app details screen
    // through openSettings.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    openSettings(launcher, uri, intent)
}

/** Настройки уведомлений, работы в фоне и статистики. */
@Composable
fun SettingsPage() {
    val context = LocalContext.current
    // A private preferences file. The key "alerts" defaults to true and "analytics" defaults to
    // false.
    val prefs = context.getSharedPreferences("dvizhuha_prefs", Context.MODE_PRIVATE)
    val uri = Uri.parse("package:${context.packageName}")
    val powerManager = context.getSystemService(PowerManager::class.java)
    val notifications = context.getSystemService(NotificationManager::class.java)
    // preference is the user's choice, while permission and unrestricted mirror system state. All
    // three are read once, at first composition.
    var preference by remember { mutableStateOf(prefs.getBoolean("alerts", true)) }
    var permission by remember { mutableStateOf(notifications.areNotificationsEnabled()) }
    var unrestricted by remember { mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName)) }

    // Re-reads both system flags. Its only caller is the launcher's callback, so the flags refresh
    // only when a settings screen opened from this page returns.
    fun readPermission() {
        permission = notifications.areNotificationsEnabled()
        unrestricted = powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { readPermission() }

    Page("Настройки") {
        Panel {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Тревога и отбой", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Shows as on only when the stored choice and the system permission are both true.
                // Example: the choice is true but notifications are blocked, so the switch shows
                // off. Tapping it stores true again and opens the notification settings, and on
                // return readPermission picks up the new state. Turning it off only stores false.
                // apply() writes in the background.
                Switch(
                    checked = preference && permission,
                    onCheckedChange = { checked ->
                        preference = checked
                        prefs.edit().putBoolean("alerts", checked).apply()
                        if (checked && !permission) notificationSettings(context, launcher, uri)
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = darkBackground, checkedTrackColor = accent),
                )
            }
            Hint(if (permission) "Служебное уведомление фоновой работы управляется отдельно." else "Android блокирует уведомления. Разрешите их в системе.")
            TextButton(onClick = { notificationSettings(context, launcher, uri) }) { Text("Открыть уведомления Android") }
        }
        Panel {
            Text("Работа в фоне", fontWeight = FontWeight.Bold)
            Hint(if (unrestricted) "Приложение исключено из оптимизации батареи." else "Android может ограничивать обновления в фоне. Исключение из оптимизации увеличивает расход заряда.")
            // When the app is already excluded, this opens the general battery optimization list.
            // Otherwise it asks the system to exclude this package by uri. Both go through
            // openSettings, so the result refreshes unrestricted.
            TextButton(onClick = {
                openSettings(
                    launcher, uri,
                    if (unrestricted) Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri),
                )
            }) { Text(if (unrestricted) "Параметры батареи" else "Снять ограничения", color = accent) }
        }
        // Remembered inside the Page body and read from preferences only at first composition.
        // Each toggle writes the new value straight back under "analytics".
        var analytics by remember { mutableStateOf(prefs.getBoolean("analytics", false)) }
        Panel {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Статистика использования", modifier = Modifier.weight(1f))
                Switch(
                    checked = analytics,
                    onCheckedChange = { checked -> analytics = checked; prefs.edit().putBoolean("analytics", checked).apply() },
                )
            }
            Hint("Пока приложение открыто, сервер получает случайный код установки и версию приложения. Передача профиля настраивается отдельно.")
        }
    }
}
