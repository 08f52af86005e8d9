/*
 * Holds the server base URL. A run can point it at another server through the JVM system property
 * runtick.serverUrl, read once at start; without it the given URL is used.
 */
package cc.runtick.app.core

internal object AppConfiguration {
    val SERVER_URL: String = System.getProperty("runtick.serverUrl") ?: "https://app.timesync.example/"
}
