/*
 * Extends the material AppBarLayout with both standard view constructors, changing only how saved
 * state is restored.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class ContainPeopleHireDutchVariations extends AppBarLayout {

    public ContainPeopleHireDutchVariations(Context context) {
        super(context);
    }

    public ContainPeopleHireDutchVariations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restores state with this class's loader; any failure is only logged
        if (state != null) {
            try {
                // Without this loader, a Bundle holding app-defined Parcelables could fail to
                // unparcel them in the superclass.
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
