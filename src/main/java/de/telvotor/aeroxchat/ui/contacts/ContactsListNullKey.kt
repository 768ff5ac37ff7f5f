/*
 * A function that ignores its argument and always returns null.
 */
package de.telvotor.aeroxchat.ui.contacts

object ContactsListNullKey : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
