package com.raltalin.music;

import static com.raltalin.music.ResourceStrings.getResourceString;

import androidx.appcompat.app.AlertDialog;

/**
 * Drives the dialogs of a server status check through the shared activity.alertDialog field.
 * onCheckStarted stores and shows a non-cancelable checking dialog, and each outcome dismisses
 * whatever that field holds. On success, a non-cancelable LoginDialogFragment is added in a
 * transaction posted to uiHandler. On failure, a cancelable error dialog replaces the field.
 */
class ServerStatusDialogListener implements ServerStatusChecker.ServerStatusCheckerListener{

    final MainActivity activity;

    ServerStatusDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServerAvailable() {
        try {
            // Dismiss is guarded because alertDialog may be null if no check started; any
            // exception is only printed.
            activity.alertDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The fragment transaction is posted to uiHandler, so it runs after this callback returns
        // rather than inside it.
        activity.uiHandler.post(() -> {
            LoginDialogFragment loginFragment = new LoginDialogFragment();
            // A non-cancelable DialogFragment cannot be dismissed with back or an outside tap.
            loginFragment.setCancelable(false);
            activity.m().n()
                    .e(loginFragment, null)
                    .i();
        });

    }

    @Override
    public void onServerUnavailable() {
        try {
            activity.alertDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResourceString(activity, R.string.BachelorAfmComputerizedLocation));
            builder.g(getResourceString(activity, R.string.EweMixerCarriedScores));
            builder.b(true);
            // Overwriting the field means later dismiss calls target this error dialog.
            activity.alertDialog = builder.create();
            if (!activity.isFinishing())
                activity.alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCheckStarted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResourceString(activity, R.string.MuchTwentiethcenturyAchieved));
        // The checking dialog cannot be cancelled. It stays until onServerAvailable or
        // onServerUnavailable dismisses it.
        builder.b(false);
        // The dialog is stored before it is shown so both outcome callbacks can dismiss it through
        // the shared field.
        activity.alertDialog = builder.create();
        if (!activity.isFinishing())
            activity.alertDialog.show();
    }
}
