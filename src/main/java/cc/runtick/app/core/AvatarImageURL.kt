/*
 * Maps an avatar filename to an image URL, or null when it is not a plain .png name. A run can
 * point the two hosts elsewhere through the JVM system properties runtick.avatarDownloadUrl and
 * runtick.avatarApiUrl (URL prefixes ending in "/"); without them the given URLs are used.
 */
package cc.runtick.app.core

import java.net.URLEncoder

object AvatarImageURL {
    fun make(filename: String?): String? {
        val clean = filename ?: return null
        // Rejects ".png" with no stem, and any "..".
        if (clean.length <= 4 || !clean.endsWith(".png") || clean.contains("..")) return null
        val safe = " ._-"
        // Only ASCII letters, digits and a few separators are accepted
        if (clean.any { it !in 'a'..'z' && it !in 'A'..'Z' && it !in '0'..'9' && it !in safe }) return null

        // "default.png" and names with spaces or uppercase use the download host, percent-encoded
        // with spaces as %20.
        if (clean == "default.png" || clean.contains(" ") || clean.lowercase() != clean) {
            val encoded = URLEncoder.encode(clean, "UTF-8")
                .replace("+", "%20")
            return (System.getProperty("runtick.avatarDownloadUrl") ?: "https://download.appservice.example/avatar/") + encoded
        }
        return (System.getProperty("runtick.avatarApiUrl") ?: "https://api.appservice.example/api/avatars/") + clean
    }
}
