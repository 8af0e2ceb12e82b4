/*
 * Builds the custom view for a separate dialog made with AlertDialog.Builder and shows that
 * dialog, all from the constructor; this instance is not shown here. The view stacks a message, a
 * drag-reorderable list backed by SitesSatisfiedVocalist, an optional info line and one button.
 * When the context is a QatarTheorizedKosovo whose shouldShowIntro() returns true, the info line
 * and the button use values read from default SharedPreferences, and the button opens a web link.
 * Otherwise the button starts a UniversallyDealsRudimentary run, and that run's listener callbacks
 * change the button's label, enabled state and click action.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

class RehearsalGovukBritannicaAre extends AlertDialog {
    RehearsalGovukBritannicaAre(Context context) {
        super(context);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        // The view is inflated with a null parent, so each child added below sets its own layout
        // params. The container receives every view in a fixed order.
        View dialogView = inflater.inflate(R.layout.rarelylargereventuallycreation, null);
        LinearLayout container = dialogView.findViewById(R.id.magazinevariousinterrelated);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        textView.setLayoutParams(layoutParams);
        textView.setText(HiphopAlfarabiMusica.getString(context, R.string.CaughtEmphasisedCoverPalestineDespair));

        RecyclerView mRecyclerView = new RecyclerView(getContext());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        // The drag manager wraps the real adapter, and the wrapped adapter is the one set on the
        // RecyclerView, so item moves go through the drag manager.
        RecyclerView.Adapter mAdapter = dragMgr.createWrappedAdapter(new SitesSatisfiedVocalist(getContext()));
        DraggableItemAnimator mItemAnimator = new DraggableItemAnimator();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(mItemAnimator);

        canShow();
        // The drag manager is attached only after the layout manager, the wrapped adapter and the
        // animator are in place on the RecyclerView.
        dragMgr.attachRecyclerView(mRecyclerView);

        AppCompatButton btnDownload = new AppCompatButton(context);
        btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.PolyphonicGeneralizationsMidiBritish));
        btnDownload.setAllCaps(false);

        // attr and defColor are parallel one-element arrays, which is why only index 0 of the
        // returned array is read.
        int[] attr = new int[]{
                R.attr.customAttrBtnMP3Color
        };
        int[] defColor = new int[]{
                R.color.customColorBtnNormal
        };
        int[] color = TypicalNowLeonard.getThemeColors(context, attr, defColor);

        // ColorStateList.valueOf holds a single color, so the button background gets the same tint
        // in every state.
        ViewCompat.setBackgroundTintList(btnDownload, ColorStateList.valueOf(color[0]));

        int[] attr2 = new int[]{
                android.R.attr.textColorPrimary
        };
        int[] defColor2 = new int[]{
                R.color.customColorTextPrimaryBlack
        };
        int[] color2 = TypicalNowLeonard.getThemeColors(context, attr2, defColor2);

        btnDownload.setTextColor(color2[0]);

        // tvInfo also records which branch ran. It is non-null only in the intro path, which then
        // adds the info line and the extra builder action and skips the update-check listener.
        // index stays 0 otherwise.
        TextView tvInfo = null;
        int index = 0;
        if (context instanceof QatarTheorizedKosovo) {
            QatarTheorizedKosovo activity = (QatarTheorizedKosovo) context;
            if (activity.shouldShowIntro()) {
                tvInfo = new TextView(context);

                boolean isNewVersion1 = false;
                String version_name = "";
                String app_link;

                // Four values are read. Missing keys fall back to emptyText for the name and link,
                // 0 for index and false for the flag.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String version_key = HiphopAlfarabiMusica.getString(context, R.string.MannStrophicClassicMaestro);
                version_name = prefs.getString(version_key, SpecificSpainBehaviorAlleyFreedom.emptyText);

                String version_code_key = HiphopAlfarabiMusica.getString(context, R.string.HelpedComprehensiveTrio);
                index = prefs.getInt(version_code_key, 0);

                String new_version_key = HiphopAlfarabiMusica.getString(context, R.string.GeethaDisagreementInstituteGuatemala);
                isNewVersion1 = prefs.getBoolean(new_version_key, false);

                String link_key = HiphopAlfarabiMusica.getString(context, R.string.WolfgangRiaaIncludingKnowledge);
                app_link = prefs.getString(link_key, SpecificSpainBehaviorAlleyFreedom.emptyText);

                tvInfo.setTextSize(2.1311662E09F);
                tvInfo.setGravity(Gravity.CENTER);
                TextViewCompat.setTextAppearance(tvInfo, android.R.style.TextAppearance_Holo_Small);
                tvInfo.setSingleLine();
                // The single-line text joins resource strings and literals with the stored
                // version_name and index. A stored index of 7 therefore appears as 7 between the
                // last two resource strings.
                tvInfo.setText(HiphopAlfarabiMusica.getString(context, R.string.RolesCoastRecordersAus) + HiphopAlfarabiMusica.getString(context, R.string.PhdRetrievedSlow) + SpecificSpainBehaviorAlleyFreedom.spaceSeparator + "4.9.112" + SpecificSpainBehaviorAlleyFreedom.spaceSeparator + HiphopAlfarabiMusica.getString(context, R.string.SoftnessAcousticConcert) + "536" + HiphopAlfarabiMusica.getString(context, R.string.OnceHenryTextsPrinted) + SpecificSpainBehaviorAlleyFreedom.spaceSeparator + HiphopAlfarabiMusica.getString(context, R.string.SenseAntoninWikipediasInfluencedOctave) + HiphopAlfarabiMusica.getString(context, R.string.PhdRetrievedSlow) + SpecificSpainBehaviorAlleyFreedom.spaceSeparator + version_name + SpecificSpainBehaviorAlleyFreedom.spaceSeparator + HiphopAlfarabiMusica.getString(context, R.string.SoftnessAcousticConcert) + index + HiphopAlfarabiMusica.getString(context, R.string.OnceHenryTextsPrinted));
                tvInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The stored boolean picks both the button label here and the link the click opens
                // below.
                if (isNewVersion1) {
                    btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.VariousCaseRecoveredPrinces));
                } else {
                    btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.TopTransactionsListenWikibooksSize));
                }
                // isNewVersion1 is assigned twice, so the lambda cannot capture it. It is copied,
                // together with the link, into locals that never change.
                boolean finalIsNewVersion = isNewVersion1;
                String finalApp_link1 = app_link;
                btnDownload.setOnClickListener(view -> {
                    // When the flag is true the click opens the stored link; when it is false it
                    // opens the fixed link from a string resource.
                    Intent intent = finalIsNewVersion ? new Intent(Intent.ACTION_VIEW, Uri.parse(finalApp_link1)) : new Intent(Intent.ACTION_VIEW, Uri.parse(HiphopAlfarabiMusica.getString(context, R.string.MorCanEswatiniVersion)));
                    context.startActivity(intent);
                });
            }
        }

        // The addView order sets the top-to-bottom order: message, list, optional info line,
        // button.
        container.addView(textView);
        container.addView(mRecyclerView);
        if (tvInfo != null) {
            container.addView(tvInfo);
        }
        container.addView(btnDownload);

        alertDialog.setView(dialogView);
        // The OK button has no listener, so a press only closes the dialog.
        alertDialog.setPositiveButton(android.R.string.ok, null);
        if (tvInfo != null) {
            final int finalIndex = index;
            // Only the intro path passes j a label and a callback. The callback stores true under
            // a key made from a resource string followed by index, so index 7 appends 7 to that
            // string. It then refreshes the activity's options menu.
            alertDialog.j(HiphopAlfarabiMusica.getString(context, R.string.NearEtymologicalDiscouragedCriterionWent), (dialog, which) -> {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putBoolean(HiphopAlfarabiMusica.getString(context, R.string.StandardShiftedCapacityWas) + finalIndex, true).apply();
                // This cast holds because the callback is registered only when tvInfo is non-null,
                // which requires context to be a QatarTheorizedKosovo.
                QatarTheorizedKosovo activity1 = (QatarTheorizedKosovo) context;
                activity1.invalidateOptionsMenu();
            });
        }
        // The builder's dialog is the one shown. It is kept in a final local so the later click
        // handler can dismiss it.
        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // This listener is set after show(), so dialog already exists when the inner click calls
        // dismiss().
        if (tvInfo == null) {
            btnDownload.setOnClickListener(view -> {
                // onStart disables the button while the check runs. onResult re-enables it, then
                // either points the button at the fixed link and dismisses after opening it, or
                // shows a different label and disables it again.
                UniversallyDealsRudimentary.UpdaterClassListener listener = new UniversallyDealsRudimentary.UpdaterClassListener() {
                    @Override
                    public void onStart() {
                        btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.MoodDaliaRecital));
                        btnDownload.setEnabled(false);
                    }

                    @Override
                    public void onResult(boolean hasNewVersion) {
                        btnDownload.setEnabled(true);

                        if (hasNewVersion) {
                            btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.TopTransactionsListenWikibooksSize));
                            btnDownload.setOnClickListener(view -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HiphopAlfarabiMusica.getString(context, R.string.MorCanEswatiniVersion)));
                                context.startActivity(intent);
                                dialog.dismiss();
                            });
                        } else {
                            btnDownload.setText(HiphopAlfarabiMusica.getString(context, R.string.ConceptionFunctionedMalta));
                            btnDownload.setEnabled(false);
                        }
                    }
                };
                (new UniversallyDealsRudimentary(context, listener)).execute();
            });
        }
    }

    private boolean canShow() {
        return true;
    }
}
