/*
 * The sign-in screen: brand, a short hero, the login form and the model's error text.
 */
package cc.runtick.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AppModel

@Composable
fun LoginView(model: AppModel) {
    val scope = rememberCoroutineScope()
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = model.loadingFlow.collectAsState()
    val error = model.errorFlow.collectAsState().value
    RTPage {
        RTBrand(Modifier.rtEntrance(0))
        RTHero("账号", "欢迎使用 RunTick", Modifier.rtEntrance(40), "用自定义 ID 登录，两台手机即可开始计时。")
        RTCard(modifier = Modifier.rtEntrance(80)) {
            LoginFormContent(scope, model, login, password, loading).Content()
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}
