/*
 * Serializable reaction outcome: an optional time in milliseconds plus a required status.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class ReactionResult(
    val reactionMs: Double? = null,
    val reactionStatus: String,
)
