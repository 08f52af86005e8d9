/*
 * Queries NTP servers in turn and turns a run of timed exchanges into a ClockMapping that ties the
 * monotonic clock to UTC. synchronize walks config.servers and paces every request by intervalMs
 * through the shared lastRequest, even across servers. It keeps samples whose round-trip time fits
 * maxRttMs until validSamples is reached. Samples come from the injected exchange when one is
 * given, otherwise from request over UDP. Kiss replies block servers through blockedUntil and
 * denied, which persist across calls on one instance; if every server fails, the collected reasons
 * are thrown together.
 */
package cc.runtick.app.core

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference

class NtpClient(
    private val config: NtpConfig = NtpConfig(),
    private val exchange: (suspend (String) -> ClockSample)? = null,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    // Maps a server to the monotonic time before which it is skipped; a missing entry reads as
    // 0.0, so the server is not blocked.
    private val blockedUntil = mutableMapOf<String, Double>()
    private val denied = mutableSetOf<String>()
    // Negative infinity makes the first computed wait negative, so the very first request is never
    // paused.
    private var lastRequest = Double.NEGATIVE_INFINITY

    suspend fun synchronize(progress: (Int) -> Unit = {}): ClockMapping {
        // Fails with IllegalArgumentException before any network traffic, for example when fewer
        // than three samples or an interval under 16 seconds is configured.
        require(
            config.validSamples >= 3 && config.maxAttempts >= config.validSamples && config.intervalMs >= 16_000L &&
                config.timeoutMs in 1..60_000 && config.consecutiveFailureLimit >= 1 && config.servers.isNotEmpty() &&
                config.driftPpm.isFinite() && config.driftPpm >= 0.0 && config.maximumAgeMs > 0.0 &&
                config.maximumUncertaintyMs > 0.0
        )
        val failures = mutableListOf<String>()
        for (server in config.servers) {
            if (server in denied || MonotonicClock.now() < (blockedUntil[server] ?: 0.0)) continue
            val samples = mutableListOf<ClockSample>()
            var failureRun = 0
            for (attempt in 0 until config.maxAttempts) {
                currentCoroutineContext().ensureActive()
                // Pacing example: with intervalMs 16000 and the last request 10000 ms ago, wait is
                // 6000 and pause receives 6000.
                val wait = config.intervalMs.toDouble() - (MonotonicClock.now() - lastRequest)
                if (wait > 0) pause(ceil(wait).toLong())
                lastRequest = MonotonicClock.now()
                try {
                    val sample = exchange?.invoke(server) ?: request(server)
                    // Example: sentAt 100, serverReceivedAt 150, serverSentAt 152, receivedAt 110
                    // gives rtt 110 - 100 - 2 = 8 and offset ((150 - 100) + (152 - 110)) / 2 = 46.
                    val rtt = sample.receivedAt - sample.sentAt - (sample.serverSentAt - sample.serverReceivedAt)
                    val offset = ((sample.serverReceivedAt - sample.sentAt) + (sample.serverSentAt - sample.receivedAt)) / 2
                    // Any reply resets the failure run, even one later dropped for a high
                    // round-trip time.
                    failureRun = 0
                    Log.d("RunTickNTP", "$server rtt=$rtt offset=$offset")
                    if (rtt <= config.maxRttMs) samples += sample
                    progress(samples.size)
                    if (samples.size >= config.validSamples) {
                        // The require below runs inside this try, so a mapping that is not fresh
                        // is caught as an ordinary failure and sampling continues.
                        val quality = NtpQuality.select(samples, config.driftPpm)
                        val offsets = samples.map { ((it.serverReceivedAt - it.sentAt) + (it.serverSentAt - it.receivedAt)) / 2 }
                        if (offsets.max() - offsets.min() > config.maxSpreadMs) {
                            failures += "$server: unstable offsets"
                            break
                        }
                        val now = MonotonicClock.now()
                        return quality.copy(
                            validSamples = samples.size,
                            server = server,
                            driftPpm = config.driftPpm,
                            maximumAgeMs = config.maximumAgeMs,
                            maximumUncertaintyMs = config.maximumUncertaintyMs,
                            referenceMono = MonotonicClock.nanosAt(now),
                            referenceUTC = now + quality.offsetMs,
                        ).also { require(it.fresh) { "NTP uncertainty budget exceeded" } }
                    }
                } catch (error: CancellationException) {
                    // Rethrown first so that cancellation is never counted as a server failure.
                    throw error
                } catch (error: NtpPacket.Kiss) {
                    if (error.code == "DENY" || error.code == "RSTR") denied += server
                    // Example: poll 6 blocks for 2^6 × 1000 = 64000 ms; poll 4 would give 16000,
                    // which is raised to the 60000 ms floor.
                    blockedUntil[server] = MonotonicClock.now() + max(60_000.0, 2.0.pow(error.poll.coerceIn(4, 17)) * 1000)
                    failures += "$server: ${error.message}"
                    break
                } catch (error: Exception) {
                    Log.d("RunTickNTP", "$server error=${error.message}")
                    failures += "$server: ${error.message}"
                    // Only consecutive errors count toward consecutiveFailureLimit, because each
                    // successful exchange resets the run.
                    failureRun++
                    if (failureRun >= config.consecutiveFailureLimit) break
                }
            }
            // This line is reached after every exit from the attempt loop that did not return,
            // including the breaks above.
            failures += "$server: accepted ${samples.size}/${config.validSamples} samples; quality not accepted"
        }
        error("NTP unavailable: ${failures.joinToString()}")
    }

    // Blocking socket calls run on the IO dispatcher; the captured context lets the loop check for
    // cancellation from inside the callback.
    private suspend fun request(server: String): ClockSample = withContext(Dispatchers.IO) {
        val context = currentCoroutineContext()
        suspendCancellableCoroutine { continuation ->
            val active = AtomicReference<DatagramSocket?>()
            // Closing the active socket on cancellation makes a blocked receive fail at once
            // instead of waiting out its timeout.
            continuation.invokeOnCancellation { active.getAndSet(null)?.close() }
            try {
                // One deadline covers all resolved addresses, so trying more addresses never
                // extends the total time.
                val deadline = MonotonicClock.now() + config.timeoutMs
                var lastError: Exception? = null
                for (address in InetAddress.getAllByName(server)) {
                    context.ensureActive()
                    try {
                        DatagramSocket().use { socket ->
                            active.set(socket)
                            context.ensureActive()
                            val initialRemaining = deadline - MonotonicClock.now()
                            if (initialRemaining <= 0) throw SocketTimeoutException("NTP request deadline exceeded")
                            // Rounded up and kept at least 1 ms, because a socket timeout of 0
                            // means wait forever.
                            socket.soTimeout = ceil(initialRemaining).toInt().coerceAtLeast(1)
                            socket.connect(address, 123)
                            // LI 0, version 4, client mode
                            val packet = ByteArray(48).also { it[0] = 0x23 }
                            val sentAt = MonotonicClock.now()
                            // Transmit timestamp field
                            NtpPacket.write(packet, 40, sentAt)
                            socket.send(DatagramPacket(packet, 48))
                            // Replies may be longer than 48 bytes; copyOf trims the buffer to the
                            // received length before parsing.
                            val incoming = DatagramPacket(ByteArray(512), 512)
                            socket.receive(incoming)
                            val receivedAt = MonotonicClock.now()
                            context.ensureActive()
                            return@suspendCancellableCoroutine continuation.resume(
                                NtpPacket.parse(incoming.data.copyOf(incoming.length), packet, sentAt, receivedAt)
                            )
                        }
                    } catch (error: NtpPacket.Kiss) {
                        // Kiss replies, cancellation and argument errors escape the address loop;
                        // any other error moves on to the next address.
                        throw error
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: IllegalArgumentException) {
                        throw error
                    } catch (error: Exception) {
                        lastError = error
                    } finally {
                        active.set(null)
                    }
                }
                // An empty DNS result leaves lastError null, which gives an IllegalStateException.
                throw lastError ?: IllegalStateException("NTP DNS empty")
            } catch (error: Exception) {
                // The isActive check avoids resuming a continuation that cancellation has already
                // completed.
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }
}
