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
     * These values capture no state, so one instance can be reused on every recomposition. Theme
     * colours are read each time a lambda runs, so they follow theme changes.
     */
    internal val `lambda$405691624`: @Composable () -> Unit = {
        Text(text = "Dein Profil", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1282930869`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Info, contentDescription = "Über AeroxChat & Sicherheit", tint = appGreenAccent)
    }

    internal val `lambda$-1339901410`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "Einstellungen", tint = MaterialTheme.colorScheme.onBackground)
    }

    internal val `lambda$-1217214397`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = "Namen bearbeiten", modifier = Modifier.size(18.dp), tint = appGreenAccent)
    }

    /**
     * RowScope receivers let this be passed straight into Row-based content slots such as button
     * bodies.
     */
    internal val `lambda$-1616788468`: @Composable RowScope.() -> Unit = {
        Text(text = "ID kopieren", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * Text uses onPrimary, so this content is readable only on a primary-coloured background.
     */
    internal val `lambda$-779246013`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.QrCode, contentDescription = "QR-Code", modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "QR-Code", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1494995788`: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Text and icon share the accent tint and sit centred in one Row, so they read as a
            // single link. The 13dp icon roughly matches the 12.5sp text.
            Text(text = "by studio.example", color = appGreenAccent, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.width(4.dp))
            // The auto-mirrored icon flips in right-to-left layouts, so the arrow keeps pointing
            // outward.
            Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Website", modifier = Modifier.size(13.dp), tint = appGreenAccent)
        }
    }

    // Settings UI
    internal val `lambda$-882274631`: @Composable () -> Unit = {
        Text(text = "Sicherheit & Einstellungen", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-534241613`: @Composable RowScope.() -> Unit = {
        Text(text = "Anmeldeschlüssel anzeigen", color = appGreenAccent, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1816809632`: @Composable RowScope.() -> Unit = {
        Text(text = "Kopieren", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
    }

    internal val `lambda$1174425303`: @Composable RowScope.() -> Unit = {
        Text(text = "Verstecken", color = appTextMuted, fontSize = 12.sp)
    }

    internal val `lambda$1926765226`: @Composable RowScope.() -> Unit = {
        Text(text = "Schlüssel anzeigen", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * This has the same label and style as the earlier "Kopieren" value but is a separate
     * instance. Editing one does not change the other.
     */
    internal val `lambda$2034512919`: @Composable RowScope.() -> Unit = {
        Text(text = "Kopieren", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
    }

    /**
     * This is a separate instance from the earlier "Verstecken" value, so the two key rows can be
     * styled independently.
     */
    internal val `lambda$-1016802866`: @Composable RowScope.() -> Unit = {
        Text(text = "Verstecken", color = appTextMuted, fontSize = 12.sp)
    }

    internal val `lambda$718754375`: @Composable RowScope.() -> Unit = {
        Text(text = "Abmelden", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The error colour marks this as the destructive entry among the settings actions.
     */
    internal val `lambda$1816072264`: @Composable RowScope.() -> Unit = {
        Text(text = "Profil endgültig löschen", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1713611685`: @Composable RowScope.() -> Unit = {
        Text(text = "Fertig", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    // Public QR Dialog
    internal val `lambda$1864685090`: @Composable () -> Unit = {
        Text(text = "Dein Öffentlicher QR-Code", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1135435790`: @Composable RowScope.() -> Unit = {
        Text(text = "Schließen", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    // Delete confirmation
    internal val `lambda$2100363265`: @Composable () -> Unit = {
        Text(text = "Profil endgültig löschen?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    /**
     * This warns that local keys are deleted too, so the confirm step below is the only guard
     * shown before removal.
     */
    internal val `lambda$2022372994`: @Composable () -> Unit = {
        Text(text = "Möchtest du dein Profil und alle lokalen Schlüssel wirklich unwiderruflich löschen? Diese Aktion kann nicht rückgängig gemacht werden.", color = appTextMuted, fontSize = 14.sp)
    }

    /**
     * onError text is meant to sit on an error-coloured confirm button.
     */
    internal val `lambda$1371113965`: @Composable RowScope.() -> Unit = {
        Text(text = "Endgültig löschen", color = MaterialTheme.colorScheme.onError, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$10388220`: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    // Edit name
    internal val `lambda$-1958925856`: @Composable () -> Unit = {
        Text(text = "Namen bearbeiten", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-331108623`: @Composable () -> Unit = {
        Text(text = "Name / Alias", color = appTextMuted)
    }

    internal val `lambda$1606792140`: @Composable RowScope.() -> Unit = {
        Text(text = "Speichern", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$246066395`: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    // Change PIN
    internal val `lambda$-95430448`: @Composable () -> Unit = {
        Text(text = "Neue PIN (4-6 Ziffern)", color = appTextMuted)
    }

    internal val `lambda$942918763`: @Composable () -> Unit = {
        Text(text = "PIN bestätigen", color = appTextMuted)
    }

    internal val `lambda$1842470315`: @Composable RowScope.() -> Unit = {
        Text(text = "Speichern", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$481744570`: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }

    internal val `lambda$-1487569506`: @Composable () -> Unit = {
        Text(text = "Website öffnen?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    /**
     * The text names the target site; the link row above shows the same name.
     */
    internal val `lambda$-1565559777`: @Composable () -> Unit = {
        Text(text = "Möchtest du die offizielle Website von studio.example im Browser öffnen?", color = appTextMuted, fontSize = 14.sp)
    }

    internal val `lambda$2078148490`: @Composable RowScope.() -> Unit = {
        Text(text = "Öffnen", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$717422745`: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = appTextMuted)
    }
}
