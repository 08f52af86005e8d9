/*
 * Converts between 64-bit NTP wire timestamps and millisecond times, and validates a server reply
 * against the request it answers. parse checks the header, the echoed timestamp and the sanity
 * fields in order, then reads the server receive and transmit times through timestamp and packs
 * them with the caller's send and arrival times into a ClockSample.
 */
package cc.runtick.app.core

import java.nio.ByteBuffer
import kotlin.math.floor

object NtpPacket {
    private fun timestampWord(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        // Reads four bytes big-endian as an unsigned value; masking with 0xff stops sign-extended
        // bytes from corrupting the higher bits.
        repeat(4) { value = (value shl 8) or (bytes[offset + it].toLong() and 0xff) }
        return value
    }

    fun timestamp(bytes: ByteArray, at: Int, pivotMs: Double): Double {
        val secondWord = timestampWord(bytes, at).toDouble()
        val pivotNtpSeconds = pivotMs / 1_000.0 + 2208988800.0
        // Place the 32-bit seconds value in the NTP era closest to the pivot time
        val secondEpoch = secondWord + 4_294_967_296.0 * Math.rint((pivotNtpSeconds - secondWord) / 4_294_967_296.0)
        // Adds the 32-bit fraction field, so a fraction word of 2147483648 contributes half a
        // second.
        val seconds = secondEpoch - 2208988800.0 + timestampWord(bytes, at + 4) / 4_294_967_296.0
        return seconds * 1_000.0
    }

    fun write(bytes: ByteArray, at: Int, utcMs: Double) {
        val ntpSecondsFp = utcMs / 1_000.0 + 2208988800.0
        val seconds = floor(ntpSecondsFp).toLong()
        // The sub-second part is scaled by 2^32, so 0.25 s becomes 1073741824.
        val fraction = ((ntpSecondsFp - floor(ntpSecondsFp)) * 4_294_967_296.0).toLong()
        repeat(4) {
            bytes[at + it] = (seconds ushr ((3 - it) * 8)).toByte()
            bytes[at + 4 + it] = (fraction ushr ((3 - it) * 8)).toByte()
        }
    }

    fun parse(bytes: ByteArray, request: ByteArray, t1: Double, t4: Double): ClockSample {
        require(bytes.size >= 48) { "NTP short packet" }
        val first = bytes[0].toInt() and 0xff
        val version = (first ushr 3) and 7
        require(version in 3..4 && (first and 7) == 4) { "NTP version/mode" }
        // The server echoes our transmit timestamp as its originate timestamp
        require((24..31).all { bytes[it] == request[it + 16] }) { "NTP originate mismatch" }
        val stratum = bytes[1].toInt() and 0xff
        // Stratum 0 is a Kiss-o'-Death reply: its four-character code sits in the reference field
        // and byte 2 carries the poll value.
        if (stratum == 0) throw Kiss(String(bytes, 12, 4, Charsets.US_ASCII), bytes[2].toInt())
        // A leap indicator of 3 marks the server as unsynchronized.
        require(first ushr 6 != 3 && stratum in 1..15) { "NTP unsynchronized" }
        require((32..39).any { bytes[it] != 0.toByte() } && (40..47).any { bytes[it] != 0.toByte() }) {
            "NTP zero timestamp"
        }
        val serverReceivedAt = timestamp(bytes, 32, t1)
        val serverSentAt = timestamp(bytes, 40, t1)
        // The server may take at most 1.5 s between receive and transmit, and the reply cannot
        // arrive before the request left.
        require(serverSentAt >= serverReceivedAt && serverSentAt - serverReceivedAt <= 1_500 && t4 >= t1) {
            "NTP invalid time order"
        }
        val rootDelay = ByteBuffer.wrap(bytes, 4, 4).int / 65_536.0 * 1_000.0
        val rootDispersion = (ByteBuffer.wrap(bytes, 8, 4).int.toLong() and 0xffffffffL) / 65_536.0 * 1_000.0
        require(rootDelay >= 0 && rootDelay <= 1_000 && rootDispersion <= 1_000) { "NTP root distance" }
        val sample = ClockSample(t1, t4, serverReceivedAt, serverSentAt,
            rootDelay / 2.0 + rootDispersion)
        require((t4 - t1) - (serverSentAt - serverReceivedAt) >= -0.001) { "NTP negative RTT" }
        return sample
    }

    class Kiss(val code: String, val poll: Int) : Exception("NTP Kiss-o'-Death: $code")
}
