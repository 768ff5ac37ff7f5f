/*
 * Opens one contact's chat from local storage. It resets that contact's unread counter in the
 * stored contact list, then reads the saved messages and, on the main dispatcher, replaces the
 * shared message list with them. If no start notice is found, it adds one and saves it.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.util.LocalStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatLoader(
    private val context: Context,
    private val contact: Contact,
    private val messages: SnapshotStateList<ChatMessage>,
    private val uiState: State<OnboardingUiState>
) {
    suspend operator fun invoke() {
        val allContacts = LocalStorageManager.getContacts(context)
        // Only the entry with a matching trivorId and a positive unreadCount is copied with
        // unreadCount 0. All other entries pass through unchanged, and the whole list is saved
        // even when nothing changed.
        val updatedContacts = allContacts.map {
            if (it.trivorId == contact.trivorId && it.unreadCount > 0) {
                it.copy(unreadCount = 0)
            } else {
                it
            }
        }
        LocalStorageManager.saveContacts(context, updatedContacts)

        val loaded = LocalStorageManager.getChatMessages(context, contact.trivorId)
        withContext(Dispatchers.Main) {
            // Clearing before addAll means running this again replaces the list rather than
            // appending a second copy.
            messages.clear()
            messages.addAll(loaded)
            // Add the start notice once if the chat has none yet
            if (messages.none { it.text == "Chat gestartet" || it.text.contains("E2EE-Verbindung") }) {
                // The id is fixed per contact, for example init_notice_ followed by the contact's
                // trivorId.
                val initMsg = ChatMessage(
                    "init_notice_${contact.trivorId}",
                    contact.trivorId,
                    uiState.value.trivorId,
                    "Chat gestartet",
                    1L,
                    false
                )
                messages.add(initMsg)
                // Saving the notice means the check above finds it on the next load, so it is not
                // added twice.
                LocalStorageManager.saveChatMessage(context, contact.trivorId, initMsg)
            }
        }
    }
}
