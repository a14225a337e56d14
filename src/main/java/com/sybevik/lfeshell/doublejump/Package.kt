/*
 * Holds one catalog entry's descriptive fields, which only this class can assign. Other code may
 * set iconUrl and the allowed, status and expired flags. status starts as NONE, and
 * DownloadMonitor.downloadStatus maps downloads to DOWNLOADING or NONE.
 */
package com.sybevik.lfeshell.doublejump

class Package {
    var packageId: String? = null
        private set
    var locale: String? = null
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    var category: String? = null
        private set
    var categoryId: Int = 0
        private set
    var minAge: Int = 0
        private set
    /**
     * Fixed at 99 for every instance, unlike minAge, which has a private setter.
     */
    val maxAge: Int = 99
    var sortOrder: Int = 0
        private set
    var sku: String? = null
        private set
    var iconUrl: String? = null
    var videoUrl: String? = null
        private set
    var detailsImageUrl: String? = null
        private set
    var teaches: String? = null
        private set
    var ages: String? = null
        private set

    var allowed = true
    var status = Status.NONE
    var expired = false

    var fileSize: Long = 0
        private set

    enum class Status {
        NONE,
        INSTALLED,
        DOWNLOADING
    }
}
