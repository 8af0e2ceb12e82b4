/*
 * Callback for a task that ignores the start notice and, when the result is a String, shows one of
 * two alert dialogs. Which dialog is shown depends on whether that string equals a string
 * resource. A result of any other type, or null, shows nothing.
 */
package com.raltalin.music;

import androidx.appcompat.app.AlertDialog;

class MainActivity$13 implements TaskCallback {
    final MainActivity activity;

    MainActivity$13(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(Object response, boolean change) {
        if (response instanceof String) {
            AlertDialog.Builder builder;
            // Both sides are trimmed and compared without regard to case, so surrounding spaces or
            // a different letter case still select the first dialog.
            if (((String) response).trim().equalsIgnoreCase(StringResources.get(activity, 2131952173).trim())) {
                builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(StringResources.get(activity, 2131952404));
                builder.setMessage(StringResources.get(activity, 2131951845));
                builder.m(StringResources.get(activity, 2131952349), null);
                builder.create().show();
            } else {
                builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringResources.get(activity, 2131951876));
                builder.setMessage(StringResources.get(activity, 2131952219));
                builder.m(StringResources.get(activity, 2131952349), null);
                builder.create().show();
            }
        }
    }
}
