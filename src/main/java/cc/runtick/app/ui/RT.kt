/*
 * Fixed ARGB colours shared by the app's UI, such as `muted` for secondary text.
 */
package cc.runtick.app.ui

import androidx.compose.ui.graphics.Color

object RT {
    val background = Color(0xFFF7FBF9)
    val ink = Color(0xFF173E3B)
    val aqua = Color(0xFF65DDD5)
    val lemon = Color(0xFFE6F56B)
    val deep = Color(0xFF2FBFB5)
    val muted = Color(0xFF5F7B77)
}
