/*
 * Logs in through model.perform and then clears the password; if login throws, the clearing line
 * is skipped and the password stays.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableState

import cc.runtick.app.services.AppModel

import kotlinx.coroutines.CoroutineScope

// 登录成功后清空密码
internal suspend fun CoroutineScope.loginViewLogin(
    model: AppModel,
    login: MutableState<String>,
    password: MutableState<String>,
) {
    model.perform {
        model.login(login.value, password.value)
        password.value = ""
    }
}
