/*
 * A CoordinatorLayout that changes only how saved view state is restored.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SemiologyAroundTogoGymnasticsWing extends CoordinatorLayout {
    public SemiologyAroundTogoGymnasticsWing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Restores the state with this class's loader and ignores any failure while restoring.
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            if (state != null) {
                // Setting the Bundle's class loader to this class's loader lets Parcelables nested
                // in it be unpacked with app classes. A null state skips the super call entirely.
                if (state instanceof Bundle) {
                    ((Bundle) state).setClassLoader(getClass().getClassLoader());
                }
                super.onRestoreInstanceState(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
