/*
 * Settings handed to NtpClient through NativeTimeSync.configure. Every field has a default, so
 * NtpConfig() gives the stock servers and limits, and copy() can change a single value.
 */
package cc.runtick.app.core

data class NtpConfig(
    val servers: List<String> = listOf("ntp.tencent.com", "ntp.aliyun.com"),
    val timeoutMs: Int = 1500,
    val validSamples: Int = 8,
    val maxAttempts: Int = 12,
    val intervalMs: Long = 16_000,
    val maxRttMs: Double = 100.0,
    val maxSpreadMs: Double = 10.0,
    val consecutiveFailureLimit: Int = 1,
    val driftPpm: Double = 50.0,
    val maximumAgeMs: Double = 120_000.0,
    val maximumUncertaintyMs: Double = 25.0,
)
