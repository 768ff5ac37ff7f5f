/*
 * Binds one contact to a click callback and passes that contact to it each time this no-argument
 * function is invoked.
 */
package de.telvotor.aeroxchat.ui.contacts

import de.telvotor.aeroxchat.model.Contact

class ContactClickAction(
    private val onContactClick: (Contact) -> Unit,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        onContactClick(contact)
    }
}
