/*
 * Renders the body of one chat message bubble. The parts appear in order: an optional quoted
 * reply, then a content block, then an optional "bearbeitet" marker and the formatted timestamp.
 * The content block depends on the type LocalStorageManager.detectMessageType derives from msgType
 * and text: image, video, audio, or plain text. Per-message state such as the decoded bitmap,
 * media player and progress is remembered under message.id, so it survives recomposition but
 * starts fresh when another message takes this slot. Taps write the decoded bitmap or video file
 * into the caller's viewer states, so the caller decides how a full-screen viewer reacts. Deleted
 * messages skip every media branch and show their text in italics.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun MessageContent(
    message: ChatMessage,
    viewerBitmap: MutableState<Bitmap?>,
    viewerVideoFile: MutableState<File?>,
    context: Context
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The quote box appears only for a non-null, non-blank replyToText, so an empty string
        // draws no empty box.
        message.replyToText?.let { text ->
            if (text.isNotBlank()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.3f)
                ) {
                    ReplyToTextContent(message)
                }
            }
        }
        // Only "image", "video" and "audio" get media rendering; any other result, including an
        // unknown type, falls through to plain text.
        val msgType =
            LocalStorageManager.detectMessageType(message.msgType, message.text)
        if (msgType == "image" && !message.isDeleted) {
            // Keyed on message.id so a different message starts with a null bitmap and shows the
            // spinner instead of the previous image.
            val imageBitmap = remember(message.id) {
                mutableStateOf<Bitmap?>(null)
            }
            // Keyed on the text as well as the id, so a changed payload for the same message
            // reloads the image.
            LaunchedEffect(message.id, message.text) {
                loadChatImage(message, imageBitmap)
            }
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black)
                    .clickable(onClick = OpenImageViewer(imageBitmap, viewerBitmap)),
                contentAlignment = Alignment.Center
            ) {
                // The spinner stays until loadChatImage puts a bitmap into imageBitmap; if it
                // never does, the spinner remains.
                imageBitmap.value?.let { img ->
                    Image(
                        bitmap = img.asImageBitmap(),
                        contentDescription = "Bild",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } ?: CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = appGreenAccent
                )
            }
        } else if (msgType == "video" && !message.isDeleted) {
            // SetViewerVideoFile builds the onOpen callback from the caller's viewer state; the
            // bubble calls it only once a decoded file exists.
            VideoMessageBubble(message, SetViewerVideoFile(viewerVideoFile))
        } else if (msgType == "audio" && !message.isDeleted) {
            // These three states share the message.id key, so playback flag, player and progress
            // reset together when the message changes.
            val isPlaying = remember(message.id) { mutableStateOf(false) }
            val mediaPlayer = remember(message.id) { mutableStateOf<MediaPlayer?>(null) }
            val progress = remember(message.id) { mutableFloatStateOf(0f) }
            // The effect restarts and its dispose side runs whenever message.id changes or the
            // bubble leaves composition, with the player state handed to AudioPlayerEffect.
            DisposableEffect(message.id, AudioPlayerEffect(mediaPlayer))
            Row(
                modifier = Modifier
                    .width(210.dp)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = ToggleAudioPlayback(context, message, isPlaying, mediaPlayer, progress),
                    modifier = Modifier.size(40.dp)
                ) {
                    AudioPlayPauseIcon(isPlaying)
                }
                Spacer(Modifier.width(8.dp))
                // Weight 1f gives the column what remains of the 210 dp row after the 40 dp button
                // and 8 dp spacer, which is 162 dp.
                Column(modifier = Modifier.weight(1f)) {
                    LinearProgressIndicator(
                        progress = AudioProgressReader(progress),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(CircleShape),
                        color = appGreenAccent,
                        trackColor = appSurfaceVariant
                    )
                    Spacer(Modifier.height(4.dp))
                    // The label reads isPlaying on each recomposition, so it flips as soon as the
                    // toggle handler changes that state.
                    Text(
                        text = if (isPlaying.value) "Wiedergabe..." else "🎤 Sprachnachricht",
                        color = appTextMuted,
                        fontSize = 11.5.sp
                    )
                }
            }
        } else {
            // Covers plain text, unrecognised types and every deleted message, whatever its type.
            Text(
                text = message.text,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontStyle = if (message.isDeleted) FontStyle.Italic else FontStyle.Normal
            )
        }
        Spacer(Modifier.height(3.dp))
        // Aligned to the end of the column, so edit marker and time sit on the right edge of the
        // bubble.
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (message.isEdited) {
                Text(
                    text = "bearbeitet",
                    color = appTextMuted,
                    fontSize = 10.sp
                )
                Spacer(Modifier.width(4.dp))
            }
            Text(
                text = LocalStorageManager.formatTimestamp(message.timestamp),
                color = appTextMuted,
                fontSize = 10.5.sp
            )
        }
    }
}

/** The quoted text of the message this one replies to. */
@Composable
private fun ReplyToTextContent(message: ChatMessage) {
    // The empty fallback only matters if this is called without a reply; MessageContent calls it
    // only for non-blank text. Long quotes are cut after two lines.
    Text(
        text = message.replyToText ?: "",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = appGreenAccent,
        fontSize = 12.5.sp,
        maxLines = 2
    )
}

/**
 * A video bubble: thumbnail and duration come from decodeVideoMessage; a tap hands the decoded file
 * to the viewer. A stored media path is read into the Base64 form that decodeVideoMessage expects.
 */
@Composable
private fun VideoMessageBubble(message: ChatMessage, onOpen: (File) -> Unit) {
    val context = LocalContext.current
    val videoFile = remember(message.id) { mutableStateOf<File?>(null) }
    val thumbnail = remember(message.id) { mutableStateOf<Bitmap?>(null) }
    val durationText = remember(message.id) { mutableStateOf<String?>(null) }
    val isDecoding = remember(message.id) { mutableStateOf(true) }
    // The whole load runs on the IO dispatcher, so file reads and decoding stay off the main
    // thread.
    LaunchedEffect(message.id, message.text) {
        withContext(Dispatchers.IO) {
            // If the text names an existing file, its full contents are read into memory and
            // Base64-encoded without line breaks into a copy of the message. Otherwise the message
            // passes to decodeVideoMessage unchanged.
            val stored = File(message.text)
            val source = if (stored.isFile) message.copy(text = Base64.encodeToString(stored.readBytes(), Base64.NO_WRAP)) else message
            decodeVideoMessage(source, context, videoFile, thumbnail, durationText, isDecoding)
        }
    }
    Box(
        modifier = Modifier
            .size(220.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black)
            .clickable { videoFile.value?.let(onOpen) },
        contentAlignment = Alignment.Center
    ) {
        thumbnail.value?.let { img ->
            Image(
                bitmap = img.asImageBitmap(),
                contentDescription = "Video",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // isDecoding starts true, so the spinner shows from the first frame; a thumbnail already
        // set is drawn beneath it.
        if (isDecoding.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = appGreenAccent)
        } else {
            // If no duration was found, the label falls back to "▶ 🎥 Video".
            Text(text = "▶ " + (durationText.value ?: "🎥 Video"), color = Color.White, fontSize = 13.sp)
        }
    }
}
