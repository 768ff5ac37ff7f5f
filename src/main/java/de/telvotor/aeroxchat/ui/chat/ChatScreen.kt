/*
 * Renders one conversation and runs all of its send and manage actions from local Compose state. A
 * LaunchedEffect keyed on the contact ID reloads the history into a snapshot list every second.
 * That list is sorted, day headers are inserted, and the result feeds a LazyColumn that jumps to
 * the last item whenever the item count changes. Gallery, camera and voice inputs go through
 * activity-result launchers or a MediaRecorder and pass their files, together with the current
 * reply target, to send helpers on the IO dispatcher. Nullable holders and boolean flags (message
 * to manage, message to edit, viewer bitmap or video, camera and note dialogs) decide which
 * overlay or dialog is shown.
 */
package de.telvotor.aeroxchat.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The texts and icons of the input bar, dialogs and viewers. */
private typealias Slots = ComposableSingletonsChatScreenKt

/**
 * One chat: the history with date headers, the input bar (text, reply, gallery image, camera
 * photo or video, voice message), the message, edit and note dialogs and the media viewers.
 */
@Composable
fun ChatScreen(contact: Contact, model: OnboardingViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val uiState = model.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // One client per open chat, kept across recompositions; every send, edit and delete call on
    // this screen uses this instance.
    val networkClient = remember { SecureNetworkClient("https://messenger.example/api/v1") }

    // A snapshot list, so that changes made by the loader, the send helpers, delete-for-me and
    // edit cause recomposition and a rebuild of the chat items.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val replyingToMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val messageToManage = remember { mutableStateOf<ChatMessage?>(null) }
    val viewerBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val viewerVideoFile = remember { mutableStateOf<File?>(null) }
    val cameraPhotoFile = remember { mutableStateOf<File?>(null) }
    val cameraVideoFile = remember { mutableStateOf<File?>(null) }
    // A non-null recorder means a recording is running; the input bar switches to recording mode
    // based on this alone.
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val tempAudioFile = remember { mutableStateOf<File?>(null) }
    val recordingDurationSeconds = remember { mutableLongStateOf(0L) }
    // Wall-clock milliseconds taken right after start(); stopRecording uses it to work out the
    // duration.
    var recordingStart by remember { mutableLongStateOf(0L) }
    var inputText by remember { mutableStateOf("") }
    var messageToEdit by remember { mutableStateOf<ChatMessage?>(null) }
    var editText by remember { mutableStateOf("") }
    var showCameraDialog by remember { mutableStateOf(false) }
    var showNoteDialog by remember { mutableStateOf(false) }
    // Seeded from contact.note only once. Saving writes through LocalStorageManager but does not
    // change the contact object that was passed in.
    var noteText by remember { mutableStateOf(contact.note) }

    // System back does the same as the back icon in the top bar.
    BackHandler(onBack = onBack)
    // Stops a running recording and wipes its temp file when the chat is left.
    DisposableEffect(Unit) { ChatScreenRecorderDisposer(mediaRecorder, tempAudioFile) }

    // History, unread reset and start notice; reloaded every second so that messages the service
    // stores while the chat is open appear here.
    LaunchedEffect(contact.trivorId) {
        // The loop ends only when the effect is cancelled, either because the screen leaves the
        // composition or because trivorId changes. delay is the point where that cancellation
        // takes effect.
        while (true) {
            ChatLoader(context, contact, messages, uiState)()
            delay(1.seconds)
        }
    }

    // The stream is opened and decoded on the main thread inside the callback, and use closes it;
    // only the sending moves to IO. A null Uri or an undecodable stream sends nothing.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        if (bitmap != null) {
            scope.launch(Dispatchers.IO) {
                sendBitmapMedia(bitmap, null, context, contact, networkClient, uiState, messages, replyingToMessage)
            }
        }
    }
    // true means the camera app wrote to the Uri from cameraTarget, whose file was stored in
    // cameraPhotoFile before the launch.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved && cameraPhotoFile.value != null) {
            scope.launch(Dispatchers.IO) {
                sendCameraPhoto(context, contact, networkClient, cameraPhotoFile, uiState, messages, replyingToMessage)
            }
        }
    }
    // Same pattern as the photo: the file in cameraVideoFile was created by cameraTarget before
    // the launch.
    val captureVideoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        if (saved && cameraVideoFile.value != null) {
            scope.launch(Dispatchers.IO) {
                handleHighResVideo(context, contact, networkClient, cameraVideoFile, uiState, messages, replyingToMessage)
            }
        }
    }
    // The result is ignored: after granting, the user has to tap the camera or mic button again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Closes the camera dialog and returns the Uri (xml/file_paths) the camera app writes [target] to.
    fun cameraTarget(extension: String, target: MutableState<File?>): Uri {
        showCameraDialog = false
        val file = File.createTempFile("camera_", ".$extension", context.cacheDir)
        target.value = file
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    // The setters follow MediaRecorder's required order: source, output format, encoder settings,
    // output file, then prepare and start. A different order throws IllegalStateException. The
    // result is AAC in MPEG-4 at 48 kHz and 256 kbit/s.
    fun startRecording() {
        val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
        try {
            @Suppress("DEPRECATION")
            val recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(48000)
                setAudioEncodingBitRate(256000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The holders are set only after start() succeeded. If any step throws, the catch
            // wipes the file and the UI stays in normal input mode.
            tempAudioFile.value = file
            mediaRecorder.value = recorder
            recordingStart = System.currentTimeMillis()
        } catch (_: Exception) {
            LocalStorageManager.wipeFileSecurely(file)
        }
    }

    // Clearing the holder first switches the input bar back at once. stop() throws when hardly any
    // audio was captured, so it is wrapped, and release still runs.
    fun stopRecording(send: Boolean) {
        val recorder = mediaRecorder.value ?: return
        mediaRecorder.value = null
        try { recorder.stop() } catch (_: Exception) {}
        recorder.release()
        val file = tempAudioFile.value ?: return
        // Cancel path: the recording is wiped and nothing is sent.
        if (!send) {
            LocalStorageManager.wipeFileSecurely(file)
            tempAudioFile.value = null
            return
        }
        // Truncating division: started at 10000 ms and stopped at 13750 ms gives 3750 / 1000 = 3
        // seconds.
        recordingDurationSeconds.longValue = (System.currentTimeMillis() - recordingStart) / 1000
        scope.launch(Dispatchers.IO) {
            sendVoiceMessage(file, contact, context, networkClient, tempAudioFile, uiState, recordingDurationSeconds, messages, replyingToMessage)
        }
    }

    // Rebuilt on every recomposition from the current list, sorted and with headers inserted.
    val chatItems = buildChatItems(messages)
    val itemContent = ChatScreenItemContent(chatItems, highlightedMessageId, replyingToMessage, messageToManage, viewerBitmap, viewerVideoFile, context)
    val listState = rememberLazyListState()
    // Keyed on the item count. A new message or day header, and also a deletion, scrolls to the
    // bottom; an edit keeps the same size and does not scroll.
    LaunchedEffect(chatItems.size) {
        if (chatItems.isNotEmpty()) listState.scrollToItem(chatItems.size - 1)
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar: back, contact name (tap -> note)
            Row(
                modifier = Modifier.fillMaxWidth().background(appSurface).padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, content = Slots.backIcon)
                Column(modifier = Modifier.weight(1f).clickable { showNoteDialog = true }) {
                    Text(contact.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text(contact.trivorId, color = appTextMuted, fontSize = 12.sp)
                }
            }

            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
                // Headers use "header_" plus the formatted day, and messages use their own id.
                // LazyColumn requires unique keys, so two messages with the same id would make it
                // throw.
                val itemKey = ChatScreenItemKey({ item -> if (item is ChatUiItem.DateHeaderItem) item.id else (item as ChatUiItem.MessageItem).message.id }, chatItems)
                // !! throws if ChatScreenItemKey yields null for an index.
                items(chatItems.size, key = { itemKey(it)!! }, contentType = ChatScreenItemContentType(ChatScreenItemsNullKey, chatItems)) { index -> itemContent(this, index) }
            }

            // The reply bar is shown only while a reply target is set; its close button clears the
            // target.
            replyingToMessage.value?.let { reply ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(appSurface).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(getMessageReplyPreview(reply), color = appTextMuted, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    IconButton(onClick = { replyingToMessage.value = null }, content = Slots.cancelReplyIcon)
                }
            }

            // Input bar
            Row(
                modifier = Modifier.fillMaxWidth().background(appSurface).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While recording, the whole input bar is replaced by cancel, a status text and a
                // send button.
                if (mediaRecorder.value != null) {
                    IconButton(onClick = { stopRecording(send = false) }, content = Slots.cancelRecordingIcon)
                    Text("Aufnahme läuft...", color = appTextMuted, modifier = Modifier.weight(1f))
                    Button(
                        onClick = { stopRecording(send = true) },
                        colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                        content = Slots.sendRecordingButtonContent
                    )
                } else {
                    IconButton(onClick = { pickImageLauncher.launch("image/*") }, content = Slots.attachIcon)
                    IconButton(onClick = {
                        if (hasPermission(Manifest.permission.CAMERA)) showCameraDialog = true
                        else permissionLauncher.launch(Manifest.permission.CAMERA)
                    }, content = Slots.cameraIcon)
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        placeholder = Slots.messagePlaceholder,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20.dp),
                        maxLines = 4
                    )
                    // Input made only of whitespace counts as blank, so the mic button shows
                    // instead of send.
                    if (inputText.isBlank()) {
                        IconButton(onClick = {
                            if (hasPermission(Manifest.permission.RECORD_AUDIO)) startRecording()
                            else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }, content = Slots.recordVoiceIcon)
                    } else {
                        // Text and reply target are read before both are cleared, because the IO
                        // coroutine runs after that reset. The isNotEmpty check guards against
                        // trimmed input being empty.
                        Button(
                            onClick = {
                                val text = inputText.trim()
                                val reply = replyingToMessage.value
                                inputText = ""
                                replyingToMessage.value = null
                                if (text.isNotEmpty()) {
                                    scope.launch(Dispatchers.IO) {
                                        sendChatMessage(reply, text, contact, context, networkClient, uiState, messages)
                                    }
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                            content = Slots.sendButtonContent
                        )
                    }
                }
            }
        }

        // Drawn after the column inside the same Box, so the viewers cover the whole chat.
        viewerBitmap.value?.let { bitmap -> ImageViewer(bitmap, viewerBitmap) }
        viewerVideoFile.value?.let { file -> VideoViewer(file, viewerVideoFile) }
    }

    // Photo sits in the confirm slot and video in the dismiss slot. Tapping outside only closes
    // the dialog.
    if (showCameraDialog) {
        AlertDialog(
            onDismissRequest = { showCameraDialog = false },
            title = Slots.cameraDialogTitle,
            text = Slots.cameraDialogText,
            confirmButton = {
                Button(onClick = { takePictureLauncher.launch(cameraTarget("jpg", cameraPhotoFile)) }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.takePhotoButtonText)
            },
            dismissButton = {
                Button(onClick = { captureVideoLauncher.launch(cameraTarget("mp4", cameraVideoFile)) }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.recordVideoButtonText)
            },
            containerColor = appSurface
        )
    }

    // Saving writes the note to storage and closes the dialog; closing without saving keeps the
    // edited text in noteText for the next time the dialog opens.
    if (showNoteDialog) {
        AlertDialog(
            onDismissRequest = { showNoteDialog = false },
            title = { Text(contact.name, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(value = noteText, onValueChange = { noteText = it }, placeholder = Slots.notePlaceholder)
            },
            confirmButton = {
                Button(onClick = {
                    LocalStorageManager.updateContactNote(context, contact.trivorId, noteText)
                    showNoteDialog = false
                }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.saveNoteButtonText)
            },
            dismissButton = { TextButton(onClick = { showNoteDialog = false }, content = Slots.closeNoteButtonText) },
            containerColor = appSurface
        )
    }

    // Reply and delete-for-me are offered for every message. Delete-for-all is offered only for
    // own messages that are not deleted, and edit only when such a message is also detected as
    // text.
    messageToManage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { messageToManage.value = null },
            confirmButton = Slots.noConfirmButton,
            dismissButton = { TextButton(onClick = { messageToManage.value = null }, content = Slots.cancelMessageDialogButtonText) },
            title = Slots.messageDialogTitle,
            text = {
                Column {
                    TextButton(onClick = {
                        replyingToMessage.value = msg
                        messageToManage.value = null
                    }, content = Slots.replyButtonContent)
                    if (msg.isFromMe && !msg.isDeleted) {
                        if (LocalStorageManager.detectMessageType(msg.msgType, msg.text) == "text") {
                            TextButton(onClick = {
                                editText = msg.text
                                messageToEdit = msg
                                messageToManage.value = null
                            }, content = Slots.editMessageButtonText)
                        }
                        TextButton(onClick = {
                            messageToManage.value = null
                            scope.launch(Dispatchers.IO) {
                                // Only the send runs here; the local list is not changed in this
                                // handler.
                                DeleteMessageSender(context, contact, msg.id, msg.timestamp, networkClient, uiState)()
                            }
                        }, content = Slots.deleteForAllButtonText)
                    }
                    // Removes the message from storage and from the list. remove matches by
                    // equality, and ChatMessage supports copy, so it is a data class compared by
                    // value.
                    TextButton(onClick = {
                        messageToManage.value = null
                        LocalStorageManager.deleteSingleMessage(context, contact.trivorId, msg.id)
                        messages.remove(msg)
                    }, content = Slots.deleteForMeButtonText)
                }
            },
            containerColor = appSurface
        )
    }

    // Storage is updated first, then the list entry is replaced with isEdited set, then the edit
    // is sent on IO. If the message is no longer in the list (index -1), only storage and network
    // are updated.
    messageToEdit?.let { msg ->
        AlertDialog(
            onDismissRequest = { messageToEdit = null },
            title = Slots.editDialogTitle,
            text = { OutlinedTextField(value = editText, onValueChange = { editText = it }) },
            confirmButton = {
                Button(onClick = {
                    val newText = editText.trim()
                    messageToEdit = null
                    if (newText.isNotEmpty()) {
                        LocalStorageManager.updateChatMessageText(context, contact.trivorId, msg.id, newText)
                        val index = messages.indexOfFirst { it.id == msg.id }
                        if (index != -1) messages[index] = messages[index].copy(text = newText, isEdited = true)
                        scope.launch(Dispatchers.IO) {
                            EditMessageSender(msg.id, msg.timestamp, newText, contact, networkClient, uiState)()
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.saveEditButtonText)
            },
            dismissButton = { TextButton(onClick = { messageToEdit = null }, content = Slots.cancelEditButtonText) },
            containerColor = appSurface
        )
    }
}

/** Messages in time order, with a date header before the first message of each day. */
private fun buildChatItems(messages: List<ChatMessage>): List<ChatUiItem> {
    // A new formatter on each call, in the default time zone, with the day.month.year pattern, so
    // headers follow the device's local date.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    val items = mutableListOf<ChatUiItem>()
    var lastDate: String? = null
    // Sorts a copy; the order of the snapshot list itself is not changed.
    for (msg in messages.sortedWith(ChatScreenTimestampComparator())) {
        // Notices without a real time (the start notice has 1) get no header.
        if (msg.timestamp > 1000L) {
            val date = dateFormat.format(Date(msg.timestamp))
            if (date != lastDate) {
                // Consecutive messages on the same local day share one header, and the id
                // "header_" + date keeps header keys unique per day.
                items.add(ChatUiItem.DateHeaderItem(date, "header_$date"))
                lastDate = date
            }
        }
        items.add(ChatUiItem.MessageItem(msg))
    }
    return items
}

/** Full-screen image: pinch to zoom, pan while zoomed, tap or the close button to leave. */
@Composable
private fun ImageViewer(bitmap: Bitmap, viewerBitmap: MutableState<Bitmap?>) {
    // Zoom and pan are local to the viewer, so each newly opened image starts at scale 1 with no
    // offset.
    val zoomScale = remember { mutableFloatStateOf(1f) }
    val panOffset = remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit, ViewerTapHandler(viewerBitmap))
            .pointerInput(Unit, ViewerZoomPanHandler(zoomScale, panOffset)),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Bildansicht",
            modifier = Modifier.fillMaxWidth().graphicsLayer {
                scaleX = zoomScale.floatValue
                scaleY = zoomScale.floatValue
                translationX = panOffset.value.x
                translationY = panOffset.value.y
            }
        )
        IconButton(onClick = { viewerBitmap.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = Slots.closeViewerIcon)
    }
}

/** Full-screen video: plays at once, a tap pauses or resumes, the position is shown below. */
@Composable
private fun VideoViewer(file: File, viewerVideoFile: MutableState<File?>) {
    // Filled in by the factory, so that the tap handler and the disposer can reach the VideoView.
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    val isPlaying = remember { mutableStateOf(true) }
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    // Keyed on the file, so a different file gives a fresh dispose cycle for videoViewRef.
    DisposableEffect(file) { VideoViewDisposer(videoViewRef) }
    // Restarts whenever isPlaying flips, including when playback completes and the listener sets
    // it to false.
    LaunchedEffect(isPlaying.value) { pollVideoPlayback(isPlaying, videoViewRef, currentPositionMs) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoPath(file.absolutePath)
                    setOnCompletionListener { isPlaying.value = false }
                    start()
                    videoViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().clickable {
                val vv = videoViewRef.value ?: return@clickable
                // pause() or start() is called based on the current flag, and the flag is flipped
                // afterwards.
                if (isPlaying.value) vv.pause() else vv.start()
                isPlaying.value = !isPlaying.value
            }
        )
        // 125400 ms gives 125 s, which is formatted as "2:05".
        val seconds = currentPositionMs.longValue / 1000
        Text(
            text = "%d:%02d".format(seconds / 60, seconds % 60),
            color = Color.White,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)
        )
        IconButton(onClick = { viewerVideoFile.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = Slots.closeViewerIcon)
    }
}
