/*
 * First-run registration: a name and a birth date (dd.MM.yyyy) are asked for, and the button,
 * enabled once both are valid, hands a registered UserProfile with the computed age to onRegister.
 */
package com.GalneVo.dvizhuhadetector.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GalneVo.dvizhuhadetector.data.UserProfile
import com.GalneVo.dvizhuhadetector.ui.theme.darkBackground
import com.GalneVo.dvizhuhadetector.ui.theme.dvizhuhaRed
import com.GalneVo.dvizhuhadetector.ui.theme.textPrimary
import com.GalneVo.dvizhuhadetector.ui.theme.textSecondary
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

/**
 * Parsing is strict on width: "dd" and "MM" take exactly two digits, so "1.2.1990" fails. The
 * default SMART resolver clamps an over-long day to the month's end, so "31.02.1990" parses as
 * 28.02.1990.
 */
private val birthFormat = DateTimeFormatter.ofPattern("dd.MM.uuuu")

@Composable
fun OnboardingScreen(onRegister: (UserProfile) -> Unit) {
    // Both fields hold the raw typed text and survive recreation through rememberSaveable. Nothing
    // is validated until the next line runs on each recomposition.
    var name by rememberSaveable { mutableStateOf("") }
    var birth by rememberSaveable { mutableStateOf("") }
    // Null when the trimmed text doesn't parse (runCatching swallows the DateTimeParseException)
    // or when it lies after today. Today itself passes, since isAfter is false for an equal date.
    val born = runCatching { LocalDate.parse(birth.trim(), birthFormat) }.getOrNull()?.takeIf { !it.isAfter(LocalDate.now()) }
    Column(
        Modifier.fillMaxSize().background(darkBackground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Детектор движухи", color = textPrimary, fontSize = 28.sp)
        Text("Представьтесь, чтобы начать", color = textSecondary)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
        OutlinedTextField(birth, { birth = it }, Modifier.fillMaxWidth(), label = { Text("Дата рождения (дд.мм.гггг)") }, singleLine = true)
        // The error shows only once something has been typed. An empty field gives no message but
        // still keeps the button disabled.
        if (birth.isNotBlank() && born == null) Text("Неверная дата", color = dvizhuhaRed)
        // Because enabled needs born != null, the click never reaches Period.between with a null
        // date. The age is whole years: one day short of a 30th birthday gives 29. The stored
        // birth is the trimmed text as typed, not re-formatted.
        Button(
            onClick = { onRegister(UserProfile(name.trim(), birth.trim(), Period.between(born, LocalDate.now()).years, true)) },
            enabled = name.isNotBlank() && born != null,
        ) { Text("Продолжить") }
    }
}

/** Red pill shown beside the city name while the chance is 100. */
@Composable
fun DvizhuhaArcBadge() = Text(
    "ДВИЖУХА",
    Modifier.padding(end = 12.dp).background(dvizhuhaRed, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
    color = textPrimary,
    fontSize = 12.sp,
)
