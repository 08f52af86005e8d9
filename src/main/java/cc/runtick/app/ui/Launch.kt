/*
 * Wraps the app content in a timed brand launch screen. LaunchContainer keeps a launching flag
 * that drives both the content's visibility and the overlay's animated alpha, while one effect
 * runs model restoration alongside a fixed delay. BrandLaunchView draws the overlay and runs its
 * own one-time appear animation. Both honour reduce motion by giving their animations a zero
 * duration.
 */
package cc.runtick.app.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/** Shows the animated brand launch screen once at startup, then fades it out over the content. */
@Composable
fun LaunchContainer(model: AppModel, content: @Composable () -> Unit) {
    // Starts true and is only ever set false by the effect below, so the launch screen shows once
    // for as long as this container stays in composition.
    var launching by remember { mutableStateOf(true) }
    val reduceMotion = rememberReduceMotion()
    // With reduce motion the duration is 0, so the overlay vanishes in one frame instead of fading
    // over 350 ms.
    val launchAlpha by animateFloatAsState(
        targetValue = if (launching) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 350, easing = EaseOut),
        label = "launchAlpha",
    )
    Box(Modifier.fillMaxSize()) {
        // Content is composed behind the launch screen from the start and stays mounted,
        // so it is only revealed once the 1300 ms launch window closes.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (launching) 0f else 1f }) { content() }
        // The overlay leaves composition once its fade is nearly finished, rather than staying
        // mounted at zero alpha.
        if (launchAlpha > 0.01f) {
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = launchAlpha }) { BrandLaunchView() }
        }
    }
    LaunchedEffect(Unit) {
        // Restore runs concurrently with the delay, so the screen hides after 1300 ms even when
        // restore is slower. checkAppUpdate waits for both the delay and the restore to finish. If
        // restore throws, await rethrows and checkAppUpdate is skipped.
        val restoration = async { model.restore() }
        delay(1300)
        launching = false
        restoration.await()
        model.checkAppUpdate()
    }
}

/** The brand launch screen: icon, wordmarks and tagline fading and scaling in. */
@Composable
fun BrandLaunchView(modifier: Modifier = Modifier) {
    val reduceMotion = rememberReduceMotion()
    // The flag is flipped on first composition, so appear animates from 0 to 1. With reduce motion
    // the target is already 1 and the duration is 0.
    var appeared by remember { mutableStateOf(false) }
    val appear by animateFloatAsState(
        targetValue = if (appeared || reduceMotion) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 550, easing = EaseOut),
        label = "appear",
    )
    LaunchedEffect(Unit) { appeared = true }
    Box(
        modifier = modifier.fillMaxSize().rtBackdrop(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp)
                .graphicsLayer {
                    alpha = appear
                    // Scale grows from 0.97 at appear 0 to 1.0 at appear 1; halfway, at 0.5, it is
                    // 0.985.
                    scaleX = 0.97f + 0.03f * appear
                    scaleY = 0.97f + 0.03f * appear
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RTBrandIcon()
            Column(
                modifier = Modifier.padding(top = 30.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RTWordmark(fontSize = 30.sp, color = RT.ink)
                RTWordmark(brand = true, fontSize = 26.sp, color = RT.ink)
            }
            Text(
                "为每一次认真训练而生",
                modifier = Modifier.padding(top = 28.dp),
                color = Color(0xFF94A69E),
                fontSize = 13.sp,
                letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
