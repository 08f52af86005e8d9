/*
 * Holds default time-sampling settings, all overridable through named arguments or copy. The
 * default endpoint can be pointed elsewhere at run time through the JVM system property
 * runtick.timeEndpoint.
 */
package cc.runtick.app.core

data class SuningTimeConfig(
    val endpoint: String = System.getProperty("runtick.timeEndpoint") ?: "https://f.m.suning.com/api/ct.do",
    val validSamples: Int = 8,
    val maxAttempts: Int = 12,
    val timeoutMs: Long = 1500,
    val intervalMs: Long = 0,
    val maxRttMs: Double = 300.0,
    val maxSpreadMs: Double = 50.0,
    val maximumUncertaintyMs: Double = 250.0,
    val maximumAgeMs: Double = 120_000.0,
)
