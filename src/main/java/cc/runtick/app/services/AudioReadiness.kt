/*
 * Reads the current media volume and output devices from AudioManager on each call and keeps no
 * state, so results can change between calls as devices connect or the volume moves.
 */
package cc.runtick.app.services

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

// 媒体音量与输出设备的瞬时状态。
object AudioReadiness {
    // 返回 0-100（系统媒体音量相对上限的百分比）。
    fun volumePercent(context: Context): Int {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A non-positive maximum yields 0 rather than dividing by zero.
        if (max <= 0) return 0
        // Integer division rounds down: volume 7 of max 15 gives 700 / 15 = 46.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    // 所有输出设备的可读描述；没有输出设备时返回 null。
    fun outputRouteName(context: Context): String? {
        val audio = audioManager(context)
        val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (devices.isEmpty()) return null
        // Labels are joined in device order and may repeat, since several types share one label,
        // such as both Bluetooth types.
        return devices.joinToString("、") { deviceTypeName(it.type) }
    }

    // 输出中含本机扬声器且只有本机扬声器或听筒时返回是；没有输出设备时返回否。
    fun isBuiltInSpeakerOnly(context: Context): Boolean {
        val outputs = audioManager(context).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (outputs.isEmpty()) return false
        // Speaker plus earpiece still counts as built-in only; earpiece alone, or any headset
        // alongside the speaker, gives false.
        val hasBuiltInSpeaker = outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        val allBuiltIn = outputs.all {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
        return hasBuiltInSpeaker && allBuiltIn
    }

    private fun audioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Types not listed fall to a generic external-device label.
     */
    private fun deviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙音频"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙音频"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET -> "耳机"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB 音频"
        AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "扬声器"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
        AudioDeviceInfo.TYPE_TELEPHONY -> "通话音频"
        else -> "外部设备"
    }
}
