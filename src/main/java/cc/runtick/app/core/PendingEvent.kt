/*
 * Serializable queued timing event tagged with its code, race and user.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable data class PendingEvent(val code: String, val raceId: String, val userId: Long, val event: TimingEvent)
