/*
 * Serializable avatar choice whose title falls back to the filename without its .png suffix.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AvatarOption(
    val filename: String,
    val description: String? = null,
) {
    val title: String get() = description ?: filename.removeSuffix(".png")
}
