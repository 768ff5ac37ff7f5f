/*
 * Renders a static, scrollable page in Jetpack Compose that explains to users the cryptographic
 * techniques the app describes. SecurityInfoScreen builds a Scaffold with a top bar and a Column
 * of intro text, section headers and feature cards. Both the toolbar arrow and the system back
 * gesture call the caller's onBack. SectionHeader and SecurityFeatureCard are stateless building
 * blocks fed only with strings and an icon. Every text is a hard-coded literal, so the scroll
 * position is the screen's only state, and colors come from the app theme values and
 * MaterialTheme.
 */
package de.telvotor.aeroxchat.ui.security

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appTextMuted

/**
 * Sicherheitsinfo-Screen.
 *
 * Erklärt den Nutzern, welche kryptographischen Techniken aeroxChat einsetzt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecurityInfoScreen(onBack: () -> Unit) {
    // Registers a back-press callback for as long as this composable is in composition and routes
    // it to the same onBack as the toolbar arrow. Without it, the system back press would go to
    // whatever handler sits below, so the two exits could behave differently.
    BackHandler(onBack = onBack)

    // Scaffold hands its content lambda padding that reserves room for the top bar. The Column
    // applies that padding before verticalScroll and the 20/16.dp padding after it. As a result,
    // the outer inset stays fixed while the inner margin scrolls together with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Technische Details", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The second argument is the icon's contentDescription, which
                        // accessibility services read for this button.
                        Icon(Icons.Default.ArrowBack, "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            // ── Einleitung ──────────────────────────────────────────────────
            Text(
                "aeroxChat verschlüsselt alle Nachrichten lokal auf deinem Gerät " +
                "(AES-256-GCM). Dein Passwort verlässt dein Gerät nie. Die Server " +
                "sehen nur verschlüsselte Blobs und Metadaten die mindestens " +
                "erforderlich sind um die Zustellung sicherzustellen.",
                color = appTextMuted,
                fontSize = 13.5.sp,
                lineHeight = 19.sp
            )

            // ── Abschnitt 1: Quantum-Resistent ──────────────────────────────
            SectionHeader("🔒 Quantum-Resistent (ML-KEM-768)")
            // Arguments are passed by name, so putting title after description still maps each
            // string to the right parameter of SecurityFeatureCard. The texts are literals rather
            // than string resources, so any wording change is made directly in these calls.
            SecurityFeatureCard(
                icon = Icons.Default.Security,
                subtitle = "NIST FIPS 203 · Erste IETF-Implementierung",
                description = "ML-KEM-768 (Kyber) ist seit 2024 als FIPS 203 standardisiert. aeroxChat ist einer der ersten IETF-Live-Implementierungen – entwickelt mit Freigabe eines externen Kryptografie-Experten.",
                title = "Quantenresistente Schlüsseleinigung",
            )
            // Cards in one section share the same layout and differ only in the icon and the three
            // strings; the icon is chosen freely from four Material icons.
            SecurityFeatureCard(
                icon = Icons.Default.Lock,
                subtitle = "Harvest-Now-Decrypt-Later geschlossen",
                description = "Angreifer speichern heute verschlüsselten Traffic. Ein zukünftiger Quantencomputer könnte X25519 knacken. Mit ML-KEM-768 ist die Schlüsseleinigung quantum-safe – selbst Jahrzehnte später.",
                title = "HNDL-Angriffe effektiv verhindert",
            )
            SecurityFeatureCard(
                icon = Icons.Default.Key,
                subtitle = "Hybride Schlüsseleinigung",
                description = "X25519 (klassisch, kompakt) + ML-KEM-768 (PQ) werden kombiniert. Sicherheit bleibt gewährleistet – selbst wenn X25519 oder ML-KEM einzeln gebrochen wird.",
                title = "HKDF-SHA256(X25519 ‖ ML-KEM-768)",
            )

            // ── Abschnitt 2: Authentifizierung ──────────────────────────────
            SectionHeader("🔑 Ende-zu-Ende-Authentifizierung")
            // Vertical gaps add up from two sources: the Column's spacedBy(16.dp) plus
            // SectionHeader's own padding. For example, the gap from the last card above to this
            // header is 16 + 8 = 24.dp, and from the header to this card 4 + 16 = 20.dp.
            SecurityFeatureCard(
                icon = Icons.Default.Lock,
                subtitle = "SLH-DSA-SHA2-128f (FIPS 205)",
                description = "Stateless Hash-based Digital Signature. Authentifiziert die ML-KEM-Ciphertext im Login. Nur wer das Kryptogramm erzeugt hat, kann die daraus abgeleiteten Schlüssel erzeugen – aus sozialen Netzen oder .onion-Diensten nicht möglich.",
                title = "Sicher gegen Stored-Nonce-Replay",
            )
            SecurityFeatureCard(
                icon = Icons.Default.Key,
                subtitle = "Ed25519 (TLS-Handshake)",
                description = "Klassische Signatur für den TLS-server_finished-Challenge-Response. Verhindert SSL-Stripping und MitM.",
                title = "FIPS 186-4 kompatibel",
            )

            // ── Abschnitt 3: Verschlüsselung ────────────────────────────────
            SectionHeader("🛡️ Symmetrische Verschlüsselung")
            // All cards follow the same pattern of a bold title, an accent-colored subtitle and a
            // muted description, in that vertical order.
            SecurityFeatureCard(
                icon = Icons.Default.Security,
                subtitle = "AES-256-GCM",
                description = "Lokale Datenverschlüsselung, PFS-Ratchet-Nachrichten, PQ-Envelope (UECIES). 96-Bit-IV, 128-Bit-Auth-Tag. NIST SP 800-38D.",
                title = "Authentifizierte Verschlüsselung",
            )
            SecurityFeatureCard(
                icon = Icons.Default.Key,
                subtitle = "Double Ratchet + Post-Compromise-Sec.",
                description = "Pro Nachricht ein neuer AES-Key (DH-Ratchet). Selbst bei Kompromittierung des Send-Keys bleiben frühere Nachrichten geschützt.",
                title = "Signal-Stil PFS",
            )
            SecurityFeatureCard(
                icon = Icons.Default.AutoAwesome,
                subtitle = "X25519 + HKDF-SHA256",
                description = "Klassisches ECDH für den Ratchet-DH-Schritt. HKDF-Domain-Separation: jeder Schlüssel ist kryptografisch von anderen getrennt.",
                title = "RFC 5116 Domain-Separation",
            )

            // ── Abschnitt 4: Datenschutz & Passwort ─────────────────────────
            SectionHeader("🧅 Datenschutz & Passwort")
            // The last section ends with the card below, and the Column adds no trailing spacer.
            // The bottom margin is therefore only the 16.dp vertical padding inside the scroll
            // area.
            SecurityFeatureCard(
                icon = Icons.Default.Lock,
                subtitle = "Kein Klartext-Passwort",
                description = "Argon2id versperrt Angreifer-Rainbow-Tables. BCrypt speichert nur Hashes. Ed25519-Schlüssel werden lokal generiert und verlassen dein Gerät nie im Klartext.",
                title = "Zero-Knowledge-Architektur",
            )
            SecurityFeatureCard(
                icon = Icons.Default.AutoAwesome,
                subtitle = "Cover-Traffic-Schutz",
                description = "Schlüsselaustausch und .onion-Connects (inkl. PoW) finden erst nach erfolgreichem SLH-DSA-Login statt. Ohne gültige Signatur werden keine Ressourcen verbraucht.",
                title = "DoS-Amplification verhindert",
            )
            SecurityFeatureCard(
                icon = Icons.Default.Notifications,
                subtitle = "Verbindungs-Padding",
                description = "Alle Verbindungen werden mit 10–20 zufälligen 32–512-Byte-Paketen um die echte Größe aufgefüllt. Metadaten-Analyse wird erschwert.",
                title = "Traffic-Analyse-Schutz",
            )
        }
    }
}

/**
 * Renders one bold, accent-colored line used to start a group of cards; any emoji are simply part
 * of the title string.
 */
@Composable
fun SectionHeader(title: String) {
    // The top padding of 8.dp and bottom padding of 4.dp are added on top of the parent Column's
    // 16.dp spacing, so a header sits closer to the cards it introduces than to the ones before
    // it.
    Text(
        text = title,
        color = appGreenAccent,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

/**
 * Lays out an icon and a title in one row, then a subtitle and a multi-line description below
 * them, inside a bordered, theme-colored card that fills the available width.
 */
@Composable
fun SecurityFeatureCard(icon: ImageVector, title: String, subtitle: String, description: String) {
    // The border and the Card shape both use a 14.dp corner radius. This makes the drawn outline
    // follow the card's rounded corners; with different radii the border would not line up at the
    // corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, appBorder, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        // The 16.dp padding applies to all four sides, so the text never touches the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // CenterVertically aligns the 20.dp icon with the middle of the title line, even when
            // the 15.sp title text is taller or shorter than the icon.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is labelled with the card's title for accessibility services and tinted
                // with the same accent color as the subtitle.
                Icon(icon, contentDescription = title, tint = appGreenAccent,
                    modifier = Modifier.size(20.dp))
                // Fixed 10.dp horizontal gap between the icon and the title text.
                Spacer(Modifier.width(10.dp))
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            // A small 4.dp gap keeps the subtitle visually attached to the title row above it.
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                color = appGreenAccent
            )
            // The larger 8.dp gap separates the subtitle from the description body.
            Spacer(Modifier.height(8.dp))
            // The description is the only text expected to wrap across several lines. Its 17.5.sp
            // line height is 1.4 times the 12.5.sp font size, the same ratio the intro text uses
            // with 19.sp over 13.5.sp.
            Text(
                text = description,
                color = appTextMuted,
                fontSize = 12.5.sp,
                lineHeight = 17.5.sp
            )
        }
    }
}
