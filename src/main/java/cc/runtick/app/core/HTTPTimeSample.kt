/*
 * Holds one HTTP time reading and derives round-trip time and clock offset, assuming equal delay
 * in each direction.
 */
package cc.runtick.app.core

data class HTTPTimeSample(val sent: Double, val received: Double, val serverUTC: Double) {
    val rtt: Double
        get() = received - sent

    /**
     * For example, sent 100, received 140 and serverUTC 150 give a midpoint of 120 and an offset
     * of 30.
     */
    val offset: Double
        get() = serverUTC - (sent + (received - sent) / 2.0)
}
