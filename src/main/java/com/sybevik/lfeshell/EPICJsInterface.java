/*
 * Passes the context and listener unchanged to JSInterface and adds no behavior of its own.
 */
package com.sybevik.lfeshell;

import android.content.Context;

import com.taltario.webcallservice.JSInterface;

public class EPICJsInterface extends JSInterface {
    public EPICJsInterface(Context context, JSInterfaceListener listener) {
        super(context, listener);
    }
}
