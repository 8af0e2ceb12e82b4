/*
 * Builds and shows a dialog listing the available converters in a drag-sortable list, followed by
 * an update area. When the context is a MainActivity reporting a newer version, it shows the
 * current and available versions from preferences. Its button then opens a download link, and a
 * neutral button stores a per-version dismissal. Otherwise the button runs an update check through
 * UpdateChecker, whose listener callbacks relabel and enable or disable the button.
 */
package com.raltalin.music;

import static com.raltalin.music.MusicApplication.GetColorsForTheme;
import static com.raltalin.music.Globals.emptyString;
import static com.raltalin.music.Globals.spaceString;
import static com.raltalin.music.ResourceStrings.get;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

class ConvertersDialog extends AlertDialog {

    /**
     * The dialog that appears is the one made by dialogBuilder.create() near the end, not this
     * object; this constructor only assembles and shows it.
     */
    ConvertersDialog(Context context) {
        super(context);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; the title, list and button are added to tempDialogLL in code
        // rather than in the layout.
        View dialogView = inflater.inflate(R.layout.converters_dialog, null);

        LinearLayout linearLayout = dialogView.findViewById(R.id.tempDialogLL);

        TextView title = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        title.setLayoutParams(layoutParams);
        title.setText(get(context, R.string.available_converters));

        RecyclerView mRecyclerView = new RecyclerView(getContext());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        RecyclerViewDragDropManager mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // The drag-drop manager wraps the converter adapter, and the wrapped adapter is the one
        // handed to the RecyclerView so drag events reach it.
        RecyclerView.Adapter mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(new ConverterListAdapter(getContext()));
        final DraggableItemAnimator animator = new DraggableItemAnimator();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);
        hasFixedSize();

        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        TextView updateText = null;

        AppCompatButton updateButton = new AppCompatButton(context);
        updateButton.setText(get(context, R.string.check_for_updates));
        updateButton.setAllCaps(false);
        // GetColorsForTheme gets a theme attribute and a fallback color resource in parallel
        // arrays; only the first result is used.
        ColorStateList csl = ColorStateList.valueOf(GetColorsForTheme(context, new int[]{R.attr.colorAccent}, new int[]{R.color.colorAccent})[0]);
        ViewCompat.setBackgroundTintList(updateButton, csl);
        updateButton.setTextColor(GetColorsForTheme(context, new int[]{android.R.attr.textColorPrimary}, new int[]{R.color.white})[0]);

        int availableUpdateCode = 0;
        // Update details are shown only for a MainActivity; dismissUpdateNotice relies on this
        // when it casts the context.
        if (context instanceof MainActivity && ((MainActivity) context).isNewVersionAvailable()) {
            updateText = new TextView(context);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String updateVersion = preferences.getString(get(context, R.string.newer_app_version_preference), emptyString);
            // The version code defaults to 0 when no newer version has been stored.
            int versionCode = preferences.getInt(get(context, R.string.newer_app_version_code_preference), 0);
            boolean isRuStore = preferences.getBoolean(get(context, R.string.is_rustore), false);
            String downLink = preferences.getString(get(context, R.string.download_link_preference), emptyString);

            updateText.setTextSize(2.1311665E09F);
            updateText.setGravity(Gravity.CENTER);
            TextViewCompat.setTextAppearance(updateText, android.R.style.TextAppearance_Holo_Small);
            updateText.setSingleLine();
            updateText.setText(get(context, R.string.current_version) + get(context, R.string.colon) + spaceString + "4.9.98" + spaceString + get(context, R.string.version_code_partial) + "513" + get(context, R.string.colon_symbol) + spaceString + get(context, R.string.available_version) + get(context, R.string.colon) + spaceString + updateVersion + spaceString + get(context, R.string.version_code_partial) + versionCode + get(context, R.string.colon_symbol));
            updateText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The boolean flag from preferences picks the button label, and openUpdateLink uses it
            // to pick which link to open.
            if (isRuStore){
                updateButton.setText(get(context, R.string.update_app_title));
            } else {
                updateButton.setText(get(context, R.string.download_update));
            }

            updateButton.setOnClickListener(v -> {
                openUpdateLink(isRuStore, downLink, context, v);
            });
            // Kept outside the branch so the neutral button's listener can use the code after the
            // if.
            availableUpdateCode = versionCode;
        }

        linearLayout.addView(title);
        linearLayout.addView(mRecyclerView);
        if (updateText != null) {
            linearLayout.addView(updateText);
        }
        linearLayout.addView(updateButton);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        if (updateText != null) {
            // availableUpdateCode is assigned more than once, so a lambda cannot capture it; this
            // effectively final copy can be captured.
            int finalAvailableUpdateCode = availableUpdateCode;
            dialogBuilder.setNeutralButton(get(context, R.string.dismiss), (dialog, which) -> {
                dismissUpdateNotice(context, finalAvailableUpdateCode, dialog, which);
            });
        }

        // The check-for-update listener is set after create because it needs the created dialog,
        // which it closes after a later download tap.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        if (updateText == null){
            updateButton.setOnClickListener(v -> {
                checkForUpdate(updateButton, context, alertDialog, v);
            });
        }
    }

    /**
     * With the flag set, opens the download link stored in preferences; otherwise opens the
     * releases link from string resources.
     */
    private static void openUpdateLink(boolean isRuStore, String downLink, Context context, View view) {
        Intent browseIntent;
        if (isRuStore){
            browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downLink));
        } else {
            browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(get(context, R.string.app_link_on_gh_releases)));
        }
        context.startActivity(browseIntent);
    }

    private static void dismissUpdateNotice(Context context, int finalAvailableUpdateCode, DialogInterface dialog, int which) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the stored prefix plus the version code, so a prefix with 520 appended marks
        // only version 520 as dismissed and a newer code shows the notice again.
        preferences.edit().putBoolean(get(context, R.string.dismissed_update_notification_preference_partial) + finalAvailableUpdateCode, true).apply();
        ((MainActivity) context).invalidateOptionsMenu();
    }

    /**
     * Starts the update check; the button is changed only through the listener callbacks.
     */
    private void checkForUpdate(AppCompatButton updateButton, Context context, AlertDialog alertDialog, View view) {
        UpdateChecker.UpdaterClassListener updaterClassListener = new UpdateChecker.UpdaterClassListener() {

            @Override
            public void onStart() {
                // The button is disabled during the check, so repeated taps cannot start a second
                // check.
                updateButton.setText(get(context, R.string.checking));
                updateButton.setEnabled(false);
            }

            private void openLinkAndDismiss(Context context, AlertDialog alertDialog, View view) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(get(context, R.string.app_link_on_gh_releases)));
                context.startActivity(browseIntent);
                alertDialog.dismiss();
            }

            @Override
            public void onResult(boolean isUpdateAvailable) {
                updateButton.setEnabled(true);
                if (isUpdateAvailable) {
                    updateButton.setText(get(context, R.string.download_update));
                    // Replaces the check listener, so the next tap opens the releases page and
                    // closes the dialog instead of checking again.
                    updateButton.setOnClickListener(v -> {
                        openLinkAndDismiss(context, alertDialog, v);
                    });
                } else {
                    updateButton.setText(get(context, R.string.no_update_available));
                    // Left disabled after a negative result, so no further check can start from
                    // this dialog.
                    updateButton.setEnabled(false);
                }
            }
        };
        UpdateChecker task = new UpdateChecker(context, updaterClassListener);
        task.execute();
    }

    private boolean hasFixedSize() {
        return true;
    }
}
