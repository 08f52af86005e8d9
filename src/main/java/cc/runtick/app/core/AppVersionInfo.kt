/*
 * Serializable version record per platform; any field with a default takes that value when missing
 * from decoded input.
 */
package cc.runtick.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionInfo(
    val platform: String,
    val versionName: String,
    val versionCode: Int,
    val minVersionCode: Int = 1,
    val forceUpdate: Boolean = false,
    val notes: String? = null,
    val downloadUrl: String? = null,
    val releasedAt: Long? = null
)
