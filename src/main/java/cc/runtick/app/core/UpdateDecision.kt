/*
 * Bundles an AppVersionInfo with the current version code and a force flag as one immutable value.
 */
package cc.runtick.app.core

data class UpdateDecision(
    val info: AppVersionInfo,
    val currentVersionCode: Int,
    val force: Boolean
)
