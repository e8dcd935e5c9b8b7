/*
 * A rounded, fixed-height header bar shows a city name in large bold white text and calls
 * onCityClick when tapped anywhere on it. While isDvizhuhaActive is true, a badge fades in to the
 * left of the name and fades out when the flag turns false.
 */
package com.GalneVo.dvizhuhadetector.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GalneVo.dvizhuhadetector.ui.theme.darkSurface

/**
 * All parameters have defaults, so a bare HeaderCityArc() call renders the default city with no
 * badge and no tap action.
 */
@Composable
fun HeaderCityArc(
    modifier: Modifier = Modifier,
    cityName: String = "Краснодар",
    isDvizhuhaActive: Boolean = false,
    onCityClick: () -> Unit = {}
) {
    // Clipping comes before clickable so the press ripple stays inside the 28dp corners, and
    // Surface repeats that radius to draw its background.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(68.dp)
            .clip(RoundedCornerShape(28.dp))
            .clickable(onClick = onCityClick),
        color = darkSurface,
        shape = RoundedCornerShape(28.dp)
    ) {
        // Centered arrangement keeps badge and name together as one group, so the name recenters
        // when the badge hides.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Движуха indicator - shown only when active
            AnimatedVisibility(
                visible = isDvizhuhaActive,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                DvizhuhaArcBadge()
            }
            
            Text(
                text = cityName,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        }
    }
}
