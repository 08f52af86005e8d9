/*
 * The launcher activity. It keeps the AppModel in an AppHolder ViewModel, so the session outlives
 * configuration changes, and shows the root screen: the brand launch screen over the content,
 * then login, the room, or the lobby / profile / history tabs, with the update dialog on top.
 */
package cc.runtick.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cc.runtick.app.services.AppModel
import cc.runtick.app.ui.HistoryView
import cc.runtick.app.ui.LaunchContainer
import cc.runtick.app.ui.LobbyView
import cc.runtick.app.ui.LoginView
import cc.runtick.app.ui.ProfileView
import cc.runtick.app.ui.RTUpdateDialog
import cc.runtick.app.ui.RoomView
import cc.runtick.app.ui.RootNavigationBarContent

class MainActivity : ComponentActivity() {
    private val holder: AppHolder by viewModels { viewModelFactory { initializer { AppHolder(applicationContext) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppRoot(holder.model) } }
    }
}

@Composable
private fun AppRoot(model: AppModel) {
    LaunchContainer(model) {
        val user = model.userFlow.collectAsState()
        val signedIn = user.value
        val room = model.roomFlow.collectAsState().value
        when {
            signedIn == null -> LoginView(model)
            room != null -> RoomView(model, room)
            else -> {
                // 0 lobby, 1 profile, 2 history
                val destination = remember { mutableIntStateOf(0) }
                Scaffold(bottomBar = { NavigationBar(containerColor = Color.White) { RootNavigationBarContent(destination, user) } }) { padding ->
                    Box(Modifier.padding(padding)) {
                        when (destination.intValue) {
                            1 -> ProfileView(model, signedIn)
                            2 -> HistoryView(model.api!!, signedIn, null) { destination.intValue = 0 }
                            else -> LobbyView(model)
                        }
                    }
                }
            }
        }
    }
    RTUpdateDialog(model)
}
