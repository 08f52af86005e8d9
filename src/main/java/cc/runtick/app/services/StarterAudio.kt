/*
 * Plays a timed three-stage start sequence through one streaming AudioTrack and tells the caller
 * when each stage sounds. fire loads the stage clips from raw WAV resources and plans their start
 * times from sampled delays or from times the caller supplies. A background coroutine then writes
 * silence and PCM so that each clip lands on its planned frame. Meanwhile fire estimates output
 * latency and suspends until each shifted start to emit cues. A generation counter shared with
 * stop lets a later stop or fire end a running sequence.
 */
package cc.runtick.app.services

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import cc.runtick.app.core.ClientError
import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.StageDelay
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StarterAudio(private val context: Context) {
    /**
     * Incremented by every stop and every fire; a running fire keeps its own ticket and treats any
     * later value as cancellation.
     */
    private val generation = AtomicLong(0L)
    private var scope: CoroutineScope? = null
    private var track: AudioTrack? = null

    /**
     * Bumps the counter first so fire's latency and cue loops notice, then cancels the writer
     * coroutine and releases the track.
     */
    fun stop() {
        generation.incrementAndGet()
        scope?.cancel()
        scope = null
        track?.let {
            // pause can throw on a track in a bad state, so it is wrapped so that release still
            // runs.
            runCatching { it.pause() }
            it.release()
        }
        track = null
    }

    /**
     * Suspends until the last cue and returns the latency-shifted gun time paired with a fixed
     * 20.0, or throws CancellationException if stop or another fire intervenes.
     */
    suspend fun fire(
        clicked: Double,
        delays: List<StageDelay>,
        onCue: (String) -> Unit,
        onDeadline: (Double?) -> Unit = {},
        scheduledTimes: List<Double>? = null
    ): Pair<Double, Double> {
        // Tears down any earlier sequence's track and coroutine before building new ones.
        stop()
        val names = listOf("on_your_marks", "set", "gun")
        if (delays.size != 3 || delays.any { !it.valid }) {
            throw ClientError(0, null, "等待时间须为 0–10 秒，随机上限不得小于下限")
        }
        // The gun (index 2) always plays and earlier stages only when enabled, giving [2], [1,2],
        // [0,2] or [0,1,2].
        val indexes = (0..2).filter { it == 2 || delays[it].enabled }
        val clips = indexes.map { loadWav(names[it]) }
        val rate = clips[0].sampleRate
        // All clips feed one track, so they must share sample rate and channel count.
        if (clips.any { it.sampleRate != rate || it.channels != clips[0].channels }) throw ClientError(0, null, "发令音频格式不一致")
        val channels = if (clips[0].channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // Samples are 16-bit, so a frame holds 2 bytes per channel; stereo gives 4.
        val frameBytes = clips[0].channels * 2
        val framesPerMs = rate.toDouble() / 1000.0
        val plannedGaps = indexes.map { delays[it].sample() }
        val now = MonotonicClock.now()
        val planned = ArrayList<Double>()
        // The first start is at least 100 ms after now: a click 2000 ms ago with a 1 s gap gives
        // now+100.
        var nextStart = kotlin.math.max(now + 100, clicked + plannedGaps[0] * 1000.0)
        planned.add(nextStart)
        for (offset in 1 until indexes.size) {
            // A later start is the previous start plus that clip's length plus its gap: 1000 + 800
            // + 1500 = 3300.
            nextStart += clips[offset - 1].durationMs + plannedGaps[offset] * 1000.0
            planned.add(nextStart)
        }
        if (scheduledTimes != null) {
            // Only the count and the first time are checked before the caller's times replace the
            // plan.
            if (scheduledTimes.size != planned.size || scheduledTimes[0] < now + 100) {
                throw ClientError(0, null, "发令准备已超时，请返回房间重新开始")
            }
            planned.clear()
            planned.addAll(scheduledTimes)
        }
        val ticket = generation.incrementAndGet()
        val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = playbackScope
        val minBuffer = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT)
        val audio = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(channels).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(kotlin.math.max(minBuffer * 8, 65536))
            .build()
        track = audio
        audio.play()
        val writeFailure = AtomicReference<Exception?>(null)
        // Stream silence up to each planned start, then the clip, keeping a running frame count.
        playbackScope.launch {
            try {
                var writtenFrames = 0L
                indexes.indices.forEach { offset ->
                    val silentFrames = ((planned[offset] - now) * framesPerMs).roundToLong().coerceAtLeast(0L) - writtenFrames
                    if (silentFrames > 0L) {
                        writeSilence(audio, silentFrames, frameBytes)
                        writtenFrames += silentFrames
                    }
                    writeBytes(audio, clips[offset].pcm)
                    writtenFrames += clips[offset].pcm.size / frameBytes
                }
            } catch (error: Exception) {
                // Kept for the cue loop, so a track error fails fire instead of cueing silence.
                writeFailure.set(error)
            }
        }
        // Estimate output latency from the track's playback timestamp for up to 500 ms.
        var latencyMs = 0.0
        val sampleDeadline = System.nanoTime() + 500_000_000L
        while (System.nanoTime() < sampleDeadline && generation.get() == ticket) {
            val timestamp = AudioTimestamp()
            if (audio.getTimestamp(timestamp) && timestamp.framePosition > 0L) {
                // The offset between when the reported frame actually played and when the plan
                // expected it: frame 4800 at 48 kHz played at now+180 gives 80 ms. If no timestamp
                // arrives within 500 ms, latency stays 0.
                latencyMs = MonotonicClock.fromNanos(timestamp.nanoTime) - timestamp.framePosition.toDouble() * 1000.0 / rate.toDouble() - now
                break
            }
            delay(10L)
        }
        onCue(if (delays[0].enabled) "等待各就位…" else "等待预备…")
        val labels = listOf("各就位", "预备", "砰！")
        indexes.indices.forEach { offset ->
            val wait = planned[offset] + latencyMs - MonotonicClock.now()
            onDeadline(planned[offset] + latencyMs)
            if (wait > 0.0) delay(wait.roundToLong())
            if (generation.get() != ticket) throw CancellationException()
            writeFailure.get()?.let { throw it }
            // Labels are chosen by stage number, not by position in the played list.
            onCue(labels[indexes[offset]])
        }
        // null tells the caller no cue is pending.
        onDeadline(null)
        return planned.last() + latencyMs to 20.0
    }

    private suspend fun writeBytes(track: AudioTrack, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            // A non-blocking write returns 0 when the buffer is full, so the loop retries after 4
            // ms; a negative value is an error code.
            val written = track.write(bytes, offset, bytes.size - offset, AudioTrack.WRITE_NON_BLOCKING)
            if (written > 0) offset += written
            else if (written < 0) throw ClientError(0, null, "发令音频播放失败")
            else delay(4L)
        }
    }

    private suspend fun writeSilence(track: AudioTrack, frames: Long, frameBytes: Int) {
        // One zeroed chunk is reused and remaining counts bytes: 42000 stereo frames is 168000
        // bytes, which is 20 chunks of 8192 plus 4160.
        val silence = ByteArray(SILENCE_CHUNK_BYTES)
        var remaining = frames * frameBytes
        if (remaining <= 0L) return
        var count = minOf(silence.size.toLong(), remaining).toInt()
        while (true) {
            var offset = 0
            while (offset < count) {
                val written = track.write(silence, offset, count - offset, AudioTrack.WRITE_NON_BLOCKING)
                if (written > 0) offset += written
                else if (written < 0) throw ClientError(0, null, "发令音频播放失败")
                else delay(4L)
            }
            remaining -= count
            if (remaining <= 0L) break
            count = minOf(silence.size.toLong(), remaining).toInt()
        }
    }

    private fun loadWav(name: String): WavClip {
        val resources = context.resources
        var resId = resources.getIdentifier(name, "raw", context.packageName)
        // getIdentifier returns 0 when no resource matches, so names with underscores are retried
        // with hyphens.
        if (resId == 0 && name.contains('_')) resId = resources.getIdentifier(name.replace('_', '-'), "raw", context.packageName)
        if (resId == 0) throw ClientError(0, null, "发令原声缺失")
        val data = resources.openRawResource(resId).use { it.readBytes() }
        if (data.size < 12 || String(data, 0, 4, Charsets.US_ASCII) != "RIFF") throw ClientError(0, null, "发令原声缺失")
        // Starts after the 12-byte RIFF header.
        var offset = 12
        var sampleRate = 0
        var channels = 0
        var bits = 0
        var pcm: ByteArray? = null
        // Each chunk has a 4-byte id, a 4-byte little-endian size and a body padded to an even
        // length. The fmt fields sit at body offsets 2, 4 and 14. A later data chunk replaces an
        // earlier one.
        while (offset + 8 <= data.size) {
            val id = String(data, offset, 4, Charsets.US_ASCII)
            val size = readIntLE(data, offset + 4)
            val body = offset + 8
            if (id == "fmt ") {
                channels = readShortLE(data, body + 2)
                sampleRate = readIntLE(data, body + 4)
                bits = readShortLE(data, body + 14)
            } else if (id == "data") {
                // The copy is clipped to the end of the file if the declared size runs past it.
                pcm = data.copyOfRange(body, minOf(body + size, data.size))
            }
            offset = body + size + (size % 2)
        }
        val bytes = pcm
        if (bytes == null || sampleRate <= 0 || channels <= 0 || bits != 16) throw ClientError(0, null, "发令原声缺失")
        // Duration in milliseconds: 96000 bytes of 48 kHz mono is 1000 ms.
        val duration = bytes.size * 1000.0 / (sampleRate * channels * 2)
        return WavClip(sampleRate, channels, bytes, duration)
    }

    /**
     * Masking each byte with 0xff stops sign extension before the bytes are shifted together.
     */
    private fun readIntLE(data: ByteArray, offset: Int) =
        (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8) or ((data[offset + 2].toInt() and 0xff) shl 16) or ((data[offset + 3].toInt() and 0xff) shl 24)

    private fun readShortLE(data: ByteArray, offset: Int) = (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)

    private class WavClip(val sampleRate: Int, val channels: Int, val pcm: ByteArray, val durationMs: Double)

    private companion object {
        const val SILENCE_CHUNK_BYTES = 8192
    }
}
