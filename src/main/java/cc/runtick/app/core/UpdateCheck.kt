/*
 * Decides from version codes whether an update is offered and whether it is mandatory, and decodes
 * version info from JSON.
 */
package cc.runtick.app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** 判断是否有可用新版本（按 versionCode 比较新旧）；无新版本返回 null。 */
fun evaluateUpdate(currentVersionCode: Int, info: AppVersionInfo): UpdateDecision? {
    if (info.versionCode <= currentVersionCode) return null
    // For example, with current 5, minimum 6 and latest 8, the update is mandatory even without
    // forceUpdate; equal codes already returned null above.
    val mustUpdate = info.forceUpdate || currentVersionCode < info.minVersionCode
    return UpdateDecision(info = info, currentVersionCode = currentVersionCode, force = mustUpdate)
}

/** 解码版本元信息响应；格式无效抛 ClientError。 */
fun decodeVersionInfo(data: JsonElement): AppVersionInfo = try {
    appJson.decodeFromJsonElement(AppVersionInfo.serializer(), data.jsonObject)
} catch (e: Exception) {
    throw ClientError(0, null, "响应格式无效")
}
