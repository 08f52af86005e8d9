/*
 * Starts a forced calibration on the room model when invoked.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal suspend fun RoomFinishPadCalibrate(model: RoomModel) {
    model.calibrate(true)
}
