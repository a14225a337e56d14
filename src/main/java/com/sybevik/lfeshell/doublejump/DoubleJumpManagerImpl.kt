/*
 * Loads a catalog file picked by device type and locale, parses it with Gson, rewrites icon URLs
 * to local paths and indexes packages by lowercase id. getCatalogJson reloads the file and merges
 * installed state from the package manager with in-progress statuses. It then applies
 * parental-control flags from a content provider and drops disallowed packages before serializing.
 * Install and uninstall notify a remote client and the listener, and psuedoStatus holds an
 * in-progress status until installed or uninstalled clears it. Until start or getCatalogJson loads
 * the file, the catalog is empty.
 */
package com.sybevik.lfeshell.doublejump

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.sybevik.lfeshell.AppEnv
import com.sybevik.lfeshell.AppListener
import com.sybevik.lfeshell.JsonUtil
import com.sybevik.lfeshell.LfeApplication
import com.sybevik.lfeshell.R
import com.sybevik.lfeshell.inmon.InmonClient

import java.text.MessageFormat
import java.util.Calendar

class DoubleJumpManagerImpl(app: LfeApplication, appListener: AppListener): DoubleJumpManager {

    private val context : Context
    private val packageEventReceiver : PackageEventReceiver
    private var downloadMonitor : DownloadMonitor? = null
    private var appListener : AppListener
    /**
     * Set by installing and removed by installed or uninstalled; any entry here outranks the
     * package-manager status in updateCatalogStatus.
     */
    private val psuedoStatus : MutableMap<String, Package.Status>
    private var appEnv: AppEnv
    private val catalogFilename : String
    private var catalog: Catalog;
    /**
     * Keyed by lowercase packageId and rebuilt on every loadCatalog; it holds the same Package
     * objects as catalog.packages, so flags set through it show in the list.
     */
    private var catalogMap: Map<String, Package>
    /**
     * List order is the preference order findAction uses when a package has several of these
     * activities.
     */
    private val APPROVED_ACTIONS = listOf("LFCheckLicenseActivity", "LFMainActivity", "AlbumBrowserActivity", "MainActivity", "ActStart", "SplashActivity")

    init {
        psuedoStatus = hashMapOf()
        catalog = Catalog()
        catalogMap = hashMapOf()
        context = app
        this.appListener = appListener
        packageEventReceiver = PackageEventReceiver(this)
        appEnv = app
        // Must stay after context and appEnv are assigned, since the name is built from both; it
        // is computed once, so later locale or agent changes don't pick another file.
        catalogFilename = getCatalogFilename()
    }

    override fun setAppListener(appListener: AppListener) {
        this.appListener = appListener
        // Before start there is no monitor, so only the field changes; start later hands the
        // current listener to the new monitor.
        downloadMonitor?.appListener = appListener
    }

    override fun start(){
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        filter.addDataScheme("package")

        // The three-argument registerReceiver overload exists from API 26; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.registerReceiver(packageEventReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(packageEventReceiver, filter)
        }
        loadCatalog()
        downloadMonitor = DownloadMonitor(context, appListener, this)
        downloadMonitor?.start()
    }

    override fun stop(){
        // Android throws IllegalArgumentException when the receiver isn't registered, so stop
        // needs a prior start.
        context.unregisterReceiver(packageEventReceiver)
        downloadMonitor?.stop()
    }

    override fun getPackage(packageId: String): Package{
        // Matches ids exactly, case included, unlike catalogMap; throws NoSuchElementException
        // when no package matches.
        return catalog.packages.first{it.packageId == packageId}
    }

    override fun setCatalogJson(json: String) {

        try {
            // On a syntax error the previous catalog stays in place; JSON keys that are absent
            // leave the Kotlin initializer values.
            this.catalog = Gson().fromJson(json, Catalog::class.java)
            Log.d("LFEDJ", "Packages"+catalog.packages.size)
        } catch (e: JsonSyntaxException){
            Log.d("LFEDJ", "Error `parsing catalog" + json)
        }
   }

    /**
     * Keeps a package unless its map entry has allowed false; ids not in the map pass. The list is
     * replaced in place, which getCatalogJson undoes by reloading first.
     */
    fun filterCatalog() : Catalog{
        val before = this.catalog.packages.size
        this.catalog.packages = this.catalog.packages.filter{
            val p : Package? = catalogMap.get(it.packageId?.lowercase() ?: "")
            if (p != null){
                p.allowed
            } else {
                true
            }
        }
        Log.d("LFEDJ", "filter catalog before " + before + " after " + this.catalog.packages.size)
        return this.catalog
    }

    /**
     * Order matters: parental flags run after status merging because they overwrite status with
     * INSTALLED, and filtering comes last because it reads the allowed flags they set.
     */
    override fun getCatalogJson(): String {
        this.loadCatalog()
        this.updateCatalogStatus()
        this.updateParentalControls()
        var filtered : Catalog = this.filterCatalog()
        var jsonString  = Gson().toJson(filtered)
        return jsonString
    }

    override fun syncInventory() {
        val intent = Intent()
        intent.setClassName("com.sybevik.drmliteservices", "com.sybevik.drmliteservices.LFNotificationService")
        intent.putExtra("serial-nbr", appEnv.deviceSerial)
        intent.putExtra("session-token", appEnv.session)
        intent.action = "sybevik.intent.action.SYNC_STATE"
        context.startService(intent)
    }

    override fun getPackageIds() : List<String>{
        // Null ids become empty strings, so the list length always equals the package count.
        return catalog.packages.map{it.packageId ?: ""}
    }

    override fun isCatalogPackage(packageId: String): Boolean {
        return catalog.packages.any{it.packageId == packageId}
    }

    private fun getInstalledPackages() : List<Package>{
        return listOf()
    }

    /**
     * Takes the MAIN activity whose simple name is the first APPROVED_ACTIONS name, in list order,
     * found among the package's MAIN activities. Otherwise it takes the first MAIN activity, else
     * ".Activity", which launchPackage prefixes with the package name.
     */
    private fun findAction(pkg : String) : String{
        val pm : PackageManager = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        val appList  = pm.queryIntentActivities(mainIntent, 0)
        val activities : List<String> = appList.filter{it.activityInfo.packageName == pkg}.map{it.activityInfo.name}
        try {
            // Example: activities com.x.SplashActivity and com.x.MainActivity give MainActivity,
            // since it comes before SplashActivity in APPROVED_ACTIONS.
            val action : String = APPROVED_ACTIONS.first {name -> activities.any {it.substringAfterLast('.') == name}}
            return activities.first {it.substringAfterLast('.') == action}
        } catch (ex : NoSuchElementException){
            if (activities.size > 0){
                return activities[0]
            }else {
                return ".Activity"
            }
        }
    }

    /**
     * Example: "en_US" or "EN_CA" gives "en_us"; any other locale, such as "fr_FR", gives "en_gb".
     */
    fun mapLocale(): String {
        val locale = appEnv.locale
        val locale2 = locale.lowercase()
        return if (locale2 == "en_us" || locale2 == "en_ca"){
            "en_us"
        }else{
            "en_gb"
        }
    }

    override fun launchPackage(packageId: String){
        var pkg = packageId
        // Any id containing ".music." launches the configured music player package instead.
        if (packageId.contains(".music.")) {
            pkg = context.getString(R.string.music_player_id)
        }
        var action : String = findAction(pkg)
        // activityInfo names are normally fully qualified; only the ".Activity" fallback starts
        // with a dot, so "com.a.b" becomes "com.a.b.Activity".
        if (action.startsWith(".")){
            action = pkg+action
        }

            val intent : Intent = Intent(Intent.ACTION_MAIN)
            intent.component = ComponentName(pkg, action)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
    }

    override fun getCatalogStatus(): Map<String, Package.Status>{
        val pm : PackageManager = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        val appList  = pm.queryIntentActivities(mainIntent, 0)
        val installedPackages = appList.map{it.activityInfo.packageName}
        // A package counts as installed when it has any MAIN activity; duplicate ids keep the last
        // entry, and null ids map under "".
        var status : Map<String, Package.Status> = catalog.packages.associate{(it.packageId ?: "") to if (installedPackages.contains(it.packageId)) Package.Status.INSTALLED else Package.Status.NONE}

        return status
    }

    fun isDoubleJumpPackage(packageId: String) : Boolean{
        return getPackageIds().contains(packageId)
    }

    fun isL3Device() : Boolean{
        var serial = appEnv.deviceSerial
        // Example: a 16-character serial whose characters at indexes 10 and 11 are "05" returns
        // true; serials of 15 characters or fewer always return false.
        return ((serial.length > 15) && (serial.subSequence(10, 12) == "05"))
    }

    fun getCatalogCode() : String{
        var agent = appEnv.userAgent
        // Branches are checked in order and the first match wins; an agent matching none gives
        // "AND1".
        return when {
            agent.contains("EPICv2")-> "AND2"
            agent.contains("EPICv3")-> if (isL3Device()) "AND3L3" else "AND3"
            agent.contains("EPICv4")-> "AND4"
            agent.contains("EPICv5")-> "AND5"
            else -> "AND1"
        }
    }

    fun getCatalogFilename() : String{
        // Example: an EPICv3 agent on a device that isn't L3, with locale en_US, gives filesDir +
        // "/dj/data/catalog/catalog-AND3-en_us.json".
        var catfile = "catalog-"+getCatalogCode()+"-"+mapLocale()+".json"
        return context.filesDir.toString()+"/dj/data/catalog/"+catfile
    }

    /**
     * The saved status wins, then the package-manager status, then NONE; so a DOWNLOADING entry
     * stays even after the package manager reports INSTALLED.
     */
    fun mergeStatus(packageManagerStatus: Package.Status?, savedStatus : Package.Status?) : Package.Status{
        if (savedStatus != null){
            return savedStatus
        }
        if (packageManagerStatus != null){
            return packageManagerStatus
        }
        return Package.Status.NONE
    }

    fun updateCatalogStatus(){
        val pmStatuses : Map<String, Package.Status> = getCatalogStatus()
        catalog.packages.forEach{
           it.status = mergeStatus(pmStatuses.get(it.packageId),psuedoStatus.get(it.packageId))
        }
    }

    override fun install(packageId: String){
        if (isDoubleJumpPackage(packageId)) {
            val p = getPackage(packageId)
            // If the free-space check fails nothing is sent and the status is left unchanged.
            if (appListener.checkFreespace(p.fileSize, R.string.dj_freespace_error_msg)) {
                val inmon: InmonClient = InmonClient(appEnv)
                inmon.setSession(appEnv.deviceSession)
                inmon.put("package/dj/" + packageId + "/device/" + appEnv.deviceSerial)
                syncInventory()
                installing(packageId)
            }
        } else{
            // Ids not in the catalog are only logged; no request or status change follows.
            Log.e("LFEDJ", "Attempt to install " + packageId)
        }
    }


    override fun uninstall(packageId: String){
        if (isDoubleJumpPackage(packageId)) {
            // ACTION_DELETE opens the system uninstall prompt; status is cleared later, when
            // uninstalled is called for this id.
            val intent = Intent(Intent.ACTION_DELETE)
            intent.data = Uri.parse("package:" + packageId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            uninstalling(packageId)

            val inmon: InmonClient = InmonClient(appEnv)
            inmon.setSession(appEnv.deviceSession)
            inmon.delete("package/" + packageId + "/dj/device/" + appEnv.deviceSerial)
        }
    }

    override fun installing(packageId: String){
        // DOWNLOADING then outranks the package-manager status until installed or uninstalled
        // removes this entry.
        psuedoStatus.put(packageId, Package.Status.DOWNLOADING)
        appListener.onAppStatusChanged(packageId, Package.Status.DOWNLOADING.toString())
    }

    override fun installed(packageId: String){
        // Callbacks for packages outside the catalog are ignored, so the listener hears only about
        // catalog ids.
        if (isDoubleJumpPackage(packageId)){
            psuedoStatus.remove(packageId)
            appListener.onAppAdded(packageId)
        }
    }

    override fun uninstalling(packageId: String){
     // intentionally empty
    }

    override fun uninstalled(packageId: String){
        if (isDoubleJumpPackage(packageId)){
            psuedoStatus.remove(packageId)
            appListener.onAppRemoved(packageId)
        }
    }

    private fun localIconUrl(url : String?) : String {
        var filename = url?.split("/")?.last()
        return "data/icons/$filename"
    }

    private fun modifyIconUrls(){
        // Runs only after a successful load, on freshly parsed objects, so each URL is rewritten
        // once.
        catalog.packages.forEach{it.iconUrl = localIconUrl(it.iconUrl)}
    }

    private fun loadCatalog(){
        var jsonUtil : JsonUtil = JsonUtil(appEnv)
        // A null result keeps the previous catalog, and its packages keep their earlier statuses
        // and flags.
        var file = jsonUtil.loadStringFromPath(catalogFilename)
        if (file != null) {
            setCatalogJson(file)
            modifyIconUrls()
        }else{
            Log.e("LFEDJ", "Unable to load " + catalogFilename)
        }
       // Rebuilt even when loading fails; a null packageId throws NullPointerException here, and
       // duplicate lowercase ids keep the last package.
       catalogMap =  catalog.packages.associateBy({it.packageId?.lowercase()!!}, {it})
    }

    fun addParentControlFlags(cursor: Cursor){
        // getColumnIndex returns -1 for a missing column, which makes getString throw; lowercasing
        // matches the catalogMap keys.
        val pkgName = cursor.getString(cursor.getColumnIndex("packageName")).lowercase()
        Log.d("LFEDJ", "parent flags for $pkgName")
        if (catalogMap.containsKey(pkgName)) {
            var p: Package = catalogMap[pkgName]!!
            p.allowed = cursor.getInt(cursor.getColumnIndex("allowed")) == 1
            p.expired = cursor.getInt(cursor.getColumnIndex("expired")) == 1
            // Overwrites the merged status, because updateParentalControls runs after
            // updateCatalogStatus.
            p.status = Package.Status.INSTALLED
            Log.d("LFEDJ", "parent flags for $pkgName allowed ${p.allowed} expired ${p.expired}")
        } else {
            Log.d("LFEDJ", "not in catalog $pkgName")
        }
    }

    fun getControlDay() : Int {
        // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so weekends give 1 and weekdays give 0.
        var day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

        return when(day){
            1,7 -> 1
            else -> 0
        }
    }

    fun updateParentalControls(){
        var contentResolver = context.contentResolver
        val profileId = appEnv.activeDeviceProfile
        var day = getControlDay()
        // Doubled single quotes are MessageFormat's escape for a literal quote, giving for example
        // profileId = 'p1' and controlDays = '1' and contentType <> 'unspecified'.
        val selection = MessageFormat.format("profileId = ''{0}'' and controlDays = ''{1}'' and contentType <> ''unspecified''", profileId, day)
        var cursor = contentResolver.query(Uri.parse("content://com.sybevik.timecontrols/app_category"), null, selection, null, null)
        if (cursor != null){
            // An empty result changes no flags, so packages keep the allowed values parsed from
            // the JSON.
            if(cursor.moveToFirst()) {
                do {
                    addParentControlFlags(cursor)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
    }

    override fun toString(): String{
        // Each call reloads the file and queries the provider, just as getCatalogJson does.
        return this.getCatalogJson()
    }

}
