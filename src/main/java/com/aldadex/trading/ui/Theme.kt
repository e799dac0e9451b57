/*
 * Declares the app's fixed colors and wraps content in a Material 3 dark color scheme built from
 * them. In that scheme Gold is primary, Background and Panel are the base surfaces, Muted is the
 * secondary text color and Down is the error color.
 */
package com.aldadex.trading.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFE5B85D)
val Muted = Color(0xFF9AA5B5)
val Background = Color(0xFF0D1118)
val Panel = Color(0xFF161C26)
val Up = Color(0xFF55C69B)
val Down = Color(0xFFE56D6D)

@Composable
fun AldaDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Background,
            background = Background,
            surface = Panel,
            onSurfaceVariant = Muted,
            error = Down,
        ),
        content = content,
    )
}
