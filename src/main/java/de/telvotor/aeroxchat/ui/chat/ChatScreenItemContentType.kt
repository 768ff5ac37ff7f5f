/*
 * Adapts a content-type lambda to take a list index, looking up items[index] and passing it on.
 */
package de.telvotor.aeroxchat.ui.chat

class ChatScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        val idx = (index as Number).toInt()
        return contentType(items[idx])
    }
}
