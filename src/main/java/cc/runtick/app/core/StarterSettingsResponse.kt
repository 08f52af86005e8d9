/*
 * Wraps the list of StageDelay entries as a serializable response body.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class StarterSettingsResponse(
    val starterSettings: List<StageDelay>,
)
