/*
 * Ties an AppModel to this ViewModel's lifetime, closing it when cleared.
 */
package cc.runtick.app

import android.content.Context

import androidx.lifecycle.ViewModel

import cc.runtick.app.services.AppModel

class AppHolder(appContext: Context) : ViewModel() {
    val model = AppModel(appContext)

    override fun onCleared() = model.close()
}
