/*
 * Saves the typed distance as whole meters; unparsable text such as "12.5" saves 0.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal suspend fun RoomCompletedSectionSave(model: RoomModel, distance: String) {
    val distanceMeters = distance.toIntOrNull() ?: 0

    model.save(distanceMeters)
}
