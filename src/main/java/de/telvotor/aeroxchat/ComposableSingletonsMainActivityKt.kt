/*
 * Holds fixed composable lambdas with German labels for an update prompt (title, confirm and
 * dismiss buttons), a close-app button, and a security warning about root access or an active
 * debugger. Because each one is a val of an object, every read returns the same lambda instance.
 */
package de.telvotor.aeroxchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appTextMuted

internal object ComposableSingletonsMainActivityKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the three button
     * lambdas can be passed straight in as button content.
     */
    val updateConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Jetzt aktualisieren",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    val updateDismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Später",
            color = appTextMuted,
        )
    }

    val closeAppButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "App schließen",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    val updateDialogTitle: @Composable () -> Unit = {
        Text(
            "Neues Update verfügbar!",
            color = appGreenAccent,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This title uses a fixed literal color, unlike the other titles, which use theme colors.
     */
    val securityWarningTitle: @Composable () -> Unit = {
        Text(
            "Sicherheitswarnung",
            color = Color(0xFFFF5252),
            fontWeight = FontWeight.Bold,
        )
    }

    val securityWarningText: @Composable () -> Unit = {
        Text(
            "Auf diesem Gerät wurde ein Root-Zugriff oder ein aktiver Debugger festgestellt. Aus Sicherheitsgründen zum Schutz Ihrer verschlüsselten Nachrichten kann AeroxChat hier nicht ausgeführt werden.",
            color = appTextMuted,
        )
    }
}
