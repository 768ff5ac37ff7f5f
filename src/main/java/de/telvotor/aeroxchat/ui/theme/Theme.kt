/*
 * Holds the app's fixed colour values and builds one dark Material 3 colour scheme from them.
 * TrivorTheme applies that scheme to whatever content it wraps, so composables inside it read
 * these colours through MaterialTheme.colorScheme.
 */
package de.telvotor.aeroxchat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App colours: dark surfaces with a green accent.
val appGreen = Color(0xFF2E7D32)
val appGreenAccent = Color(0xFF5FD068)
val appSurface = Color(0xFF1E2226)
val appSurfaceVariant = Color(0xFF272D33)
val appBorder = Color(0xFF2E343A)
val appTextPrimary = Color(0xFFECEFF1)
val appTextMuted = Color(0xFF98A2AB)

/**
 * Only the background and error colours are defined here alone. Every other role reuses the public
 * constants above, so changing a constant changes both its direct uses and this scheme.
 */
private val TrivorColorScheme = darkColorScheme(
    primary = appGreen,
    onPrimary = Color.White,
    secondary = appGreenAccent,
    onSecondary = Color.Black,
    background = Color(0xFF121518),
    onBackground = appTextPrimary,
    surface = appSurface,
    onSurface = appTextPrimary,
    surfaceVariant = appSurfaceVariant,
    onSurfaceVariant = appTextMuted,
    outline = appBorder,
    error = Color(0xFFFF5252),
    onError = Color.White
)

@Composable
fun TrivorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TrivorColorScheme, content = content)
}
