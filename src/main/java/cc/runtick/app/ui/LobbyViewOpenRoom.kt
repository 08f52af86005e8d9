/*
 * Runs openCurrentRoom and then scheduleSync, in that order, inside one model.perform call.
 */
package cc.runtick.app.ui

import cc.runtick.app.services.AppModel

import kotlinx.coroutines.CoroutineScope

// 打开当前房间，随后安排同步
internal suspend fun CoroutineScope.lobbyViewOpenRoom(model: AppModel) {
    model.perform {
        model.openCurrentRoom()
        model.scheduleSync()
    }
}
