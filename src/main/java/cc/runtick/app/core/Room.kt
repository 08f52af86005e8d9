/*
 * Serializable room record keyed by a code, with optional status and creation time.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Room(
    val code: String,
    val status: String? = null,
    val createdAt: String? = null,
)
