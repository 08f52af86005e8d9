/*
 * Serializable athlete entry; avatar defaults to null when input omits it.
 */
package cc.runtick.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class HistoryAthlete(val id: Long, val loginId: String, val avatar: String? = null)
