/*
 * Shows a dialog that lets the user get a QR code either from a camera preview photo or from a
 * gallery image, and hands the decoded contact data to onQrScanned. The three activity-result
 * launchers are registered during composition and are only launched later from button clicks or
 * from other launcher callbacks. Every path ends in decodeQrFromBitmap, which runs ZXing on the
 * pixels and reads the text as JSON with id, name and key. Failures never reach the caller; they
 * are reported as short toasts.
 */
package de.telvotor.aeroxchat.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.ui.theme.appTextPrimary
import org.json.JSONObject

@Composable
fun QrCodeScannerDialog(
    onDismiss: () -> Unit,
    onQrScanned: (uuid: String, username: String, key: String) -> Unit
) {
    // The context is captured once and used for toasts, the permission check and the content
    // resolver inside the later callbacks.
    val context = LocalContext.current

    // 1. Anfrage einer Kamera-Vorschau (Bitmap wird zurückgegeben)
    val takePicturePreviewLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // TakePicturePreview returns a small preview bitmap, or null when the user cancels, in
            // which case nothing happens and no toast is shown.
            decodeQrFromBitmap(context, bitmap, onQrScanned)
        }
    }

    // 2. Kamera-Berechtigung anfordern
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            try {
                // The preview contract takes no input, so null is passed; launching straight from
                // the grant callback means a single tap covers both the permission request and the
                // photo.
                takePicturePreviewLauncher.launch(null)
            } catch (e: Exception) {
                Toast.makeText(context, "Kamera konnte nicht geöffnet werden: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Kamera-Berechtigung wurde verweigert", Toast.LENGTH_SHORT).show()
        }
    }

    // 3. Launcher zum Öffnen der Galerie
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The try covers opening the stream, so a missing or unreadable URI ends in the
            // generic load-error toast.
            try {
                val inputStream = context.contentResolver.openInputStream(it)
                // If the resolver returns a null stream, the block is skipped silently with no
                // toast.
                inputStream?.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    // decodeStream returns null for data it cannot decode as an image, such as a
                    // non-image file.
                    if (bitmap != null) {
                        decodeQrFromBitmap(context, bitmap, onQrScanned)
                    } else {
                        Toast.makeText(context, "Foto konnte nicht geladen werden", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Fehler beim Laden des Fotos", Toast.LENGTH_SHORT).show()
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = appSurface,
        title = { Text("QR-Code scannen", color = appTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Wähle eine Option, um den Trivor QR-Code eines Kontakts zu scannen:",
                    color = appTextMuted,
                    fontSize = 13.sp
                )

                // Option 1: Kamera direkt öffnen
                Button(
                    onClick = {
                        val permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            try {
                                takePicturePreviewLauncher.launch(null)
                            } catch (e: Exception) {
                                Toast.makeText(context, "Kamerafehler: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Only asked when not yet granted; the result arrives in
                            // requestPermissionLauncher's callback above, which opens the camera
                            // on success.
                            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Direkt mit Kamera scannen", color = Color.White, fontWeight = FontWeight.SemiBold)
                }

                // Option 2: QR-Code Foto aus Galerie auswählen
                OutlinedButton(
                    onClick = { pickImageLauncher.launch("image/*") },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = appGreenAccent),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("QR-Code Foto aus Galerie wählen", fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Schließen", color = appTextMuted)
            }
        },
        confirmButton = {}
    )
}

/**
 * Liest einen QR-Code aus einem Bitmap (Foto) und übergibt die geparsten Daten an die UI.
 */
private fun decodeQrFromBitmap(context: Context, bitmap: Bitmap, onQrScanned: (uuid: String, username: String, key: String) -> Unit) {
    try {
        val width = bitmap.width
        val height = bitmap.height
        // One packed ARGB int per pixel, so a 640×480 bitmap needs 307200 entries; the stride
        // equals width because rows are copied without padding.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        // HybridBinarizer turns luminance into black and white using local thresholds, which copes
        // with uneven lighting in photos.
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

        val reader = MultiFormatReader()
        // decode throws when no code is found, so that case lands in the outer catch with the
        // "could not be read" toast rather than the blank-text branch.
        val result = reader.decode(binaryBitmap)
        val rawText = result.text

        if (rawText.isNotBlank()) {
            // Defaults make a plain-text code usable: for raw text "abc", uuid and username are
            // both "abc" and key stays empty.
            var uuid = rawText
            var username = rawText
            var key = ""
            try {
                // The constructor throws before any assignment for non-object text, so the
                // defaults above survive unchanged.
                val json = JSONObject(rawText)
                uuid = json.optString("id", rawText)
                // A missing name falls back to the id just read, so {"id":"u1"} yields uuid "u1",
                // username "u1" and key "".
                username = json.optString("name", uuid)
                key = json.optString("key", "")
            } catch (e: Exception) {
                // Kein gültiges JSON: bisher gelesene Werte bzw. der Rohtext werden verwendet
            }
            // Called for both JSON and plain-text codes.
            onQrScanned(uuid, username, key)
        } else {
            // Reached only when ZXing returns blank text.
            Toast.makeText(context, "Kein QR-Code erkannt", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "QR-Code konnte nicht gelesen werden", Toast.LENGTH_SHORT).show()
    }
}
