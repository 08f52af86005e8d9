/*
 * Draws a two-option role switch inside a BoxWithConstraints. A white pill, half the available
 * width wide, slides under whichever of "start" or "finish" is displayed, and two equal tappable
 * segments sit over it. A tap passes its role string to model.pick, but only while connected and
 * not busy. The caller must invoke this from a BoxWithConstraintsScope so that maxWidth is known.
 */
package cc.runtick.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.services.RoomModel

internal class RoleSelectionCardContent(
    private val displayedRole: String,
    private val connected: Boolean,
    private val busy: Boolean,
    private val model: RoomModel,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Half the width both sizes the pill and is its offset for "finish", so a maxWidth of
        // 320.dp gives a 160.dp pill shifted 160.dp right.
        val half = scope.maxWidth / 2
        // Any role other than "start" targets the right half, so an unexpected value puts the pill
        // under "finish".
        val indicatorOffset by animateDpAsState(
            targetValue = if (displayedRole == "start") 0.dp else half,
            animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
            label = "roleHighlight",
        )

        // 胶囊形底座，随选中的角色滑动
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(half)
                .height(46.dp)
                .background(Color.White, RoundedCornerShape(50)),
        )

        // The Row comes after the Box so it draws on top of it, and its two weight(1f) segments
        // each span half the width, lining up with the pill.
        Row(modifier = Modifier.fillMaxWidth()) {
            listOf("start" to Icons.Filled.DirectionsRun, "finish" to Icons.Filled.Flag).forEach { (role, icon) ->
                val selected = displayedRole == role
                // Both segments share one enabled flag, and while it is false the highlight still
                // follows displayedRole.
                val enabled = connected && !busy
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clickable(enabled = enabled) { model.pick(role) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon keeps one tint in both states, so only the text color shows the
                    // selection.
                    Icon(icon, null, modifier = Modifier.size(16.dp), tint = RT.ink)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        roleTitle(role),
                        color = if (selected) RT.ink else RT.muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
