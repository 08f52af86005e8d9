/*
 * Collects HTTP time samples from the configured HTTPS endpoint until enough valid ones exist,
 * then passes them to SuningTimeProtocol.select to build a ClockMapping. synchronize runs a
 * bounded loop of attempts. Each attempt gets a sample from the injected exchange or from request,
 * which times the round trip on MonotonicClock and parses the response through SuningTimeProtocol.
 * The RTT fields are updated for observers during a run, while blockedUntil carries a rate-limit
 * back-off across calls.
 */
package cc.runtick.app.core

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 只使用 HTTP 响应、响应头与本机单调时钟，不让系统本地时间进入样本。 */
class SuningTimeClient(
    val config: SuningTimeConfig = SuningTimeConfig(),
    private val exchange: (suspend () -> HTTPTimeSample)? = null,
    private val pause: suspend (Long) -> Unit = { delay(it) }
) {
    // Set for every sample, including rejected ones, while averageRTT covers only accepted
    // samples; both are cleared at the start of each run.
    @Volatile var latestRTT: Double? = null
        private set
    @Volatile var averageRTT: Double? = null
        private set
    // A MonotonicClock time before which synchronize refuses to run; negative infinity means no
    // back-off is pending.
    @Volatile private var blockedUntil = Double.NEGATIVE_INFINITY
    // callTimeout bounds the whole call, and with redirects and caching off, a sample always comes
    // from the endpoint's own response.
    private val client = OkHttpClient.Builder()
        .callTimeout(config.timeoutMs, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .cache(null)
        .build()

    // report receives the accepted-sample count, capped at validSamples, and a status line.
    suspend fun synchronize(report: (Int, String) -> Unit = { _, _ -> }): ClockMapping {
        // Fails fast with the remaining wait, without touching the network.
        if (MonotonicClock.now() < blockedUntil) throw HTTPTimeRateLimit(blockedUntil - MonotonicClock.now())
        // An invalid config throws IllegalArgumentException before any request is sent.
        require(
            config.validSamples >= 3 && config.maxAttempts >= config.validSamples &&
                config.intervalMs >= 0L && config.timeoutMs > 0L &&
                config.maxRttMs > 0.0 && config.maxSpreadMs >= 0.0 &&
                config.maximumAgeMs > 0.0 && config.maximumUncertaintyMs > 0.0 &&
                config.endpoint.startsWith("https://")
        ) { "HTTP 校时配置无效" }
        latestRTT = null
        averageRTT = null
        val samples = mutableListOf<HTTPTimeSample>()
        var previousServerUTC: Double? = null
        var lastError = ""
        try {
            // With validSamples 3 and maxAttempts 5, up to two attempts may fail before the run
            // gives up.
            repeat(config.maxAttempts) { attempt ->
                coroutineContext.ensureActive()
                // The pause is skipped before the first attempt.
                if (attempt > 0 && config.intervalMs > 0) pause(config.intervalMs)
                report(samples.size.coerceAtMost(config.validSamples), "苏宁 HTTP · 第 ${attempt + 1} 次请求")
                try {
                    val sample = exchange?.invoke() ?: request()
                    latestRTT = sample.rtt
                    // A sample is accepted only if its RTT lies in 0..maxRttMs, its offset is
                    // finite, and its server UTC is strictly later than the previous accepted one;
                    // the first sample passes that last check because the null comparison yields
                    // null.
                    val valid = sample.rtt in 0.0..config.maxRttMs &&
                        sample.offset.isFinite() && previousServerUTC?.let { sample.serverUTC > it } != false
                    // This goes to the generic catch, so it is recorded as lastError and the loop
                    // continues.
                    if (!valid) throw IllegalArgumentException("延迟超标或服务器时间未推进")
                    previousServerUTC = sample.serverUTC
                    samples.add(sample)
                    averageRTT = samples.map { it.rtt }.average()
                    report(
                        samples.size.coerceAtMost(config.validSamples),
                        "苏宁 HTTP · RTT %.1f ms · Offset %.1f ms".format(sample.rtt, sample.offset)
                    )
                    if (samples.size >= config.validSamples) {
                        val mapping = SuningTimeProtocol.select(samples.takeLast(config.validSamples), config)
                        report(config.validSamples, "苏宁 HTTP · 校时完成，实际精度未经验证")
                        return mapping
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: HTTPTimeRateLimit) {
                    throw error
                } catch (error: Exception) {
                    lastError = error.message ?: "请求失败"
                    report(samples.size.coerceAtMost(config.validSamples), "苏宁 HTTP · $lastError")
                }
            }
        } catch (error: HTTPTimeRateLimit) {
            // Stores the back-off so the next synchronize call is refused at its first check.
            blockedUntil = MonotonicClock.now() + error.delayMs
            report(samples.size.coerceAtMost(config.validSamples), error.message ?: "HTTP 时间源限流")
            throw error
        }
        // Reached only after every attempt is used without enough valid samples.
        throw IllegalStateException("苏宁 HTTP 有效样本或质量不足（${samples.size.coerceAtMost(config.validSamples)}/${config.validSamples}）：$lastError")
    }

    private suspend fun request(): HTTPTimeSample = suspendCancellableCoroutine { continuation ->
        val url = config.endpoint.toHttpUrl().newBuilder()
            .addQueryParameter("_runtick", UUID.randomUUID().toString())
            .build()
        val call = client.newCall(
            Request.Builder().url(url)
                .header("Cache-Control", "no-cache, no-store")
                .header("Pragma", "no-cache")
                .build()
        )
        // Cancelling the coroutine cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        // receivedAt is taken after the body is read, so the RTT includes the body transfer.
        val sentAt = MonotonicClock.now()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The isActive check prevents resuming a continuation that was already cancelled.
                if (continuation.isActive) continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use { value ->
                        SuningTimeProtocol.retryDelayMs(value.code, value.header("Retry-After"))?.let {
                            // Captured by runCatching and resumed as a failure, so it reaches
                            // synchronize's rate-limit handler.
                            throw HTTPTimeRateLimit(it)
                        }
                        val body = value.body ?: throw IllegalStateException("HTTP 时间响应为空")
                        val source = body.source()
                        // Buffers at most one byte past the limit; a 20000-byte body leaves 16385
                        // bytes buffered and is rejected.
                        source.request(16_385)
                        if (source.buffer.size > 16_384) throw IllegalArgumentException("HTTP 时间响应过长")
                        val text = source.readUtf8()
                        HTTPTimeSample(
                            sent = sentAt,
                            received = MonotonicClock.now(),
                            serverUTC = SuningTimeProtocol.timestamp(
                                text,
                                value.code,
                                value.header("Age")
                            )
                        )
                    }
                }
                // Resumes with either the parsed sample or the captured exception.
                if (continuation.isActive) continuation.resumeWith(result)
            }
        })
    }
}
