/*
 * Adapts an item key lambda to take a list index; a non-Number index throws ClassCastException.
 */
package de.telvotor.aeroxchat.ui.chat

class ChatScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        val idx = (index as Number).toInt()
        return key(items[idx])
    }
}
