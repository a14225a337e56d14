/*
 * Root object that Gson reads from and writes to catalog JSON; packages stays writable so
 * filtering can replace it.
 */
package com.sybevik.lfeshell.doublejump

class Catalog {
    var version: Int = 0
        private set
    val categories : List<Category> = listOf()
    val ages : List<Age> = listOf()
    var packages : List<Package> = listOf()

}
