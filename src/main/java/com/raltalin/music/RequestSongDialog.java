/*
 * Shows a form for requesting a song, with song and artist fields and two radio buttons. It passes
 * the entries to SubmitSongTask with this fragment as its callback. onCreateView fills in every
 * label from resources and keeps the hosting activity in context. OK checks the artist length and
 * starts the task. showDialog opens a non-cancelable waiting dialog, and showResult replaces it
 * with one of two message dialogs and then closes this fragment.
 */
package com.raltalin.music;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RequestSongDialog extends DialogFragment implements TaskCallback {

    /**
     * Set only in onCreateView, so showDialog and showResult need the view to have been created
     * first.
     */
    private Context context = null;
    private AlertDialog dialog;

    @Override
    public void showDialog()
    {
        // Opens the waiting dialog that showResult later dismisses.
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(StringResources.getResourceString(context, R.string.ProducesLowDistinctBorrowMagazine));
        build.b(false);
        dialog = build.create();

        // Dialogs are shown only for a live Activity, since showing one on a finishing activity
        // can fail.
        if (context instanceof Activity) {
            if (!(((Activity) context).isFinishing()))
                dialog.show();
        }
    }

    /**
     * Only String data is handled; any other type leaves both dialogs open.
     */
    @Override
    public void showResult(Object data, boolean jsoup) {
        if (data instanceof String) {
            try {
                final String sdata = (String) data;
                // Matching is trimmed and case-insensitive; a match shows one title and message,
                // and anything else shows the other.
                if (sdata.trim().equalsIgnoreCase(
                        StringResources.getResourceString(context, R.string.SometimesNinePlainsong).trim())) {
                    // Relies on showDialog having created dialog beforehand.
                    dialog.dismiss();
                    AlertDialog.Builder build = new AlertDialog.Builder(context);
                    build.setTitle(StringResources.getResourceString(context, R.string.AnthonyDownAdaptivePreviouslyCharacter));
                    build.setMessage(StringResources.getResourceString(context, R.string.SocietiesPatronFashionConsensus));
                    build.m(StringResources.getResourceString(context, R.string.PrezPalestineStoicheiaManipulating), null);
                    if (context instanceof Activity) {
                        if (!(((Activity) context).isFinishing()))
                            build.create().show();
                    }
                }
                else {
                    dialog.dismiss();
                    AlertDialog.Builder build = new AlertDialog.Builder(context);
                    build.setTitle(StringResources.getResourceString(context, R.string.BachelorAfmComputerizedLocation));
                    build.setMessage(StringResources.getResourceString(context, R.string.SaintPhilosophyContrapuntalComposeScientific));
                    build.m(StringResources.getResourceString(context, R.string.PrezPalestineStoicheiaManipulating), null);
                    if (context instanceof Activity) {
                        if (!(((Activity) context).isFinishing()))
                            build.create().show();
                    }
                }
                // After either message dialog, the request form itself closes.
                dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity becomes the context used for every string lookup and dialog in this
        // class.
        context = getActivity();
        final View v = inflater.inflate(R.layout.declineyemenmughals, container, false);

        ((TextView) (v.findViewById(R.id.prevalentinpatientsspike)))
                .setText(
                        StringResources.getResourceString(context,
                                R.string.HindiKitchenLoversSound));
        ((TextView) (v.findViewById(R.id.adoptedsatisfiedagainstlute)))
                .setText(
                        StringResources.getResourceString(context,
                                R.string.LutosawskiJournalAccording));
        ((TextView) (v.findViewById(R.id.whetherpenelopeaimingcavesdegrees)))
                .setText(
                        StringResources.getResourceString(context,
                                R.string.JuniorInvestigationsAllowedRecreatingEar));

        ((RadioButton) (v.findViewById(R.id.rigvedaemphasisedornamentedspiritletters)))
                .setText(
                        StringResources.getResourceString(context,
                                R.string.OutlineSpellingMajorminorSelfesteemDomination));
        // Kept in a local variable because the OK handler reads its checked state to choose the
        // request type.
        RadioButton suggested = (RadioButton) (v.findViewById(R.id.chordplayingromanmentioned));
        suggested
                .setText(
                        StringResources.getResourceString(context,
                                R.string.ZurnaHighestMatter));

        final Button cancel = (Button) (v.findViewById(R.id.revolvestanfiji));
        cancel.setSingleLine();
        cancel.setText(
                StringResources.getResourceString(context,
                        R.string.CyprusEmotionsBeatSimplerEmotional));

        Button ok = (Button) (v.findViewById(R.id.forumslowerdesignedtextbooksspecified));
        ok.setSingleLine();
        ok.setText(StringResources.getResourceString(context, R.string.UpperSoftAdaptedSuitesThe));

        final EditText et = (EditText) (v.findViewById(R.id.frequentlyearthredrawing));
        et.setHint(
                StringResources.getResourceString(context,
                        R.string.DiscMedievalIsabelleTheatersTarantella));
        // Focus starts in the song field.
        et.requestFocus();

        final EditText ott = (EditText) (v.findViewById(R.id.harcourtmuzikainflectionlaurie));
        ott.setHint(
                StringResources.getResourceString(context,
                        R.string.DictionaryViaMoritzSuzuki));

        // requestFeature works only before the dialog's window content is set, which is why it
        // runs while the view is being created.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        final RequestSongDialog dialog = this;

        cancel.setOnClickListener(view -> dismiss());

        ok.setOnClickListener(view -> {
            final String song = et.getText().toString().trim();
            final String artist = ott.getText().toString().trim();
            // Only the artist length is checked: "AB" is rejected and "ABC" accepted, while the
            // song field may be empty.
            if (artist.length() <= 2) {
                AppUtils.showMessage(
                        getView(),
                        StringResources.getResourceString(
                                context, R.string.MetallophonesStartingExchangeLoganMusike),
                        0,
                        null,
                        null);
                return;
            }
            SubmitSongTask meaningsengine =
                    new SubmitSongTask(context, dialog);
            // The request type is "2" when the suggested option is checked, otherwise "1"; the
            // task gets type, artist and song in that order.
            String esearched = suggested.isChecked() ? String.valueOf(2) : String.valueOf(1);
            meaningsengine.execute(new String[]{esearched, artist, song});
        });

        return v;
    }
}
