/*
 * Starts a simulator calibration on the room model when invoked.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

private suspend fun RoomFinishPad(model: RoomModel) {
    model.calibrate(simulator = true)
}
