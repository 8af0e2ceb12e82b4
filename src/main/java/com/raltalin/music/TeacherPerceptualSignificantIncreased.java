/*
 * AppBarLayout whose state restore is guarded: a null state is skipped, and a Bundle state gets
 * this class's class loader so nested Parcelables can be unmarshalled. Any Exception or Error
 * thrown by the superclass restore is logged instead of propagating.
 */
package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class TeacherPerceptualSignificantIncreased extends AppBarLayout {
    public TeacherPerceptualSignificantIncreased(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState) {
        try {
            if (savedState == null)
                return;
            if (savedState instanceof Bundle)
                ((Bundle) savedState).setClassLoader(getClass().getClassLoader());
            super.onRestoreInstanceState(savedState);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
