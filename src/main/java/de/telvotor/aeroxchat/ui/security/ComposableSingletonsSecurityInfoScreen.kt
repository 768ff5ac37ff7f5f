/*
 * Builds the fixed parts of a scrolling German-language screen about security: a top-bar title, a
 * back-arrow icon, a rounded header card, and a body column of thirteen feature cards under three
 * numbered section headers. Each part is a composable lambda stored in a val of one object, so
 * every recomposition gets the same instance and Compose can treat the argument as unchanged. The
 * lambdas nest: bodyContent draws the header surface with headerCardContent, which fills its
 * circle with shieldIcon. The body takes the PaddingValues that a scaffold-style parent passes to
 * its content.
 */
package de.telvotor.aeroxchat.ui.security

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted

// Composable lambdas shared by the security info screen (title, back icon, header card and body).
internal object ComposableSingletonsSecurityInfoScreenKt {
    /**
     * Bold 19sp title text for the top bar, with no colour set, so it takes the colour provided by
     * its container.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            text = "Sicherheit & Architektur",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The content description is what a screen reader announces for the arrow. The tint uses
     * onBackground so the icon contrasts with the screen's background colour.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * Drawn as the content of the 52dp circular Surface in headerCardContent.
     */
    internal val shieldIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box centres this 28dp icon. When the box takes the surface's 52dp size, this
            // leaves 12dp on each side ((52 - 28) / 2).
            Icon(
                imageVector = Icons.Default.Shield,
                contentDescription = "Shield",
                modifier = Modifier.size(28.dp),
                tint = appGreenAccent
            )
        }
    }

    /**
     * A row with 18dp padding on all sides. It holds a shield badge on the left and a title with a
     * subtitle on the right.
     */
    internal val headerCardContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This Surface gives shieldIcon its circular clip and fill. Its fixed 52dp size sets
            // the badge's width in the row.
            Surface(
                modifier = Modifier.size(52.dp),
                shape = CircleShape,
                color = appSurfaceVariant,
                content = shieldIcon
            )
            // A horizontal gap that keeps the text from touching the badge.
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the column the width left after the fixed 52dp badge and 16dp
            // spacer. A long subtitle therefore wraps inside the card instead of overflowing the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "AeroxChat Security",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // A small 2dp gap between the bold title and the subtitle.
                Spacer(modifier = Modifier.height(2.dp))
                // The 16sp line height on 12.5sp text keeps line spacing tight when the subtitle
                // wraps onto a second line.
                Text(text = "Vollständige technische Architektur & Zero-Trust Sicherheitsmodell.", color = appTextMuted, fontSize = 12.5.sp, lineHeight = 16.sp)
            }
        }
    }

    /**
     * The modifier order matters. The parent's insets are applied before verticalScroll, so the
     * scrolling area stays clear of the bars. The 20dp/12dp padding comes after it, so those
     * margins scroll with the content. spacedBy(16.dp) inserts 16dp between every pair of
     * children, spacers included.
     */
    internal val bodyContent: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The header card is full width with 16dp rounded corners. Its border is
            // appGreenAccent at 40% alpha, and headerCardContent supplies what it shows.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFF1B2A1F), border = BorderStroke(1.dp, appGreenAccent.copy(alpha = 0.4f)), content = headerCardContent)
            // First of three numbered groups. It is followed by six cards, then four under the
            // second header and three under the third. Each card call passes an icon and then
            // three strings.
            SectionHeader("1. Auf der Android-App-Ebene (Client)")
            SecurityFeatureCard(Icons.Default.Memory, "🧠 RAM-Wiping (Arbeitsspeicher aktiv bereinigen)", "Sofortiges Überschreiben von Byte-Puffern mit Nullen (0x00)", "Empfindliche kryptografische Schlüssel, Derivate und unverschlüsselte Klartext-Nachrichten werden unmittelbar nach ihrer Verarbeitung im Arbeitsspeicher aktiv mit Nullen überschrieben (Arrays.fill), sodass selbst bei forensischen RAM-Dumps keine Schlüsselreste auffindbar sind.")
            SecurityFeatureCard(Icons.Default.Security, "🛡\uFE0F Anti-Screenshot & App-Switcher Schutz", "Android FLAG_SECURE Window-Schutz", "Blockiert Screenshots und Bildschirmaufnahmen systemweit. Zudem wird das Vorschaubild der App in der Android-Task-Übersicht (App-Switcher) vollautomatisch schwarz maskiert, um Neugierige auszuschließen.")
            SecurityFeatureCard(Icons.Default.PhonelinkLock, "📱 Echtzeit-Härtung & Root-Erkennung", "Aktive Abwehr von manipulierten Smartphones", "AeroxChat überprüft beim Start standardmäßige Systempfad auf Root-Binärdateien (su, Magisk, Superuser) sowie Build-Tags (test-keys) und erkennt aktive Debugger (Debug.isDebuggerConnected), um Speicher-Ausleseversuche zu verhindern.")
            SecurityFeatureCard(Icons.Default.Lock, "🔐 App-Sperre & 7-Versuche Auto-Wipe", "Progressive Cooldowns & Selbstzerstörung", "Schützt die App mit einer sicheren PIN. Bei 3 bis 6 falschen Eingaben greifen progressive Cooldown-Sperren (30s bis 300s). Der 7. Fehlversuch löscht sämtliche lokalen Chats und Kontakte unumkehrbar vom Gerät (Auto-Wipe).")
            SecurityFeatureCard(Icons.Default.Shield, "🎤 E2EE Sprachnachrichten mit Zero-Disk-Wiping", "48 kHz / 256 kbps Studio-Audio & 0x00 Dateibüffern", "Sprachnachrichten werden Ende-zu-Ende verschlüsselt übertragen. Temporäre Audio-Dateien auf dem Speicher und im RAM werden nach der Aufnahme oder Wiedergabe sofort bytegenau mit Nullen (0x00) überschrieben (Zero-Wiping).")
            SecurityFeatureCard(Icons.Default.Storage, "☁\uFE0F Cloud-Backup & ADB-Export Schutz", "Verbot von automatischen Backups (allowBackup = false)", "Sperrt im Android Manifest jegliche unverschlüsselten Cloud-Sicherungen oder ADB-Datenextraktionen von lokalen E2EE-Chatdaten.")
            // The second group starts here, again separated from the card above only by the
            // column's 16dp spacing.
            SectionHeader("2. Auf der Server-Ebene (Infrastruktur)")
            SecurityFeatureCard(Icons.Default.Storage, "🖥\uFE0F FastAPI RAM-Only / tmpfs Härtung", "Read-Only Dateisystem & RAM-Disk", "Das FastAPI-Relay läuft in einem isolierten Docker-Container, dessen Dateisystem als read-only gemountet ist. Temporäre Laufzeitdaten liegen ausschließlich im Arbeitsspeicher (tmpfs), sodass der Server physisch niemals etwas auf SSD/Festplatten schreiben kann.")
            SecurityFeatureCard(Icons.Default.Autorenew, "🔄 Automatisierte Server-Reboots & RAM-Clearing", "Tägliche automatische Neustarts", "Ein nächtlicher Cronjob startet den vServer einmal täglich frisch durch. Dadurch wird der Arbeitsspeicher komplett bereinigt und das Zeitfenster für Laufzeit-Angriffe auf ein absolutes Minimum reduziert.")
            SecurityFeatureCard(Icons.Default.Speed, "⚡ Rate Limiting & Anti-DDoS (Caddy-Ebene)", "Schutz vor Überlastungsangriffen", "Das rate_limit-Modul im Caddy-Proxy begrenzt Anfragen pro Sekunde von einzelnen Verbindungen. Dies schützt das In-Memory-Relay vor Spam und DDoS-Angriffen, ohne dass IP-Adressen protokolliert werden müssen.")
            SecurityFeatureCard(Icons.Default.Dns, "🌐 Zero-Logging Caddy Relay", "Ausgabe-Verwerfung (output discard)", "Der Caddy-Reverse-Proxy leitet Nachrichten als stummes Relay weiter und verwirft mit 'output discard' jegliche IP- und Verbindungs-Logs augenblicklich. Keine IP-Historie, keine Protokollierung.")
            // The third group holds the last three cards before the footer.
            SectionHeader("3. Auf der Krypto- & Protokoll-Ebene")
            SecurityFeatureCard(Icons.Default.VpnKey, "⚡ Perfect Forward Secrecy (PFS)", "Ephemere Schlüsselpaare & HKDF Derivation pro Nachricht", "Für jede einzelne Nachricht erzeugt AeroxChat ein kurzlebiges (ephemeres) secp256r1 ECDH-Schlüsselpaar, das nach der Verschlüsselung sofort aus dem Speicher gelöscht wird. Selbst bei einer künftigen Kompromittierung langfristiger Identitätsschlüssel bleiben vergangene Nachrichten mathematisch unentschlüsselbar.")
            SecurityFeatureCard(Icons.Default.Key, "🔑 Anonyme Identität (secp256r1 ECC)", "Keine Telefonnummer, keine E-Mail", "Die Aerox ID basiert rein auf einem anonymen, hardwaregesicherten secp256r1 Elliptic Curve Schlüsselpaar mit 281 Trillionen Kombinationen. Absolute Anonymität.")
            SecurityFeatureCard(Icons.Default.Lock, "🛡\uFE0F HTTPS-Only & Certificate Binding", "Prohibited Cleartext HTTP (usesCleartextTraffic=false)", "Unverschlüsselter HTTP-Datenverkehr ist im Manifest strikt verboten. Alle Verbindungen laufen ausschließlich über verschlüsseltes HTTPS.")
            // Because of spacedBy, the gap between the last card and the footer is 16 + 16 + 16 =
            // 48dp: the spacing before this spacer, its own height, and the spacing after it.
            Spacer(modifier = Modifier.height(16.dp))
            // align centres the footer text inside the column. Monospace sets it apart from the
            // card text above.
            Text(text = "AeroxChat v1.2.5 • maker.example", modifier = Modifier.align(Alignment.CenterHorizontally), color = appTextMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            // The bottom gap is 16dp of spacing, this 24dp spacer and the column's 12dp vertical
            // padding, 52dp in total. It keeps the footer clear of the screen edge when scrolled
            // to the end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
