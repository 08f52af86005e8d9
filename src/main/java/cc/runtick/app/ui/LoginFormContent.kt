/*
 * Renders a login form with an ID field, a masked password field and a submit button. Both fields
 * write each edit straight into caller-owned states, and the button launches submitLogin on the
 * given scope with the model and those states. The loading state is only read here; it disables
 * the button and drives the button's content.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so the form's text survives as long as the caller keeps the passed-in
 * states.
 */
internal class LoginFormContent(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val login: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: State<Boolean>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("用户 ID", color = RT.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            RTTextField(login.value, { login.value = it }, placeholder = "自定义 ID，全局唯一", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("密码", color = RT.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The masking affects only what is shown; password.value keeps the typed text.
            RTTextField(password.value, { password.value = it }, placeholder = "请输入密码", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation())
        }
        // Disabled while a login request is in flight
        RTButton(
            onClick = { scope.launch { loginViewLogin(model, login, password) } },
            enabled = !loading.value,
            secondary = false,
            content = { LoginButtonContent(loading) },
        )
    }
}
