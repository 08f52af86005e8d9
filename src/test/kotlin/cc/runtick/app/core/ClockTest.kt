/*
 * Tests the clock-synchronisation code. ClockMapping is built by averaging round-trip samples,
 * then projected and aged along the monotonic clock. The HTTP time protocol has reply checks,
 * retry delays and sample selection, and NtpPacket has encoding and reply validation.
 * SuningTimeClient and NtpClient take their sampler as a lambda, so each test scripts replies,
 * failures and rate limits without a network. NtpClient's pause is a no-op, so its waits cost
 * nothing.
 */
package cc.runtick.app.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    /** A round trip sent at t with the given RTT, seen by a server whose clock runs offset ahead. */
    private fun sample(t: Double, rtt: Double, offset: Double) = ClockSample(t, t + rtt, t + rtt / 2 + offset, t + rtt / 2 + offset)

    @Test
    fun averageMapsOffsetsAndRejectsUnusableSamples() {
        // Offsets 100 and 104 average to 102. The expected uncertainty is 8 ms, written as half
        // the 10 ms RTT plus 2 plus 1.
        val mapping = ClockMapping.average(listOf(sample(0.0, 10.0, 100.0), sample(20.0, 10.0, 104.0)))
        assertEquals(102.0, mapping.offsetMs, 1e-9)
        assertEquals(10.0 / 2 + 2 + 1, mapping.uncertaintyMs, 1e-9)
        assertEquals(1_102.0, mapping.utcAt(1_000.0), 1e-9)
        assertTrue(mapping.fresh)
        // Each of these must be rejected: no samples, a reply received 5 ms before it was sent,
        // and a 600 ms round trip.
        for (bad in listOf(emptyList(), listOf(ClockSample(0.0, -5.0, 1.0, 1.0)), listOf(sample(0.0, 600.0, 0.0)))) {
            assertThrows(ClientError::class.java) { ClockMapping.average(bad) }
        }
    }

    @Test
    fun referencedMappingFollowsTheMonotonicClockAndAges() {
        val now = MonotonicClock.now()
        // Anchored at now with UTC 50 000, so utcAt adds the elapsed monotonic time to that
        // anchor. A frequencyScale of 0.5 counts 2 ms elapsed as 1.
        val mapping = ClockMapping(0.0, 5.0, 1.0, now, referenceMono = MonotonicClock.nanosAt(now), referenceUTC = 50_000.0)
        assertEquals(50_002.0, mapping.utcAt(now + 2.0), 1e-3)
        assertEquals(50_001.0, mapping.copy(frequencyScale = 0.5).utcAt(now + 2.0), 1e-3)
        // Sampled 100 s ago, the estimated uncertainty has grown to 10 ms and the mapping is still
        // fresh. Sampled 130 s ago, it is stale.
        val old = mapping.copy(sampledAtMs = now - 100_000.0)
        assertEquals(10.0, old.estimatedUncertaintyMs, 0.01)
        assertTrue(old.fresh)
        assertFalse(mapping.copy(sampledAtMs = now - 130_000.0).fresh)
    }

    @Test
    fun httpTimeRepliesAreCheckedAndThrottlingBacksOff() {
        val body = """{"api":"time","code":"1","currentTime":1700000000000}"""
        assertEquals(1.7e12, SuningTimeProtocol.timestamp(body, 200, "0"), 0.0)
        // Each is refused: status 500, an age of 3, code 0 instead of 1, and a currentTime of 5.
        for ((text, status, age) in listOf(Triple(body, 500, null), Triple(body, 200, "3"), Triple(body.replace("\"1\"", "\"0\""), 200, null), Triple(body.replace("1700000000000", "5"), 200, null))) {
            assertThrows(IllegalArgumentException::class.java) { SuningTimeProtocol.timestamp(text, status, age) }
        }
        assertNull(SuningTimeProtocol.retryDelayMs(200, "5"))
        // A 200 needs no retry. A numeric value counts as seconds, so 5 gives 5 000 ms, and 0 is
        // raised to 1 000. An HTTP-date one minute past the epoch, with 30 000 passed in, gives 30
        // 000. An unparseable value gives 60 000.
        assertEquals(5_000.0, SuningTimeProtocol.retryDelayMs(429, "5")!!, 0.0)
        assertEquals(1_000.0, SuningTimeProtocol.retryDelayMs(503, "0")!!, 0.0)
        assertEquals(30_000.0, SuningTimeProtocol.retryDelayMs(503, "Thu, 01 Jan 1970 00:01:00 GMT", 30_000)!!, 0.0)
        assertEquals(60_000.0, SuningTimeProtocol.retryDelayMs(429, "soon")!!, 0.0)
    }

    @Test
    fun selectTakesTheMedianOfTheFastestHalf() {
        val config = SuningTimeConfig(validSamples = 8)
        // Sample i has RTT 10 + i and a server time at the midpoint plus the listed offset. The
        // four fastest (RTT 10 to 13) carry offsets 10, 12, 15 and 20, and the selected offset is
        // 15.
        val samples = listOf(10.0, 12.0, 15.0, 20.0, 30.0, 31.0, 32.0, 33.0).mapIndexed { i, offset ->
            HTTPTimeSample(i * 100.0, i * 100.0 + 10 + i, i * 100.0 + 5 + i / 2.0 + offset)
        }
        val mapping = SuningTimeProtocol.select(samples, config)
        assertEquals(15.0, mapping.offsetMs, 1e-9)
        assertEquals(8, mapping.validSamples)
        // Seven samples fall short of validSamples, and a maxSpreadMs of 10 rejects the same eight
        // samples.
        assertThrows(IllegalArgumentException::class.java) { SuningTimeProtocol.select(samples.take(7), config) }
        assertThrows(IllegalArgumentException::class.java) { SuningTimeProtocol.select(samples, config.copy(maxSpreadMs = 10.0)) }
    }

    @Test
    fun httpClientKeepsOnlyValidSamplesAndHonoursRateLimits() = runBlocking {
        val config = SuningTimeConfig(endpoint = "https://time.test/", validSamples = 3, maxAttempts = 5)
        var server = 1.0e12
        // Five scripted replies must yield three valid samples, and all five get consumed. So both
        // the 301 ms round trip and the backwards entry are discarded.
        val replies = ArrayDeque(listOf(300.0 + 1, 10.0, 10.0, -1.0, 10.0))
        val client = SuningTimeClient(config, {
            // a negative entry is a reply whose server time went backwards
            val rtt = replies.removeFirst()
            val sent = MonotonicClock.now()
            // Server time advances 1 ms per good reply, while a negative entry reports 10 ms
            // before the last one.
            if (rtt >= 0) server += 1.0
            HTTPTimeSample(sent, sent + kotlin.math.abs(rtt), if (rtt < 0) server - 10 else server)
        })
        val mapping = client.synchronize()
        assertEquals(3, mapping.validSamples)
        assertTrue(replies.isEmpty())

        var calls = 0
        val throttled = SuningTimeClient(config, { calls++; throw HTTPTimeRateLimit(5_000.0) })
        // The second synchronize throws without calling the sampler, because the 5 s back-off from
        // the first has not passed, so calls stays 1.
        assertThrows(HTTPTimeRateLimit::class.java) { runBlocking { throttled.synchronize() } }
        assertThrows(HTTPTimeRateLimit::class.java) { runBlocking { throttled.synchronize() } }
        assertEquals(1, calls)
        val failing = SuningTimeClient(config, { error("down") })
        // When every attempt fails, the thrown message carries the underlying error.
        assertTrue(assertThrows(IllegalStateException::class.java) { runBlocking { failing.synchronize() } }.message!!.contains("down"))
    }

    /**
     * Builds a 48-byte server reply. The leap bits go at the top of byte 0, the stratum in byte 1
     * and the kiss code from offset 12. The request's bytes 40 to 48 are echoed at offset 24, and
     * server receive and send times of t1 + 1 000 and t1 + 1 001 go at offsets 32 and 40.
     */
    private fun reply(request: ByteArray, t1: Double, stratum: Int = 2, leap: Int = 0, kiss: String = "") = ByteArray(48).also {
        it[0] = ((leap shl 6) or (4 shl 3) or 4).toByte()
        it[1] = stratum.toByte()
        it[2] = 6
        kiss.toByteArray().copyInto(it, 12)
        request.copyInto(it, 24, 40, 48)
        NtpPacket.write(it, 32, t1 + 1_000.0)
        NtpPacket.write(it, 40, t1 + 1_001.0)
    }

    @Test
    fun ntpPacketsRoundTripAndRepliesAreValidated() {
        val request = ByteArray(48).also { it[0] = 0x23 }
        val t1 = 1_700_000_000_123.25
        NtpPacket.write(request, 40, t1)
        // Writing and reading an NTP timestamp keeps t1 to within 0.001 ms.
        assertEquals(t1, NtpPacket.timestamp(request, 40, t1 + 5_000), 0.001)
        val sample = NtpPacket.parse(reply(request, t1), request, t1, t1 + 8)
        assertEquals(t1 + 1_000.0, sample.serverReceivedAt, 0.001)
        assertEquals(t1 + 1_001.0, sample.serverSentAt, 0.001)
        // Stratum 0 with a kiss code is raised as NtpPacket.Kiss carrying that code. Leap 3, and a
        // reply that does not echo the request's timestamp, are rejected.
        assertEquals("RATE", assertThrows(NtpPacket.Kiss::class.java) { NtpPacket.parse(reply(request, t1, stratum = 0, kiss = "RATE"), request, t1, t1 + 8) }.code)
        assertThrows(IllegalArgumentException::class.java) { NtpPacket.parse(reply(request, t1, leap = 3), request, t1, t1 + 8) }
        assertThrows(IllegalArgumentException::class.java) { NtpPacket.parse(reply(request, t1), ByteArray(48), t1, t1 + 8) }
    }

    @Test
    fun ntpQualityRejectsWideResults() {
        // Eight 4 ms round trips with offsets alternating 50 and 51 select 51. A 30 ms root
        // distance on every sample rejects the set.
        val good = (0 until 8).map { sample(it * 10.0, 4.0, 50.0 + it % 2) }
        assertEquals(51.0, NtpQuality.select(good).offsetMs, 1e-9)
        assertThrows(IllegalArgumentException::class.java) { NtpQuality.select(good.map { it.copy(rootDistanceMs = 30.0) }) }
    }

    @Test
    fun ntpClientSkipsDeniedServersAndReportsFailures() = runBlocking {
        val asked = mutableListOf<String>()
        val config = NtpConfig(servers = listOf("a", "b"))
        val client = NtpClient(config, { server ->
            asked += server
            // Server a answers with a DENY kiss, so all 8 samples come from b at offset 250. a is
            // remembered, and the second synchronize never asks it.
            if (server == "a") throw NtpPacket.Kiss("DENY", 6)
            val now = MonotonicClock.now()
            sample(now, 4.0, 250.0)
        }, pause = {})
        val mapping = client.synchronize()
        assertEquals("b", mapping.server)
        assertEquals(8, mapping.validSamples)
        assertEquals(MonotonicClock.now() + 250.0, mapping.utcAt(MonotonicClock.now()), 1.0)
        asked.clear()
        client.synchronize()
        assertFalse("a" in asked)

        val down = NtpClient(config, { server -> error("$server down") }, pause = {})
        val message = assertThrows(IllegalStateException::class.java) { runBlocking { down.synchronize() } }.message!!
        // With every server failing, the error names each server along with its own message.
        assertTrue(message.contains("a: a down") && message.contains("b: b down"))
    }
}
