/*
 * Polls the system DownloadManager once a second on a background thread and reports each
 * download's progress or failure to an AppListener. Each download is keyed by a package id taken
 * from its downloaded file's name. start sets the volatile polling flag and launches the loop, and
 * stop clears it so the loop ends after its current pass. queryDownloadManager reports every
 * download row. The downloadStatus getter reports only rows whose id the DoubleJumpManager accepts
 * as a catalog package, and also returns a map from each such id to a Package.Status. appListener
 * is volatile so that a listener replaced from another thread is seen by the polling thread.
 */
package com.sybevik.lfeshell.doublejump

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import com.sybevik.lfeshell.AppListener

class DownloadMonitor(private val context: Context, @Volatile var appListener: AppListener, private val doubleJumpManager: DoubleJumpManager) {

    @Volatile
    private var polling: Boolean = false

    fun start() {
        polling = true
        // Each start call launches a new thread. The loop checks polling only between passes, so a
        // stop takes effect after the current query and sleep.
        Thread(Runnable {
            while (polling) {
                try {
                    queryDownloadManager()
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    fun stop() {
        polling = false
    }

    fun findPackageIdFromDownload(cursor: Cursor): String {
        // A pending download has no local file yet, and so no package id: "".
        val path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: ""
        return path.replace("^.*/".toRegex(), "").replace(".apk$".toRegex(), "")
    }

    fun sendRemovedStatus(packageId: String) {
        appListener.onAppRemoved(packageId)
    }

    fun queryDownloadManager() {
        val downloadManager = context
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        // don't filter for status, we want a snapshot of all downloads
        val cursor = downloadManager.query(query)
        var status: Int
        var packageId: String
        var percent: Int
        var bytesDownloaded: Long
        var bytesTotal: Long
        try {
            while (cursor.moveToNext()) {
                packageId = findPackageIdFromDownload(cursor)
                bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                // Multiplies as Long before dividing, so large byte counts are not truncated. For
                // example, 512 of 2048 bytes gives 25, and a total that is not above zero (unknown
                // size) gives 0.
                percent = if (bytesTotal > 0) (bytesDownloaded * 100 / bytesTotal).toInt() else 0
                sendDownloadStatus(packageId, percent)

                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_PENDING -> sendDownloadStatus(packageId, percent)
                    DownloadManager.STATUS_RUNNING -> sendDownloadStatus(packageId, percent)
                    DownloadManager.STATUS_SUCCESSFUL -> sendDownloadStatus(packageId, percent)
                    DownloadManager.STATUS_FAILED -> sendRemovedStatus(packageId)
                    DownloadManager.STATUS_PAUSED -> {
                    }
                }
            }
        } finally {
            cursor.close()
        }
    }

    val downloadStatus: Map<String, Package.Status>
        get() {
            val downloadManager = context
                .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query()
            // don't filter for status, we want a snapshot of all downloads
            val cursor = downloadManager.query(query)
            var status: Int
            var packageId: String
            var percent: Int
            var bytesDownloaded: Long
            var bytesTotal: Long
            val statusList = HashMap<String, Package.Status>()
            try {
                while (cursor.moveToNext()) {
                    packageId = findPackageIdFromDownload(cursor)
                    // Rows whose id the DoubleJumpManager does not accept are skipped before
                    // anything else is read, so they appear neither in the map nor in listener
                    // calls.
                    if (!doubleJumpManager.isCatalogPackage(packageId)) continue
                    bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    percent = if (bytesTotal > 0) (bytesDownloaded * 100 / bytesTotal).toInt() else 0
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    // A failed download maps to NONE; any other stays DOWNLOADING until installed.
                    statusList[packageId] = if (status == DownloadManager.STATUS_FAILED) Package.Status.NONE else Package.Status.DOWNLOADING
                    when (status) {
                        DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING ->
                            sendDownloadStatus(packageId, percent)
                        // A finished download is reported as 100 whatever byte counts were read
                        // above.
                        DownloadManager.STATUS_SUCCESSFUL ->
                            sendDownloadStatus(packageId, 100)
                        DownloadManager.STATUS_FAILED ->
                            sendRemovedStatus(packageId)
                        DownloadManager.STATUS_PAUSED -> {
                        }
                    }
                }
            } finally {
                cursor.close()
            }
            // When two rows yield the same id, the later row's status overwrites the earlier one.
            return statusList
        }

    fun sendDownloadStatus(packageId: String, percent: Int) {
        appListener.onAppStatusChanged(packageId, percent.toString())
    }

}
