// Replacement for the ABDM downloader (not served by any registry): download parts (byte ranges).
package ir.amirab.downloader.part

class Parts(val list: List<RangedPart>)

/**
 * The inclusive byte range [from]..[to]; [current] is the next byte to write (to + 1 when done).
 * The engine changes a live part only while holding its monitor; [state] is runtime only.
 */
class RangedPart(from: Long, to: Long, current: Long) {
    @Volatile var from: Long = from
    @Volatile var to: Long = to
    @Volatile var current: Long = current
    @Volatile var state: Int = IDLE

    internal fun snapshot(): RangedPart = synchronized(this) { RangedPart(from, to, current).also { it.state = state } }

    override fun toString() = "RangedPart($from..$to, current=$current, state=$state)"

    companion object {
        const val IDLE = 0
        const val CONNECTING = 1
        const val RECEIVING = 2
        const val FAILED = 4
    }
}
