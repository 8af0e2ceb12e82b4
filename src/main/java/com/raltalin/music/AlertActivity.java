/*
 * Shows a dialog titled with a string resource. Its message is the launching intent's string
 * extra, stored under that same resource text as the key. The lambda handed to the builder
 * finishes the activity.
 */
package com.raltalin.music;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AlertActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppStrings.get(this, R.string.ItalianUnfamiliarOrganology));


        builder.setMessage(getIntent().getStringExtra(AppStrings.get(this, R.string.ItalianUnfamiliarOrganology)))
                .m(AppStrings.get(this, R.string.HammersteinEnsemblesCogwebuclaedu), null).k(dialog -> {
                    finish();
                });

        // Skips showing the dialog when the activity is already finishing, so no dialog is
        // attached to a window that is being torn down.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

}
