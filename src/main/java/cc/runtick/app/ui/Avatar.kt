/*
 * Avatar display and selection for the Compose UI. UserAvatar turns a stored avatar value into an
 * image URL, loads the bitmap in the background and shows the name's first letter until it arrives
 * or when there is no URL. AvatarPicker fetches the gallery from the API, shows it as a
 * four-column grid of UserAvatar cells, and saves the chosen filename through the AppModel. While
 * a save runs, the sheet cannot be dismissed and the grid ignores taps.
 */
package cc.runtick.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.core.AvatarGallery
import cc.runtick.app.core.AvatarImageURL
import cc.runtick.app.core.AvatarOption
import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/** Fetches avatar images; any failure gives null, so the letter fallback stays. */
internal object AvatarImages {
    private val client = OkHttpClient()

    suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
            }
        }.getOrNull()
    }
}

@Composable
fun UserAvatar(url: String?, name: String, size: Dp = 40.dp) {
    // A null result means there is nothing to load, so the letter fallback stays on screen.
    val imageURL = AvatarImageURL.make(url)
    // produceState keeps one state across key changes and restarts only the producer. The value is
    // therefore reset to null first, so a new URL never briefly shows the previous bitmap.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = imageURL) {
        value = null
        if (imageURL != null) {
            value = AvatarImages.load(imageURL)
        }
    }
    // Corners scale with size, so the default 40dp gives a 12dp radius. Semantics are cleared
    // because the avatar is decorative; the picker cell supplies its own description.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(RT.aqua.copy(alpha = 0.22f))
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        val loaded = bitmap
        if (loaded != null) {
            Image(loaded.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Font size follows the box size: 40dp gives 16sp and 56dp gives 22.4sp. An empty name
            // renders an empty text.
            Text(name.take(1).uppercase(), color = RT.deep, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AvatarPicker(model: AppModel, user: User, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These two are keyed on user.id, so switching users clears the gallery and restarts the
    // selection from that user's current avatar.
    var avatars by remember(user.id) { mutableStateOf(emptyList<AvatarOption>()) }
    var selected by remember(user.id) { mutableStateOf(user.avatar) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Bumping this counter is the only way to rerun the fetch for the same user, because it is a
    // key of the effect below.
    var reload by remember { mutableStateOf(0) }

    // The error is cleared at the start of each run. The loading flag is cleared in finally, so
    // the spinner stops whether the fetch succeeds or fails.
    LaunchedEffect(user.id, reload) {
        loading = true
        error = ""
        try {
            val gallery: AvatarGallery = model.api!!.request("/api/avatars") { appJson.decodeFromJsonElement(AvatarGallery.serializer(), it) }
            // Options whose filename yields no URL are dropped. The grid therefore shows only
            // loadable images, and the save check below accepts only these filenames.
            avatars = gallery.avatars.filter { AvatarImageURL.make(it.filename) != null }
            if (avatars.isEmpty()) error = "头像图库暂时不可用，请稍后重试。"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "加载头像图库失败"
        } finally {
            loading = false
        }
    }

    // Both the outside-tap dismissal and the sheet's own state changes are refused while saving is
    // true, so a drag cannot hide the sheet mid-save.
    ModalBottomSheet(
        onDismissRequest = { if (!saving) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !saving }),
    ) {
        // The column takes 85% of the height and the grid takes the rest by weight, which keeps
        // the save button visible below a long gallery.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("选择头像", Modifier.weight(1f), color = RT.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onDismiss, enabled = !saving) { Text("关闭") }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            // A retry button appears only after loading ends with an empty list, whether the cause
            // was an error or a gallery that had no usable entries.
            if (avatars.isEmpty() && !loading) {
                TextButton(onClick = { reload += 1 }) { Text("重新加载") }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Filenames serve as lazy keys, and the grid throws on duplicate keys, so gallery
                // filenames must be unique.
                items(avatars, key = { it.filename }) { option ->
                    val isSelected = selected == option.filename
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isSelected) RT.aqua.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable(enabled = !saving) { selected = option.filename }
                            .semantics {
                                contentDescription = option.title
                                // Marks the cell as selected for accessibility services, matching
                                // the highlight drawn by isSelected.
                                this.selected = selected == option.filename
                            }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The fixed name only supplies the fallback letter shown while a cell's
                        // image loads.
                        UserAvatar(option.filename, "头像", 56.dp)
                        Text(option.title, color = RT.ink, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 3)
                        Text(if (isSelected) "已选择" else "选择", color = RT.deep, fontSize = 12.sp)
                    }
                }
            }
            RTButton(
                onClick = {
                    val nextAvatar = selected ?: return@RTButton
                    saving = true
                    error = ""
                    scope.launch {
                        try {
                            model.updateAvatar(nextAvatar)
                            // The sheet is dismissed only after a successful save. On failure the
                            // error text shows and the sheet stays open for another try.
                            onDismiss()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message ?: "头像保存失败，请重试"
                        } finally {
                            // Runs after success too, so saving returns to false even after
                            // onDismiss has been called.
                            saving = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && !loading && selected != user.avatar && avatars.any { it.filename == selected },
            ) { RTButtonInkText(if (saving) "保存中…" else "保存头像") }
            // Adds space below the save button at the bottom of the sheet.
            Spacer(Modifier.height(12.dp))
        }
    }
}
