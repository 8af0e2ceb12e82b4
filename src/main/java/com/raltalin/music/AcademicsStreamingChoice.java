package com.raltalin.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A CoordinatorLayout whose state restore swallows every Exception and Error.
 */
public class AcademicsStreamingChoice extends CoordinatorLayout {

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restoring saved state must never crash the layout; failures are only logged.
        try {
            // A null state skips the super call. A non-Bundle state goes to super without the
            // cast. Setting this class's loader lets the
            // Bundle rebuild its stored Parcelables.
            if (state != null) {
                if (state instanceof Bundle) {
                    ((Bundle) state).setClassLoader(this.getClass().getClassLoader());
                }
                super.onRestoreInstanceState(state);
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Error er){
            er.printStackTrace();
        }
    }

    public AcademicsStreamingChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
