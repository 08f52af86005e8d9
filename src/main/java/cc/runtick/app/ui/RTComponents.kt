/*
 * The app's shared design system: page, card, buttons, text fields, chips, brand row, hero and the
 * backdrop and entrance modifiers every screen is built from. Colours come from RT.
 */
package cc.runtick.app.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.BuildConfig
import cc.runtick.app.R

/** True inside an RTPage, so a page nested in another (the help sheet) does not scroll twice. */
private val LocalInPage = compositionLocalOf { false }

/** A vertically scrolling page on the app backdrop. */
@Composable
fun RTPage(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val nested = LocalInPage.current
    CompositionLocalProvider(LocalInPage provides true) {
        Column(
            modifier = if (nested) modifier.fillMaxWidth() else modifier.fillMaxSize().rtBackdrop().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** A white rounded card with an optional title on top. */
@Composable
fun RTCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        title?.let { Text(it, color = RT.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        content()
    }
}

/** Primary (secondary = false) buttons are deep aqua with white text, secondary ones pale with ink text. */
@Composable
fun RTButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = true,
    wide: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = if (wide) modifier.fillMaxWidth() else modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = if (secondary) {
            ButtonDefaults.buttonColors(RT.aqua.copy(alpha = 0.22f), RT.ink, RT.muted.copy(alpha = 0.12f), RT.muted)
        } else {
            ButtonDefaults.buttonColors(RT.deep, Color.White, RT.muted.copy(alpha = 0.3f), Color.White)
        },
        content = content,
    )
}

@Composable
fun RowScope.RTButtonText(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun RowScope.RTButtonInkText(text: String) {
    Text(text, color = RT.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun RTTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = RT.muted) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = RT.deep, unfocusedBorderColor = RT.aqua, focusedTextColor = RT.ink, unfocusedTextColor = RT.ink),
    )
}

/** The four-digit room code field. */
@Composable
fun RTCodeInput(value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("4 位房间号", Modifier.fillMaxWidth(), color = RT.muted, textAlign = TextAlign.Center) },
        singleLine = true,
        textStyle = TextStyle(color = RT.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 12.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = RT.deep, unfocusedBorderColor = RT.aqua),
    )
}

@Composable
fun RTChip(text: String, dark: Boolean = false, danger: Boolean = false) {
    val background = when {
        danger -> Color(0xFFD64545)
        dark -> RT.ink
        else -> RT.lemon
    }
    Text(
        text,
        modifier = Modifier.background(background, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (danger || dark) Color.White else RT.ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A numbered step: the number in a lemon circle, then its title and body. */
@Composable
fun RTStepRow(number: String, title: String, body: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.size(28.dp).background(RT.lemon, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            Text(number, color = RT.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = RT.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = RT.muted, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/** The brand row, with an exit button and a help button when they are given. */
@Composable
fun RTBrand(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onExit: (() -> Unit)? = null,
    busy: Boolean = false,
    onHelp: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Image(painterResource(R.drawable.runtick_brand_icon), null, Modifier.size(if (compact) 28.dp else 36.dp))
        RTWordmark(brand = true, fontSize = if (compact) 18.sp else 22.sp, color = RT.ink)
        Box(Modifier.weight(1f))
        onHelp?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.HelpOutline, "帮助", tint = RT.ink) } }
        onExit?.let { IconButton(onClick = it, enabled = !busy) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "退出", tint = RT.ink) } }
    }
}

@Composable
fun RTHero(eyebrow: String, title: String, modifier: Modifier = Modifier, subtitle: String? = null) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(eyebrow, color = RT.deep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(title, color = RT.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = RT.muted, fontSize = 14.sp) }
    }
}

@Composable
fun RTBrandIcon() {
    Image(painterResource(R.drawable.runtick_brand_icon), null, Modifier.size(96.dp))
}

/** The brand name (brand = true) or the app's plain description line. */
@Composable
fun RTWordmark(brand: Boolean = false, fontSize: TextUnit, color: Color) {
    Text(
        if (brand) "RunTick" else "双端短跑计时",
        color = color,
        fontSize = fontSize,
        fontWeight = if (brand) FontWeight.Black else FontWeight.Medium,
        letterSpacing = if (brand) 0.5.sp else 4.sp,
    )
}

@Composable
fun RTBrandFooter() {
    Text("RunTick · 版本 ${BuildConfig.VERSION_NAME}", Modifier.fillMaxWidth().padding(vertical = 8.dp), color = RT.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
}

fun Modifier.rtBackdrop(): Modifier = background(Brush.verticalGradient(listOf(RT.aqua.copy(alpha = 0.16f), RT.background, RT.background)))

/** Fades and slides the element in after delayMs; no motion when the system turns animations off. */
fun Modifier.rtEntrance(delayMs: Int): Modifier = composed {
    val reduceMotion = rememberReduceMotion()
    var shown by remember { mutableStateOf(reduceMotion) }
    LaunchedEffect(Unit) { shown = true }
    val progress by animateFloatAsState(if (shown) 1f else 0f, tween(if (reduceMotion) 0 else 420, delayMs), label = "entrance")
    graphicsLayer {
        alpha = progress
        translationY = (1f - progress) * 24.dp.toPx()
    }
}

/** True when the system animator duration scale is 0 (animations turned off). */
@Composable
fun rememberReduceMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    return remember(resolver) { Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f }
}
