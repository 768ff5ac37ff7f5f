/*
 * Fixed pieces of composable UI content for a chat screen: icons, placeholders, button labels and
 * dialog titles and texts for the top bar, reply bar, voice recording, attachment and camera
 * controls, note, message-action and edit dialogs, and a media viewer. Each value is a stateless
 * lambda stored in a Kotlin object, so it is built once and the same instance can be handed to any
 * composable slot. German strings serve both as visible text and as icon content descriptions for
 * accessibility services.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appTextMuted

/**
 * Properties of an object are initialized once, on first access, so no lambda here is recreated
 * during recomposition.
 */
internal object ComposableSingletonsChatScreenKt {
    /**
     * The tint is read from MaterialTheme at composition time, so it follows the active color
     * scheme. The other icons use imported app colors or white instead.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * With no size modifier, Icon falls back to its Material 3 default of 24 dp, larger than the
     * 20 dp back icon.
     */
    val cancelReplyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Abbrechen",
            tint = appTextMuted
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. This version has no
     * size modifier and renders at 24 dp, while sendButtonContent uses 20 dp.
     */
    val sendRecordingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Senden",
            tint = Color.White
        )
    }

    /**
     * At 16 dp, this is the smallest icon in the object.
     */
    val cancelRecordingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Schließen",
            modifier = Modifier.size(16.dp),
            tint = appTextMuted
        )
    }

    /**
     * The attachment and camera icons share 22 dp and the accent tint, so changing one without the
     * other makes the pair look different.
     */
    val attachIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Medien & Datei anhängen",
            modifier = Modifier.size(22.dp),
            tint = appGreenAccent
        )
    }

    val cameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CameraAlt,
            contentDescription = "Kamera Foto/Video",
            modifier = Modifier.size(22.dp),
            tint = appGreenAccent
        )
    }

    /**
     * Plain muted text, meant for a text field's placeholder slot.
     */
    val messagePlaceholder: @Composable () -> Unit = {
        Text("Sichere Nachricht...", color = appTextMuted)
    }

    /**
     * At 24 dp, the microphone icon is slightly larger than the 22 dp attachment and camera icons.
     */
    val recordVoiceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Sprachnachricht aufnehmen",
            modifier = Modifier.size(24.dp),
            tint = appGreenAccent
        )
    }

    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Senden",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * The emoji is part of the string itself, not a separate icon.
     */
    val takePhotoButtonText: @Composable RowScope.() -> Unit = { Text("📷 Foto aufnehmen", fontWeight = FontWeight.Bold) }

    val recordVideoButtonText: @Composable RowScope.() -> Unit = { Text("🎥 Video aufnehmen", fontWeight = FontWeight.Bold) }

    val cameraDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Kamera",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
    }

    val cameraDialogText: @Composable () -> Unit = {
        Text(
            "Möchtest du ein Foto oder ein Video aufnehmen und sicher senden?",
            color = appTextMuted
        )
    }

    /**
     * This lambda matches saveEditButtonText but is a separate instance, so editing one label
     * leaves the other unchanged.
     */
    val saveNoteButtonText: @Composable RowScope.() -> Unit = {
        Text("Speichern", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val closeNoteButtonText: @Composable RowScope.() -> Unit = { Text("Schließen", color = appTextMuted) }

    val notePlaceholder: @Composable () -> Unit = { Text("Notiz hinzufügen...", color = appTextMuted) }

    /**
     * An empty lambda that emits nothing. It can fill a required slot that should stay visually
     * empty.
     */
    val noConfirmButton: @Composable () -> Unit = {}

    val cancelMessageDialogButtonText: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = appTextMuted) }

    val messageDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Nachricht",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The icon has no tint, so Icon uses LocalContentColor, which inside a button is the button's
     * content color. The 8 dp spacer separates the icon from the label within the row.
     */
    val replyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Reply,
            contentDescription = "Antworten",
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Antworten", fontWeight = FontWeight.Bold)
    }

    val editMessageButtonText: @Composable RowScope.() -> Unit = { Text("✏️ Nachricht bearbeiten", fontWeight = FontWeight.Bold) }

    /**
     * The error color comes from the theme, which sets this destructive action apart from the
     * muted "delete for me" label.
     */
    val deleteForAllButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "🗑️ Für alle löschen",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    val deleteForMeButtonText: @Composable RowScope.() -> Unit = {
        Text("🗑️ Nur für mich löschen", color = appTextMuted, fontWeight = FontWeight.Bold)
    }

    val saveEditButtonText: @Composable RowScope.() -> Unit = {
        Text("Speichern", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val cancelEditButtonText: @Composable RowScope.() -> Unit = { Text("Abbrechen", color = appTextMuted) }

    val editDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Nachricht bearbeiten",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * A hard-coded white tint that does not depend on the theme.
     */
    val closeViewerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Schließen",
            tint = Color.White
        )
    }
}
