package com.raltalin.music;

import static com.raltalin.music.ResourceStrings.getResourceString;

import androidx.appcompat.app.AlertDialog;

/**
 * Handles a purchase-state result for MainActivity. A null result shows a non-cancelable dialog
 * whose button finishes the activity. Any other result sets up the toolbar, tabs and preferences,
 * and also calls onAdsReady unless the result equals -1. When PurchaseState already reports
 * loaded, the result is forced to -1, so that path skips onAdsReady and never reaches the close
 * dialog.
 */
class PurchaseStatusListener implements ResultCallback {

    final MainActivity activity;

    PurchaseStatusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(Object result, boolean loaded) {
        if (PurchaseState.getInstance(activity).loaded)
            result = -1;
        // Only a null result reaches the close dialog, and only if PurchaseState was not already
        // loaded.
        if (result == null) {
            AlertDialog closeAppDialog = new AlertDialog.Builder(activity)
                    .setTitle(getResourceString(activity, R.string.PhrasingEpitaphBulgaria))
                    .g(getResourceString(activity, R.string.FormingReflectingQuiteTaste))
                    .b(false)
                    .m(getResourceString(activity, R.string.PrezPalestineStoicheiaManipulating),
                            (dialog, which) -> {
                                dialog.dismiss();
                                activity.finish();
                            }).create();
            // The dialog is built in either case but shown only while the activity is not
            // finishing.
            if (!activity.isFinishing())
                closeAppDialog.show();
            return;
        } else if (result.equals(-1)) {
            activity.setupToolbarAndTabs(loaded);
            activity.initPreferences();
            return;
        }
        activity.setupToolbarAndTabs(loaded);
        activity.initPreferences();
        activity.onAdsReady();
    }
}
