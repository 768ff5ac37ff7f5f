/*
 * Provides the fixed German labels, icons and placeholders that the contacts screen passes into
 * composable slot parameters, each held as a top-level lambda value. Because a top-level val is
 * created once, every use shares the same lambda instance. Lambdas with a RowScope receiver can
 * only be passed where the slot supplies a row, such as button content. The other lambdas fit
 * plain slots like titles, icons and placeholders.
 */
package de.telvotor.aeroxchat.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.telvotor.aeroxchat.ui.theme.appTextMuted

/**
 * The content description is the text that screen readers announce for this icon.
 */
internal val addIconContent: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "Kontakt hinzufügen") }

internal val searchPlaceholderText: @Composable () -> Unit = { Text("Kontakt oder Aerox ID suchen...", color = appTextMuted) }

internal val searchIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Suche", tint = appTextMuted)
}

/**
 * This lambda draws nothing, so it can fill a slot that must be given a value but should stay
 * blank.
 */
internal val emptyContent: @Composable () -> Unit = { }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = appTextMuted) }

/**
 * Uses the theme's error colour so the destructive action stands out from the other buttons.
 */
internal val deleteContactOutlinedText: @Composable RowScope.() -> Unit = {
    Text("🗑️ Kontakt löschen", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
}

/**
 * onError is the theme colour for content drawn on an error-coloured container.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Löschen", color = MaterialTheme.colorScheme.onError, fontWeight = FontWeight.Bold)
}

internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = appTextMuted) }

internal val addContactTitleText: @Composable () -> Unit =
    { Text("Kontakt hinzufügen", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold) }

internal val aeroxIdHintText: @Composable () -> Unit = { Text("Aerox ID (z.B. AER-8A2F-9C31-4B70)", color = appTextMuted) }

/**
 * In the row scope the three children sit side by side: an 18dp icon, an 8dp gap, then the label.
 */
internal val qrScanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = "QR scannen", modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("QR-Code scannen", fontWeight = FontWeight.SemiBold)
}

internal val confirmDeleteTitleText: @Composable () -> Unit =
    { Text("Kontakt löschen?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold) }

internal val addButtonText: @Composable RowScope.() -> Unit =
    { Text("Hinzufügen", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold) }

internal val cancelAddContactText: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = appTextMuted) }

internal val cancelOutlinedSmallText: @Composable RowScope.() -> Unit = { Text("Abbrechen", fontSize = 11.sp) }

internal val rejectOutlinedSmallText: @Composable RowScope.() -> Unit = { Text("Ablehnen", fontSize = 11.sp) }

/**
 * Color.White is fixed and does not follow the theme, unlike the other labels here.
 */
internal val confirmButtonText: @Composable RowScope.() -> Unit =
    { Text("Bestätigen", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
