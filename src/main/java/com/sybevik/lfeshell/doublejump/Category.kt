/*
 * Holds one category entry that Gson fills through Catalog's categories list.
 */
package com.sybevik.lfeshell.doublejump

class Category {
    var id : Int = 0
        private set
    val name :String = ""

}
