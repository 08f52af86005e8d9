/*
 * Wraps model.beginRecording(false) as a suspend function object that callers invoke directly.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal class RoomViewRecordAction(
    private val model: RoomModel
) {
    suspend operator fun invoke() {
        model.beginRecording(false)
    }
}
