/*
 * Draws three navigation bar tabs that share one MutableIntState. Each tab reads that value to
 * decide whether it is selected and writes its own index into it when clicked, so the tab row both
 * shows and changes the current destination.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChecklistRtl
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import cc.runtick.app.core.User

// Tabs are shown in the order 0, 2, 1 of the destination index.
@Composable
internal fun RowScope.RootNavigationBarContent(
    destination: MutableIntState,
    user: State<User?>,
) {
    // A value outside 0, 1 and 2 leaves every tab unselected.
    NavigationBarItem(
        selected = destination.intValue == 0,
        onClick = { destination.intValue = 0 },
        icon = { Icon(Icons.Filled.Timer, "Timeline") },
        label = { Text("Timeline") },
        colors = tabColors(),
    )
    NavigationBarItem(
        selected = destination.intValue == 2,
        onClick = { destination.intValue = 2 },
        icon = { Icon(Icons.Filled.ChecklistRtl, "Finished") },
        label = { Text("Finished") },
        colors = tabColors(),
    )
    NavigationBarItem(
        selected = destination.intValue == 1,
        onClick  = { destination.intValue = 1 },
        icon     = {
            val current = user.value
            UserAvatar(current?.avatar, current?.loginId ?: "", 28.dp)
        },
        label = { Text("Profile") },
        colors = tabColors(),
    )
}

/** Selected tabs in ink on an aqua indicator, the others muted. */
@Composable
private fun tabColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = RT.ink,
    selectedTextColor = RT.ink,
    indicatorColor = RT.aqua.copy(alpha = 0.35f),
    unselectedIconColor = RT.muted,
    unselectedTextColor = RT.muted,
)
