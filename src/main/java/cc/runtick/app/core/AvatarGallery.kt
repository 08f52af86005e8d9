/*
 * Serializable wrapper holding the list of avatar options.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AvatarGallery(
    val avatars: List<AvatarOption>
)
