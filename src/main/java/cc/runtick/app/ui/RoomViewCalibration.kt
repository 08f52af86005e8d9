/*
 * Suspending helper that runs the room model's calibrate call with true.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal suspend fun calibrateRoom(model: RoomModel) {
    model.calibrate(true)
}
