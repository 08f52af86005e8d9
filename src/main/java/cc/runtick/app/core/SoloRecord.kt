package cc.runtick.app.core

import kotlinx.serialization.Serializable

/**
 * 本地成绩记录。
 */
@Serializable
data class SoloRecord(
    val id: String,
    val createdAt: Double,
    val reactionMs: Double? = null,
    val reactionStatus: String,
)
