/*
 * Holds fixed composable lambdas for the profile screen and its dialogs. Each draws a German text,
 * an icon or a small row with fixed styling. Each is created once as a field of a singleton
 * object, so callers pass the same instance to slot parameters on every recomposition. They come
 * in two shapes: plain () -> Unit lambdas for title, label and icon slots, and RowScope receivers
 * for button content. None takes parameters or keeps state, so every string is fixed, and colors
 * come from MaterialTheme at composition time or from the app constants appGreenAccent and
 * appTextMuted.
 */
package de.telvotor.aeroxchat.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appTextMuted

// Shared static composable contents used by the profile screen
object ComposableSingletonsProfileScreenKt {

    /**
     * No color is given here, so Text falls back to the style or the ambient content color of
     * whatever slot hosts it.
     */
    internal val profileTitle: @Composable () -> Unit = {
        Text(text = "Dein Profil", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The contentDescription is what accessibility services announce, since the icon has no
     * visible label.
     */
    internal val securityInfoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Info, contentDescription = "Über AeroxChat & Sicherheit", tint = appGreenAccent)
    }

    /**
     * The tint is read from MaterialTheme on each composition, so it follows light or dark theme
     * changes without extra code.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "Einstellungen", tint = MaterialTheme.colorScheme.onBackground)
    }

    /**
     * At 18 dp this is smaller than the 24 dp default of a Material icon, which keeps it close to
     * the size of the name text beside it.
     */
    internal val editNameIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = "Namen bearbeiten", modifier = Modifier.size(18.dp), tint = appGreenAccent)
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as Material 3 button content; the
     * body itself never uses the receiver.
     */
    internal val copyIdButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "ID kopieren", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The enclosing button's row lays these out left to right: an 18 dp icon, a 6 dp gap, then
     * bold onPrimary text. That color is meant to sit on a primary-colored container.
     */
    internal val qrCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.QrCode, contentDescription = "QR-Code", modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "QR-Code", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * Row centers its children both ways, so the 13 dp icon lines up with the 12.5 sp text. The
     * AutoMirrored icon flips in right-to-left layouts.
     */
    internal val websiteLink: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "by studio.example", color = appGreenAccent, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.width(4.dp))
            Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Website", modifier = Modifier.size(13.dp), tint = appGreenAccent)
        }
    }

    // Settings UI
    internal val settingsDialogTitle: @Composable () -> Unit = {
        Text(text = "Sicherheit & Einstellungen", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    /**
     * The accent color and bold weight set this apart from the plainer onSurface button labels
     * around it.
     */
    internal val showLoginCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Anmeldeschlüssel anzeigen", color = appGreenAccent, fontWeight = FontWeight.Bold)
    }

    /**
     * This has the same text and style as copyPublicKeyButtonText, but it is a separate instance,
     * so editing one leaves the other unchanged.
     */
    internal val copyLoginCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Kopieren", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
    }

    /**
     * This matches hidePublicKeyButtonText in text and style; the muted color marks it as
     * secondary to the copy action.
     */
    internal val hideLoginCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Verstecken", color = appTextMuted, fontSize = 12.sp)
    }

    internal val showPublicKeyButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Schlüssel anzeigen", color = MaterialTheme.colorScheme.onSurface)
    }

    internal val copyPublicKeyButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Kopieren", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
    }

    internal val hidePublicKeyButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Verstecken", color = appTextMuted, fontSize = 12.sp)
    }

    internal val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Abmelden", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The theme's error color marks this as the destructive choice among the settings buttons.
     */
    internal val deleteProfileButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Profil endgültig löschen", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The onPrimary color gives proper contrast only when the hosting button uses the primary
     * container color.
     */
    internal val settingsDoneButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Fertig", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    // Public QR Dialog
    internal val qrDialogTitle: @Composable () -> Unit = {
        Text(text = "Dein Öffentlicher QR-Code", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val closeQrButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Schließen", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    // Delete confirmation
    internal val deleteConfirmTitle: @Composable () -> Unit = {
        Text(text = "Profil endgültig löschen?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    /**
     * This is the body text of the delete confirmation, shown muted at 14 sp under the bold title.
     */
    internal val deleteConfirmText: @Composable () -> Unit = {
        Text(text = "Möchtest du dein Profil und alle lokalen Schlüssel wirklich unwiderruflich löschen? Diese Aktion kann nicht rückgängig gemacht werden.", color = appTextMuted, fontSize = 14.sp)
    }

    /**
     * The onError color assumes an error-colored container, which matches this label's destructive
     * confirm action.
     */
    internal val confirmDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Endgültig löschen", color = MaterialTheme.colorScheme.onError, fontWeight = FontWeight.Bold)
    }

    internal val cancelDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    // Edit name
    internal val editNameDialogTitle: @Composable () -> Unit = {
        Text(text = "Namen bearbeiten", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val nameFieldLabel: @Composable () -> Unit = {
        Text(text = "Name / Alias", color = appTextMuted)
    }

    internal val saveNameButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Speichern", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val cancelEditNameButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    // Change PIN
    internal val newPinFieldLabel: @Composable () -> Unit = {
        Text(text = "Neue PIN (4-6 Ziffern)", color = appTextMuted)
    }

    internal val confirmPinFieldLabel: @Composable () -> Unit = {
        Text(text = "PIN bestätigen", color = appTextMuted)
    }

    internal val savePinButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Speichern", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val cancelPinButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    /**
     * This title and the three fields after it form a confirmation before the browser is opened,
     * so the link row alone does not leave the app.
     */
    internal val websiteDialogTitle: @Composable () -> Unit = {
        Text(text = "Website öffnen?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val websiteDialogText: @Composable () -> Unit = {
        Text(text = "Möchtest du die offizielle Website von studio.example im Browser öffnen?", color = appTextMuted, fontSize = 14.sp)
    }

    internal val openWebsiteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Öffnen", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * This is identical to the other cancel labels, but it is kept as its own instance like them.
     */
    internal val cancelWebsiteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }
}
