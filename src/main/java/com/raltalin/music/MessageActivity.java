/*
 * Activity that only shows one alert dialog and finishes when that dialog goes away. The dialog's
 * title is a string resource, and its message is the intent extra stored under that same resource
 * string as key.
 */
package com.raltalin.music;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MessageActivity extends AppCompatActivity {

    private void onDialogDismiss(DialogInterface dialog) {
            finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResources.get(this, 2131951624));
        builder.setMessage(getIntent().getStringExtra(StringResources.get(this, 2131951624)));
        builder.setPositiveButton(StringResources.get(this, 2131952349), null);
            // The listener fires on every dismissal, whether by button, back press or outside
            // touch, so the activity never stays open without its dialog.
            builder.setOnDismissListener(dialog -> onDialogDismiss(dialog));
            // No window is shown for an activity that is already finishing.
            if (!this.isFinishing())
                builder.create().show();
    }
}
