package com.beltavik.enhance.abdm

import ir.amirab.downloader.connection.proxy.ProxyStrategy
import ir.amirab.downloader.connection.proxy.ProxyStrategyProvider

/**
 * Sends every request directly, without a proxy.
 */
class DirectProxyStrategyProvider : ProxyStrategyProvider {
    /**
     * The url is ignored; every address gets the same Direct strategy.
     */
    override fun getProxyStrategyFor(url: String): ProxyStrategy = ProxyStrategy.Direct
}
