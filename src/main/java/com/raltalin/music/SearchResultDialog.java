/*
 * Shows an alert dialog for string results. One title and message appear when the trimmed string
 * matches a resource value, ignoring case, and another pair appears for any other string.
 * Non-string results, the resetImmediately flag and onReset are ignored.
 */
package com.raltalin.music;

import androidx.appcompat.app.AlertDialog;

class SearchResultDialog implements ResultListener {

    final MainActivity activity;

    /**
     * The activity serves as the context both for resource lookups and for building dialogs, so it
     * must still be alive when a result arrives.
     */
    SearchResultDialog(MainActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onResult(Object jsonObject, boolean resetImmediately) {
        if (jsonObject instanceof String) {
            if (((String) jsonObject).trim().equalsIgnoreCase(ResourceStrings.getString(activity, 2131952069).trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(ResourceStrings.getString(activity,2131951999));
                builder.setMessage(ResourceStrings.getString(activity, 2131952422));
                // A null click listener means the button just dismisses the dialog.
                builder.setPositiveButton(ResourceStrings.getString(activity, 2131952279), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(ResourceStrings.getString(activity, 2131952165));
                builder.setMessage(ResourceStrings.getString(activity, 2131951955));
                builder.setPositiveButton(ResourceStrings.getString(activity, 2131952279), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

}
