// Replacement for the ABDM downloader (not served by any registry): the default user agent source.
package ir.amirab.downloader.connection

interface UserAgentProvider {
    /** The User-Agent sent when the item has none of its own; null sends none. */
    fun getUserAgent(): String?
}
