/*
 * Shows a feedback form as a dialog fragment and hands the typed message to a SendFeedbackTask,
 * with this fragment as its TaskListener. Each view's text is fetched through StringProvider. A
 * send click checks the trimmed body, then starts the task with a type code, the body and the
 * subject. onReset builds and shows a blocking progress dialog kept in progressDialog. onResult
 * dismisses that dialog, shows a thank-you or error alert depending on the returned string, and
 * closes the form, using the saved context for alerts that outlive the form.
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

public class FeedbackDialogFragment extends DialogFragment implements TaskListener {
    /**
     * Set in onCreateView and reused by the task callbacks, so alerts can still be built from the
     * activity after this fragment has dismissed itself.
     */
    private Context context;
    private AlertDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.dialog_feedback, container, false);

        TextView t = v.findViewById(R.id.textView22);
        t.setText(StringProvider.getString(context, R.string.feedback));

        TextView tt = v.findViewById(R.id.subject_text);
        tt.setText(StringProvider.getString(context, R.string.heres_a_free_hint));

        TextView textViewSubject = v.findViewById(R.id.subject);
        textViewSubject.setText(StringProvider.getString(context, R.string.subject));

        RadioButton buttonHelp = v.findViewById(R.id.button_help);
        buttonHelp.setText(StringProvider.getString(context, R.string.help));
        RadioButton buttonFeedback = v.findViewById(R.id.button_feedback);
        buttonFeedback.setText(StringProvider.getString(context, 2131951790));

        Button button_cancel = (Button) v.findViewById(R.id.button_send);
        button_cancel.setSingleLine();
        button_cancel.setText(StringProvider.getString(context, R.string.cancel));
        Button button_send = (Button) v.findViewById(R.id.button_cancel);
        button_send.setSingleLine();
        button_send.setText(StringProvider.getString(context, R.string.send));

        EditText subject = v.findViewById(R.id.edit_text_subject);
        subject.setHint(StringProvider.getString(context, R.string.give_us_a_title));
        subject.requestFocus();
        EditText message_te = v.findViewById(R.id.message_te);
        message_te.setHint(StringProvider.getString(context, R.string.describe_the_issue));

        // getDialog() is null when the fragment is shown embedded instead of as a dialog; when a
        // dialog exists, its title bar is removed so only the layout's own heading shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // The lambda captures the views, so onSendClicked reads their text at click time rather
        // than when the listener is created.
        button_send.setOnClickListener(view -> onSendClicked(subject, message_te, buttonFeedback, view));
        button_cancel.setOnClickListener(this::onCancelClicked);

        return v;
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Rejects a body of two or fewer characters after trimming: "ok " trims to length 2 and only
     * shows a snackbar, while "bug" passes. The subject may be empty. The first task argument is
     * "2" when the feedback radio button is checked and "1" otherwise, followed by the body and
     * then the subject.
     */
    private void onSendClicked(EditText subjectText, EditText bodyText, RadioButton buttonFeedback, View v) {
        final String subject = subjectText.getText().toString().trim();
        final String body = bodyText.getText().toString().trim();

        if (body.length() <= 2) {
            MusicApp.showSnackbar(getView(), StringProvider.getString(context, R.string.describe_briefly_your_issue), 0, null, null);
            return;
        }

        new SendFeedbackTask(context, this).execute((buttonFeedback.isChecked()) ? String.valueOf(2) : String.valueOf(1), body, subject);
    }

    /**
     * Builds a progress dialog the user cannot cancel and stores it so onResult can dismiss it. It
     * is shown only while the activity is not finishing, since showing a window for a finishing
     * activity fails.
     */
    @Override
    public void onReset() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(StringProvider.getString(context, R.string.sending_your_issue));
        dialogBuilder.setCancelable(false);
        progressDialog = dialogBuilder.create();

        if (context instanceof Activity && !((Activity) context).isFinishing())
            progressDialog.show();
    }

    /**
     * Only a String result is handled; any other result leaves the form open. The message is
     * compared, trimmed and ignoring case, with the localized thanks string. A match shows the
     * thank-you alert and anything else the error alert; the success flag is not consulted. Both
     * paths close the progress dialog first and then dismiss this form, and any exception is
     * printed and swallowed.
     */
    @Override
    public void onResult(Object result, boolean success) {
        if (result instanceof String) {
            final String message = (String) result;
            try {
                if (message.trim().equalsIgnoreCase(StringProvider.getString(context, R.string.thanks_for_sending_your_query).trim())) {
                    progressDialog.dismiss();

                    AlertDialog.Builder d = new AlertDialog.Builder(context);
                    d.setTitle(StringProvider.getString(context, R.string.thank_you));
                    d.setMessage(StringProvider.getString(context, R.string.we_have_received_your_message));
                    d.setPositiveButton(StringProvider.getString(context, R.string.ok), null);
                    if (context instanceof Activity && !((Activity) context).isFinishing())
                        d.create().show();
                } else {
                    progressDialog.dismiss();
                    AlertDialog.Builder d = new AlertDialog.Builder(context);
                    d.setTitle(StringProvider.getString(context, R.string.error));
                    d.setMessage(StringProvider.getString(context, R.string.could_not_send_your_issue));
                    d.setPositiveButton(StringProvider.getString(context, R.string.ok), null);
                    if (context instanceof Activity && !((Activity) context).isFinishing())
                        d.create().show();
                }

                dismiss();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
