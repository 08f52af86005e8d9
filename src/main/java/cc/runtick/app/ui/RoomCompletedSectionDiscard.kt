/*
 * Sends the "discard" race action to the room model when invoked.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal suspend fun RoomCompletedSectionDiscard(model: RoomModel) {
    model.raceAction("discard")
}
