/*
 * Key function that returns null for every item it is given.
 */
package de.telvotor.aeroxchat.ui.chat

object ChatScreenItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
