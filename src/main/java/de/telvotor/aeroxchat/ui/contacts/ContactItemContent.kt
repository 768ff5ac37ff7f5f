package de.telvotor.aeroxchat.ui.contacts

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import kotlinx.coroutines.CoroutineScope

// Row content for the contacts list: renders the contact at the given index of [items].
class ContactItemContent(
    private val items: List<Contact>,
    private val onContactClick: (Contact) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val uiState: State<OnboardingUiState>,
    private val networkClient: SecureNetworkClient,
    private val context: Context,
    private val contactToManage: MutableState<Contact?>,
    private val contacts: SnapshotStateList<Contact>,
) {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException. Each row reads
     * its contact from items, while the contacts list is what the action builders receive. Every
     * handler captures this row's contact, so a click acts on the contact that was rendered. A long
     * press only stores the contact in contactToManage. The action handlers are rebuilt on each
     * composition of the row.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val contact = items[index]
        ContactItem(
            contact = contact,
            onClick = ContactClickAction(onContactClick, contact),
            onLongClick = ManageContactAction(contact, contactToManage),
            // A confirmed request opens its chat right away.
            onConfirm = {
                ConfirmContactRequestAction(
                    coroutineScope = coroutineScope,
                    uiState = uiState,
                    contact = contact,
                    networkClient = networkClient,
                    context = context,
                    contacts = contacts,
                )()
                onContactClick(contact.copy(isPending = false))
            },
            onReject =
                RejectContactAction(
                    coroutineScope = coroutineScope,
                    uiState = uiState,
                    context = context,
                    contact = contact,
                    contacts = contacts,
                    networkClient = networkClient,
                ),
            onCancel =
                CancelContactRequestAction(
                    coroutineScope = coroutineScope,
                    uiState = uiState,
                    context = context,
                    contact = contact,
                    contacts = contacts,
                    networkClient = networkClient,
                ),
        )
    }
}
