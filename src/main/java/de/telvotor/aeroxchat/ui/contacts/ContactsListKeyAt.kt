/*
 * Returns the key computed for the item at a given index.
 */
package de.telvotor.aeroxchat.ui.contacts

class ContactsListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
