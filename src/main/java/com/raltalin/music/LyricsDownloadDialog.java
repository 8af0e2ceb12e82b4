/*
 * Shows a form for an artist and a title, and on confirmation starts an InfoRequestTask with the
 * chosen option number and the entered text. The fragment is its own TaskCallback. preExecute
 * shows a non-cancellable progress dialog kept in mDialog. postExecute closes that dialog, shows
 * an outcome dialog picked by comparing the result with a stored string, then dismisses the form.
 * preExecute must run before postExecute, because postExecute dismisses mDialog.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class LyricsDownloadDialog extends DialogFragment implements TaskCallback {
    /**
     * Set in onCreateView and read later by both callbacks.
     */
    private Context mContext;
    private AlertDialog mDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before any callback can run, because the task is started only from the OK
        // button below.
        mContext = getActivity();
        View rootView = inflater.inflate(2131558838, container, false);

        TextView rows = rootView.findViewById(2131362836);
        rows.setText(ResourceStrings.get(mContext, 2131951935));
        TextView subTitle = rootView.findViewById(2131362134);
        subTitle.setText(ResourceStrings.get(mContext, 2131952524));
        TextView option = rootView.findViewById(2131362567);
        option.setText(ResourceStrings.get(mContext, 2131951949));
        RadioButton optionBtn1 = rootView.findViewById(2131362929);
        optionBtn1.setText(ResourceStrings.get(mContext, 2131952122));
        final RadioButton optionBtn2 = rootView.findViewById(2131362837);
        optionBtn2.setText(ResourceStrings.get(mContext, 2131951841));
        Button cancel = rootView.findViewById(2131362989);
        cancel.setSingleLine();
        cancel.setText(ResourceStrings.get(mContext, 2131951948));
        Button ok = rootView.findViewById(2131362349);
        ok.setSingleLine();
        ok.setText(ResourceStrings.get(mContext, 2131951705));
        final EditText artist = rootView.findViewById(2131361979);
        artist.setHint(ResourceStrings.get(mContext, 2131952126));
        artist.requestFocus();
        final EditText title = rootView.findViewById(2131362573);
        title.setHint(ResourceStrings.get(mContext, 2131952404));


        // getDialog() or its window can be null, for example when the fragment is not shown as a
        // dialog, so both are checked before removing the title bar.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String artistText = artist.getText().toString().trim();
                String titleText = title.getText().toString().trim();

                // A title of two characters or fewer after trimming is rejected with a snackbar:
                // "ab" stops here, "abc" goes on. The artist may be empty.
                if (titleText.length() <= 2) {
                    MusicApplication.ShowSnackbarNotification(getView(), ResourceStrings.get(mContext, 2131952419), 0, null, null);
                    return;
                }

                // The second radio button selects option 2; any other state, including neither
                // button checked, gives option 1.
                int version = optionBtn2.isChecked() ? 2 : 1;
                // The arguments are passed as strings in the order option, title, artist.
                new InfoRequestTask(mContext, LyricsDownloadDialog.this)
                        .execute(String.valueOf(version), titleText, artistText);

            }
        });

        return rootView;

    }

    /**
     * Called before starting the lyric download
     */
    @Override
    public void preExecute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(ResourceStrings.get(mContext, 2131952231));
        // Not cancellable, so the user cannot close the progress dialog while the task runs.
        builder.setCancelable(false);
        mDialog = builder.create();
        // A dialog is shown only when the context is an Activity that is not finishing, because
        // showing one on a finishing Activity fails.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mDialog.show();
        }
    }


    /**
     * Callback method executed after the lyric finishes download
     *
     * @param result      the result of the task
     * @param isPlaylist  not used here
     */
    @Override
    public void postExecute(Object result, boolean isPlaylist) {
        // A null or non-string result returns here without closing mDialog or the form.
        if (!(result instanceof String)) {
            return;
        }
        String lyricValue = (String) result;

        try {
            // Both sides are trimmed and compared without regard to case. A match selects the
            // first title and message pair; anything else selects the second.
            boolean status = lyricValue.trim().equalsIgnoreCase(ResourceStrings.get(mContext, 2131951934).trim());
            String dialogTitle = status ? ResourceStrings.get(mContext, 2131952452) : ResourceStrings.get(mContext, 2131952136);
            String dialogMessage = status ? ResourceStrings.get(mContext, 2131952050) : ResourceStrings.get(mContext, 2131951704);

            // Closes the progress dialog created in preExecute; if mDialog is null, the exception
            // is caught below.
            mDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(ResourceStrings.get(mContext, 2131951946), null);
            if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                builder.create().show();
            }

            // The form closes once the outcome dialog has been shown.
            dismiss();

        } catch (Exception e) {
            // Any failure in this block is only logged.
            e.printStackTrace();
        }
    }
}
