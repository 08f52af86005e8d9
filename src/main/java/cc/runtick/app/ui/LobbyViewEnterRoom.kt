/*
 * Launches a coroutine in the receiver scope that runs model.enter through model.perform; the
 * caller returns without waiting.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 进入房间
internal fun CoroutineScope.enterRoom(
    model: AppModel,
    codeValue: String,
) {
    launch {
        model.perform {
            model.enter(codeValue)
        }
    }
}
