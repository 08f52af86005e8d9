/*
 * Holds the server base URL as a compile-time constant.
 */
package cc.runtick.app.core

internal object AppConfiguration {
    const val SERVER_URL = "https://app.timesync.example/"
}
