/*
 * Registers a global-layout listener on the first child of the activity's content frame. Whenever
 * the visible window height changes, it sets that child's height to the visible height, or back to
 * MATCH_PARENT. assistActivity must run after the content view is set, since the constructor reads
 * child 0 of android.R.id.content.
 */
package com.belmetix.app.Vendor;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/*In full screen, adjustResize does not shrink the window for the soft keyboard:
 this keeps the content above the keyboard by sizing it to the visible part of the window.*/
public class AndroidBug5497Workaround {
    private View mChildOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // Acting only on a change avoids calling requestLayout on every layout pass, which would
        // fire this listener again.
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            // Example: a 1920 px root with the keyboard leaving 1100 px visible gets height 1100.
            // When the keyboard closes and 1920 px is visible, the height goes back to
            // MATCH_PARENT.
            params.height = usableHeightNow < fullHeight ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
