package com.beltavik.enhance.abdm

import ir.amirab.downloader.connection.UserAgentProvider

/**
 * Supplies no user agent of its own.
 */
class NullUserAgentProvider : UserAgentProvider {
    /**
     * Returns the same null on every call and keeps no state.
     */
    override fun getUserAgent(): String? = null
}
