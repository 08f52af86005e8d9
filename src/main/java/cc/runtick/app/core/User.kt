/*
 * Serializable user record; avatar defaults to null, so decoded input may omit it.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Long,
    val loginId: String,
    val avatar: String? = null
)
