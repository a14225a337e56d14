/*
 * Holds one age entry that Gson fills through Catalog's ages list.
 */
package com.sybevik.lfeshell.doublejump

class Age {
    val name : String = ""
    var min: Int = 0
        private set
    var max: Int = 0
        private set
}
