/*
 * Keeps the activity's content view sized to the window's visible display frame. The constructor
 * takes the first child of android.R.id.content and registers a global layout listener on it. On
 * each layout pass, possiblyResizeChildOfContent measures the visible height and, only when it has
 * changed, writes a new height into the child's FrameLayout params and requests layout. setActive
 * switches between fitting the visible frame and filling the whole root view.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Workaround for Android bug 5497: resizes the content view to the visible display frame. <br>
 * Ideally should be called from activity's content view: <br>
 * AndroidBug5497Workaround.assistActivity(this);
 */

public class AndroidBug5497Workaround {

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private Boolean active = true;

    public static void assistActivity(Activity activity) {
        // The registered listener alone keeps the instance alive, and this method drops the
        // reference, so callers that need setActive must use the constructor.
        new AndroidBug5497Workaround(activity);
    }

    public AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // The cast requires the child's layout params to be FrameLayout.LayoutParams; otherwise a
        // ClassCastException is thrown.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent
            .getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int mRootViewHeight = mChildOfContent.getRootView().getHeight();
            int heightDifference = mRootViewHeight - usableHeightNow;
            if (active){
                // Root minus (root minus usable) is just the usable height: a root of 1920 with a
                // visible frame of 1100 gives a height of 1100.
                frameLayoutParams.height = mRootViewHeight - heightDifference;
            } else {
                // use the full root view height
                frameLayoutParams.height = mRootViewHeight;
            }
            mChildOfContent.requestLayout();
            mChildOfContent.getRootView().requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
    
    public void setActive(Boolean on){
        active = on;
        // usableHeightPrevious also starts at 0, so the next layout pass reapplies the height
        // whenever the visible height is nonzero.
        usableHeightPrevious = 0; // trigger change
    }

}
