package de.telvotor.aeroxchat.network

/**
 * The one setting that points the app at another relay: the system property "aeroxchat.relay"
 * (e.g. "http://127.0.0.1:8080"). Unset, every URL stays as the code names it.
 */
internal object RelayEndpoint {
    fun resolve(url: String): String {
        val relay = System.getProperty("aeroxchat.relay")?.trimEnd('/') ?: return url
        return when {
            url.startsWith("https://messenger.example") -> relay + url.removePrefix("https://messenger.example")
            url.startsWith("wss://trivor.example") -> relay.replaceFirst("http", "ws") + url.removePrefix("wss://trivor.example")
            else -> url
        }
    }
}
