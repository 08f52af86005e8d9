/*
 * Sends the "discard" race action to the room model when invoked.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

private suspend fun RoomCompletedSection(model: RoomModel) {
    model.raceAction("discard")
}
