// Replacement for the ABDM downloader (not served by any registry): proxy choice per URL.
package ir.amirab.downloader.connection.proxy

sealed class ProxyStrategy {
    /** No proxy (java.net.Proxy.NO_PROXY). */
    object Direct : ProxyStrategy() {
        override fun toString() = "Direct"
    }
}

interface ProxyStrategyProvider {
    fun getProxyStrategyFor(url: String): ProxyStrategy
}
