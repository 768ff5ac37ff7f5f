/*
 * Draws one row of the chat list. It picks the entry at the given index and shows it as one of
 * three things: a date header chip, a centered notice, or a message bubble aligned by sender.
 * Bubble rows do not keep their own results. Swipe and long-press write to MutableState holders
 * passed into the constructor, and the bubble colour reads highlightedMessageId. Viewer state and
 * context go straight through to MessageContent, so media inside a bubble can open the shared
 * viewer.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import java.io.File
import kotlin.math.abs

/**
 * Holds the list and the screen-level state holders that every row reads or writes, so each row
 * works on the same reply, manage, highlight and viewer state.
 */
internal class ChatScreenItemContent(
    private val items: List<ChatUiItem>,
    private val highlightedMessageId: MutableState<String?>,
    private val replyingToMessage: MutableState<ChatMessage?>,
    private val messageToManage: MutableState<ChatMessage?>,
    private val viewerBitmap: MutableState<Bitmap?>,
    private val viewerVideoFile: MutableState<File?>,
    private val context: Context,
) {
    /**
     * Called for a list index, and the index must be within items. The branch is chosen by the
     * runtime type of the entry.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ChatUiItem.DateHeaderItem -> {
                // Date headers take the full width so the small bordered chip can sit centered
                // between bubbles.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = appSurface,
                        border = BorderStroke(1.dp, appBorder)
                    ) {
                        dateHeaderSurfaceContent(item)
                    }
                }
            }
            is ChatUiItem.MessageItem -> {
                val msg = item.message
                // True only for the bubble whose id equals the stored highlighted id. That one
                // bubble gets the green fill and accent border below.
                val isHighlighted = (msg.id == highlightedMessageId.value)
                // Chat start notices, "[TRIVOR_" entries and messages without a real timestamp are shown centered
                if (msg.text == "Chat gestartet" || msg.text.startsWith("[TRIVOR_") || msg.timestamp <= 1000L) {
                    // Notices have no swipe or long-press handling, so they cannot be replied to
                    // or managed.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = appSurface,
                            border = BorderStroke(1.dp, appBorder)
                        ) {
                            systemMessageSurfaceContent(msg)
                        }
                    }
                } else {
                    val isMe = msg.isFromMe
                    // Keyed by msg.id, so the accumulated drag in pixels starts at zero again when
                    // this row position shows a different message.
                    val messageDragX = remember(msg.id) { mutableFloatStateOf(0f) }
                    // The pointerInput key and the remembered handler both depend on msg, so a new
                    // message object restarts gesture detection with a handler bound to it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .pointerInput(msg, remember(messageDragX, msg) {
                                MessagePointerHandler(msg, messageDragX, replyingToMessage)
                            }),
                        contentAlignment = if (isMe) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        // Width is capped at 300dp. The corner nearest the sender's side is cut to
                        // 4dp: own messages at bottom-end, others at bottom-start. Colour
                        // precedence is highlight first, then own (surface variant), then other
                        // (surface).
                        Surface(
                            modifier = Modifier.widthIn(max = 300.dp).combinedClickable(
                                onLongClick = remember(msg) { MessageLongPressAction(msg, messageToManage) },
                                onClick = remember { messageClickAction }
                            ),
                            shape = RoundedCornerShape(
                                topStart = 16.dp, topEnd = 16.dp,
                                bottomStart = if (isMe) 16.dp else 4.dp,
                                bottomEnd = if (isMe) 4.dp else 16.dp
                            ),
                            color = if (isHighlighted) appGreen.copy(alpha = 0.5f) else if (isMe) appSurfaceVariant else appSurface,
                            border = BorderStroke(1.dp, if (isHighlighted) appGreenAccent else appBorder)
                        ) {
                            // Receives the viewer holders so that tapping media can set the bitmap
                            // or video file the screen's viewer displays.
                            MessageContent(msg, viewerBitmap, viewerVideoFile, context)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Text for a date chip, muted and small so it reads as a divider rather than a message.
 */
@Composable
private fun dateHeaderSurfaceContent(item: ChatUiItem.DateHeaderItem) {
    Text(
        text = item.dateStr,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = appTextMuted,
        fontSize = 12.sp
    )
}

/**
 * Text for centered notices, using the same muted style as date chips.
 */
@Composable
private fun systemMessageSurfaceContent(msg: ChatMessage) {
    Text(
        text = msg.text,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = appTextMuted,
        fontSize = 12.5.sp
    )
}

/**
 * Horizontal swipe on a bubble: a drag of more than 120 px to either side marks the message as the
 * one being replied to.
 */
private class MessagePointerHandler(
    private val msg: ChatMessage,
    private val messageDragX: MutableFloatState,
    private val replyingToMessage: MutableState<ChatMessage?>
) : PointerInputEventHandler {
    /**
     * Runs in the gesture coroutine for one bubble. End and cancel both reset the offset, so each
     * swipe is judged on its own.
     */
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                if (abs(messageDragX.floatValue) > 120f) replyingToMessage.value = msg
                messageDragX.floatValue = 0f
            },
            onDragCancel = { messageDragX.floatValue = 0f }
        ) { change, dragAmount ->
            change.consume()
            // Drag deltas add up in pixels. For example, 50 + 40 + 45 = 135, which is more than
            // 120, so reply is set on release. A total of -135 also passes, because the check uses
            // the absolute value.
            messageDragX.floatValue += dragAmount
        }
    }
}

/** Long press on a bubble opens the message dialog for it. */
private class MessageLongPressAction(
    private val msg: ChatMessage,
    private val messageToManage: MutableState<ChatMessage?>
) : () -> Unit {
    /**
     * Replaces any message already being managed with this one. Setting it again to the same
     * message leaves the value unchanged.
     */
    override fun invoke() {
        messageToManage.value = msg
    }
}

/** A plain tap on a bubble does nothing; media bubbles handle their own taps. */
private val messageClickAction: () -> Unit = {}
