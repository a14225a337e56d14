package com.sybevik.lfeshell.doublejump

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands package added and removed broadcasts to the manager. A removal that is part of a
 * replacement is not reported.
 */
class PackageEventReceiver(private val manager: DoubleJumpManager) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val packageId = intent.data?.schemeSpecificPart ?: return
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> manager.installed(packageId)
            Intent.ACTION_PACKAGE_REMOVED ->
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) manager.uninstalled(packageId)
        }
    }
}
