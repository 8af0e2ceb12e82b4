package com.raltalin.music;

import static com.raltalin.music.ResourceStrings.getResourceString;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows one of two informational dialogs when a String result arrives, chosen by comparing it with
 * a resource string. The comparison trims both sides and ignores case, so " Done " matches "done".
 * Non-String results, including null, show nothing, and the loaded flag is never read. Both
 * dialogs use the same button label with no listener of their own, and both are shown without
 * checking whether the activity is finishing.
 */
class ResultMessageListener implements ResultCallback {

    final MainActivity activity;

    ResultMessageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onResult(Object result, boolean loaded) {
        if (result instanceof String) {
            // Both sides are trimmed before equalsIgnoreCase, so surrounding whitespace in either
            // the result or the resource string does not prevent a match.
            if (((String) result).trim().equalsIgnoreCase(getResourceString(activity, R.string.SometimesNinePlainsong).trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResourceString(activity, R.string.AnthonyDownAdaptivePreviouslyCharacter));
                builder.g(getResourceString(activity, R.string.SocietiesPatronFashionConsensus));
                // The listener is null, so the button has no handler beyond the dialog's own
                // behavior.
                builder.m(getResourceString(activity, R.string.PrezPalestineStoicheiaManipulating), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResourceString(activity, R.string.BachelorAfmComputerizedLocation));
                builder.g(getResourceString(activity, R.string.SaintPhilosophyContrapuntalComposeScientific));
                builder.m(getResourceString(activity, R.string.PrezPalestineStoicheiaManipulating), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }
}
