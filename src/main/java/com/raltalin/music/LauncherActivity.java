/*
 * Forwards every launch straight to MainActivity and then finishes. It applies the selected theme,
 * copies the incoming extras (or an empty bundle), adds the current time under a string-resource
 * key, and keeps the original intent action.
 */
package com.raltalin.music;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle onCreate) {
        // The theme must be applied before super.onCreate so that the activity is created with it.
        MusicApplication.applySelectedTheme(this);
        super.onCreate(onCreate);
        Bundle values = getIntent().getExtras();
        if (values == null) {
            values = new Bundle();
        }
        long cTime = System.currentTimeMillis();
        values.putLong(ResourceStrings.get(this, 2131952014), cTime);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(values);
        intent.setAction(this.getIntent().getAction());
        // Reuses an existing MainActivity on top and clears activities above it, without a
        // transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ContextCompat.startActivity(this, intent, values);
        // Finishing removes the launcher from the back stack, so pressing Back in MainActivity
        // does not return here.
        finish();
    }
}
