/*
 * Serializable state message where only the type tag is required; members and ready default to
 * null when absent.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class HubState(
    val type: String,
    val members: List<MemberState>? = null,
    val ready: Boolean? = null
)
