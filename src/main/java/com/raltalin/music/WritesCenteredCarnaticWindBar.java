/*
 * Shows a dialog titled with a string resource, whose message is the intent extra stored under
 * that same resource string as key. The callback given to k finishes the activity.
 */
package com.raltalin.music;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class WritesCenteredCarnaticWindBar extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(HiphopAlfarabiMusica.getResourceString(this, R.string.ToolOvertonesSonicSingle));
        alertDialogBuilder.setMessage(getIntent().getStringExtra(HiphopAlfarabiMusica.getResourceString(this, R.string.ToolOvertonesSonicSingle)));
        // When the callback passed to k runs, it finishes this activity.
        alertDialogBuilder.m(HiphopAlfarabiMusica.getResourceString(this, R.string.PrezPalestineStoicheiaManipulating),
                null).k(dialog -> finish());

        // only show the dialog while the activity is not finishing
        if (!isFinishing()) {
            alertDialogBuilder.create().show();
        }
    }
}
