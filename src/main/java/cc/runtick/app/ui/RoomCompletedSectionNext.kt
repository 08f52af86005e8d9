/*
 * Sends the "next" race action to the room model when invoked.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal suspend fun RoomCompletedSectionNext(model: RoomModel) {
    model.raceAction("next")
}
