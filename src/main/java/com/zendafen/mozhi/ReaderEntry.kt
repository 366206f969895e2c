package com.zendafen.mozhi

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Shows or hides the reader's entry points: the share target and the
 * text-selection menu entry (both activity aliases).
 */
object ReaderEntry {
    fun apply(context: Context, enabled: Boolean) {
        val pm = context.packageManager
        // Enabling restores the manifest default rather than forcing enabled, so the aliases
        // follow their declared state.
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        listOf(".ReaderShareAlias", ".ReaderProcessTextAlias").forEach { alias ->
            runCatching {
                // DONT_KILL_APP keeps the running app alive while the aliases change; a failure on
                // one alias does not stop the other.
                pm.setComponentEnabledSetting(
                    ComponentName(context.packageName, context.packageName + alias),
                    state, PackageManager.DONT_KILL_APP)
            }
        }
    }
}
