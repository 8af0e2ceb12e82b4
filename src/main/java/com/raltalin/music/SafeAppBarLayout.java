/*
 * An AppBarLayout whose state restore ignores a null state. For a Bundle state it first sets this
 * class's class loader. Any Exception or Error thrown by the parent restore is printed and
 * swallowed instead of propagating.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class SafeAppBarLayout extends AppBarLayout {
    public SafeAppBarLayout(Context context) {
        super(context);
    }

    public SafeAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            try {
                // The Bundle needs a class loader set before it can rebuild any custom classes it
                // holds.
                if (state instanceof Bundle) {
                    ((Bundle) state).setClassLoader(getClass().getClassLoader());
                }
                super.onRestoreInstanceState(state);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
