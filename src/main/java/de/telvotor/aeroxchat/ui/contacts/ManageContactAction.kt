/*
 * When invoked, it writes the bound contact into shared Compose state, marking it as the contact
 * to manage.
 */
package de.telvotor.aeroxchat.ui.contacts

import androidx.compose.runtime.MutableState
import de.telvotor.aeroxchat.model.Contact

class ManageContactAction(
    private val contact: Contact,
    private val contactToManage: MutableState<Contact?>
) : () -> Unit {
    override fun invoke() {
        contactToManage.value = contact
    }
}
