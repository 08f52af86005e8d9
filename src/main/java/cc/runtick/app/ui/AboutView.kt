/*
 * The about page: AboutViewContent in a card, opening links through the platform UriHandler.
 */
package cc.runtick.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

@Composable
fun AboutView(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val uriHandler = LocalUriHandler.current
    RTPage {
        TextButton(onBack) { Text("返回") }
        RTBrand()
        RTCard("关于") { AboutViewContent(uriHandler)() }
        RTBrandFooter()
    }
}
