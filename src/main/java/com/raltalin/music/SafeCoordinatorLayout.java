package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SafeCoordinatorLayout extends CoordinatorLayout {
    public SafeCoordinatorLayout(Context context) {
        super(context);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Restoration failures are logged and swallowed, so bad saved state cannot crash the screen. A
     * null state skips restoration entirely. A non-Bundle state is passed on without a class loader.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            try {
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
