/*
 * Serializable member entry where only loginId is required; online defaults to false when absent,
 * and the other fields default to null.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class MemberState(
    val loginId: String,
    val deviceRole: String? = null,
    val online: Boolean = false,
    val role: String? = null,
    val avatar: String? = null
)
