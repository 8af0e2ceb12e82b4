/*
 * Shows a message from the launching intent as an alert dialog and finishes the activity once the
 * dialog is dismissed. One resource string serves as both the title and the extra's key, and the
 * dialog is skipped if the activity is already finishing.
 */
package com.raltalin.music;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MessageDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResourceStrings.get(this, 2131951776));
        builder.setMessage(getIntent().getStringExtra(ResourceStrings.get(this, 2131951776)));
        builder.setPositiveButton(ResourceStrings.get(this, 2131951946), null);
        builder.setOnDismissListener(dialog -> finish());
        if (!isFinishing()) {
            builder.create().show();
        }
    }
}
