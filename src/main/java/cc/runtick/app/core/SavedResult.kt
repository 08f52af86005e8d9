package cc.runtick.app.core

import kotlinx.serialization.Serializable

/**
 * 成绩保存后的摘要:距离、是否为 PB,以及 PB 的提升量(毫秒)。
 */
@Serializable
data class SavedResult(
    val distance: Int,
    val isPb: Boolean,
    val pbImprovementMs: Double? = null,
)
