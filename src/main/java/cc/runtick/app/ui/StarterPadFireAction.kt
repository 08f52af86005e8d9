/*
 * Wraps model.fire() as a suspend function object that callers invoke like a function.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.RoomModel

internal class StarterPadFireAction(
    private val model: RoomModel
) {
    suspend operator fun invoke() {
        model.fire()
    }
}
