/*
 * Declares what the shell uses on the package catalog. It reads and writes the catalog JSON, looks
 * up and launches packages, and requests installs and uninstalls with status callbacks. Start and
 * stop wrap the implementation's package-event registration.
 */
package com.sybevik.lfeshell.doublejump

import com.sybevik.lfeshell.AppListener

interface DoubleJumpManager {
    fun setAppListener(appListener: AppListener)
    fun getCatalogJson():String
    fun setCatalogJson(json: String)
    fun getPackage(packageId:String):Package
    fun syncInventory()
    fun install(packageId: String)
    fun uninstall(packageId: String)
    fun installing(packageId: String)
    fun installed(packageId: String)
    fun uninstalling(packageId: String)
    fun uninstalled(packageId: String)
    fun getPackageIds():List<String>
    fun getCatalogStatus() : Map<String, Package.Status>
    fun isCatalogPackage(packageId: String): Boolean
    fun launchPackage(packageId: String)
    fun start()
    fun stop()
}
