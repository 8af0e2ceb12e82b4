/*
 * Shows the user's audio and video downloads in one list and keeps that list in step with download
 * events. The fragment reads the store's two lists on a worker thread and posts them into its
 * inner RecyclerView adapter, whose single items list holds both kinds of entry, told apart by
 * isVideoItem and matched by idx. The on… callbacks near the end pass each event to an adapter
 * method that updates, inserts at the top or removes the matching entry. Row buttons cancel,
 * restart or remove a download, a tap on a finished row plays or opens it, and a long press shares
 * it. Removal work then runs on RemoveDownloadThread or RedownloadThread, which reach back into
 * this fragment through the view holder. onAttach must run before any row is built, because view
 * holders read the theme colours it sets.
 */
package com.raltalin.music;

import static com.raltalin.music.HiphopAlfarabiMusica.getResourceString;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.emptyText;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.fontFace;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.isHighlighted;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.mode;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.newlineSeparator;
import static com.raltalin.music.SpecificSpainBehaviorAlleyFreedom.spaceSeparator;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import j$.net.URLDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The adapter lives as long as the fragment, not its view: onCreate builds and fills it, and
 * onCreateView attaches the same adapter to each new RecyclerView, so the list survives view
 * recreation.
 */
public class PhonographSloveniaHallsAgreedSuling extends Fragment {
    /**
     * Set in onCreateView. Adapter methods use it to scroll to a newly inserted top entry, and
     * they skip the scroll while it is null.
     */
    private RecyclerView recyclerView;
    /**
     * Created lazily by refreshDownloads. Every event callback below does nothing while it is
     * null, except the two pending callbacks, which create it.
     */
    private DownloadListAdapterRecycler adapter;
    /**
     * Set in onAttach from getActivity(), not from the context argument, so the casts to
     * QatarTheorizedKosovo and Activity below see the host activity. It is public because
     * RedownloadThread and RemoveDownloadThread reach it through the view holder.
     */
    public Context hostContext;
    /**
     * These colours keep their defaults until onAttach resolves them from the theme. Each new view
     * holder reads them once in its constructor.
     */
    private int deleteButtonTint = Color.GRAY;
    private int deleteButtonTextColor = Color.BLACK;
    private int normalButtonTint = Color.GRAY;
    private int cardColor = Color.WHITE;
    /**
     * Template progress drawable, built once in onCreateView. Each view holder gets its own
     * mutated copy, so setting one bar's level does not change the others.
     */
    private Drawable progressDrawable = null;

    /**
     * Called from onResume. When the boolean preference under this key is true, the list is
     * reloaded even if it already has entries. The key is then removed, so one setting of the flag
     * causes one forced reload.
     */
    private void consumePendingRefresh() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.hostContext);
        if (prefs.getBoolean(getResourceString(hostContext, R.string.MelancholiaScienceDesignationsThus), false)) {
            refreshDownloads(true);
            prefs.edit().remove(getResourceString(hostContext, R.string.MelancholiaScienceDesignationsThus)).apply();
        }
    }

    /**
     * Registered in a field initializer so that the launcher exists before the fragment is
     * created, as the Activity Result API requires. It handles the folder picker opened from the
     * missing-file dialog below. When the user picks a tree whose Uri starts with the prefix
     * string, read and write access to it is granted and then made persistable.
     */
    ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Context ctx = getContext();
        // The fragment may already be detached when the picker returns, so the application context
        // is used instead.
        if (ctx == null)
            ctx = TypicalNowLeonard.getAppContext();
        Intent resultData;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri treeUri = null;
            if (result.getData() != null) {
                resultData = result.getData();
                treeUri = resultData.getData();
            }
            // A cancelled picker, or a result without data, leaves treeUri null and nothing is
            // granted.
            if (treeUri != null && treeUri.toString().startsWith(getResourceString(ctx, R.string.LargestTapeAssociationAffect))) {
                ctx.grantUriPermission(ctx.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver resolver = ctx.getContentResolver();
                resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    });

    /**
     * First tries a content resolver delete. The target is the DocumentFile's own Uri when df is
     * given, and otherwise the shared audio or video media Uri from TypicalNowLeonard, with
     * filePath as the one selection argument for the _data clause. A delete that reports at least
     * one row ends the method. Otherwise, or when the delete throws, the file is passed to
     * SmallPaleolithicCroatiaImpairmentsLandscapes. When neither Uri is available, nothing is
     * done.
     */
    final void deleteDownloadFile(Context context, String filePath, DocumentFile df, boolean isAudio) {
        Uri media = null;
        if (df != null) {
            media = df.getUri();
        } else {
            media = TypicalNowLeonard.getMediaContentUri(isAudio);
        }
        if (media != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                int out = resolver.delete(media, "_data" + getResourceString(context, R.string.DiscoursesCambodianAmericanInterweave) + getResourceString(context, R.string.LuciaProceedingAnalogSeeksWorked), new String[]{filePath});
                if (out > 0)
                    return;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            // For a DocumentFile, the path resolved from its Uri is preferred. When getPath gives
            // null, the caller's filePath is used instead, and a failure is only printed.
            if (df != null) {
                try {
                    String path = GroupsBrackettEmergedFigure.getPath(hostContext, media);
                    if (path != null)
                        new SmallPaleolithicCroatiaImpairmentsLandscapes(context, new File(path));
                    else
                        new SmallPaleolithicCroatiaImpairmentsLandscapes(context, new File(filePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new SmallPaleolithicCroatiaImpairmentsLandscapes(context, new File(filePath));
            }
        }
    }

    /**
     * Given to replaceItems as the audio list, so these entries end up in front. Returns null
     * before onAttach, and replaceItems then adds nothing.
     */
    private ArrayList getAudioItems() {
        return hostContext != null ? FormulateDjiboutiWhatRefer.getInstance(hostContext).getBrokenItems() : null;
    }

    /**
     * Given to replaceItems as the video list. The returned list object itself becomes the
     * adapter's backing list, so later inserts and removes change that object.
     */
    private ArrayList getVideoItems() {
        return hostContext != null ? FormulateDjiboutiWhatRefer.getInstance(hostContext).getCompletedItems() : null;
    }

    /**
     * Audio and video entries share one raw list. An entry is identified by idx together with
     * isVideoItem, which is why every lookup below checks both. Except for replaceItems, the
     * update methods change the list and notify directly, and RecyclerView requires those calls on
     * the main thread, so callers must make them there.
     */
    public class DownloadListAdapterRecycler extends RecyclerView.Adapter<DownloadListAdapterRecycler.ViewHolderRecycler> {

        /**
         * Holds only ConciseWileyScreensSouthPuppetry entries, since every reader casts each
         * element to that type. New entries are inserted at index 0, so the newest appear first.
         */
        private ArrayList items = new ArrayList();

        /**
         * One row: a card with a title, a description, a progress bar, a type label and two
         * buttons. The holder handles clicks on both buttons and on the card, and long presses on
         * the card. It tells them apart by the view passed in.
         */
        class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            final CardView card;
            public final TextView titleView;
            final TextView descriptionView;
            final ProgressBar progressBar;
            final Button actionButton;
            final AppCompatButton secondaryButton;
            final TextView typeLabel;

            ViewHolderRecycler(View view) {
                super(view);
                // The root of the inflated row layout must be a CardView, or this cast fails.
                this.card = (CardView) view;
                this.titleView = (TextView) view.findViewById(R.id.artistspolyphonicrepeatinggnd);
                this.descriptionView = (TextView) view.findViewById(R.id.modernstructuresacred);
                this.progressBar = (ProgressBar) view.findViewById(R.id.balanceenjoymentexistaccess);
                // Without a template, the bar keeps the drawable from the layout. If copying the
                // template throws, a fresh drawable for the current mode is built instead.
                if (progressDrawable != null) {
                    try {
                        this.progressBar.setProgressDrawable(progressDrawable.getConstantState().newDrawable().mutate());
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.progressBar.setProgressDrawable(TypicalNowLeonard.createProgressDrawable(hostContext, mode));
                    }
                }
                this.actionButton = (Button) view.findViewById(R.id.concertosdarwinsmontenegroprehistoric);
                this.secondaryButton = (AppCompatButton) view.findViewById(R.id.marylessonaustriawinddiscrete);
                this.typeLabel = view.findViewById(R.id.bardeepscholar);
                this.typeLabel.setTypeface(fontFace);
                this.typeLabel.setTextSize(30f);
                this.actionButton.setTypeface(fontFace);
                this.secondaryButton.setTypeface(fontFace);
                // Both buttons use deleteButtonTextColor for their text. Only their tint differs.
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(deleteButtonTint));
                this.actionButton.setTextColor(deleteButtonTextColor);
                ViewCompat.setBackgroundTintList(secondaryButton, ColorStateList.valueOf(normalButtonTint));
                this.secondaryButton.setTextColor(deleteButtonTextColor);
                this.card.setCardBackgroundColor(cardColor);
                this.actionButton.setOnClickListener(this);
                this.actionButton.setClickable(true);
                this.secondaryButton.setOnClickListener(this);
                this.secondaryButton.setClickable(true);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            /**
             * The entry is looked up by layout position at tap time rather than cached at bind
             * time, so the tap follows later list changes. A position outside the list gives null,
             * and the tap is ignored. The secondary button sends a broken entry back to the
             * service, and the action button cancels a running entry or removes a finished or
             * broken one. A tap anywhere else opens a finished entry.
             */
            @Override
            public void onClick(View view) {
                int pos = getLayoutPosition();
                ConciseWileyScreensSouthPuppetry item = adapter.getItemAt(pos);
                if (item == null)
                    return;
                // The service gets a copy of the entry with action code 1 for audio or 2 for
                // video. The entry is marked not broken right away, so the rebind hides the
                // secondary button and shows the running layout.
                if (view == secondaryButton) {
                    Intent intent = new Intent(view.getContext(), MainlySampledPlanned.class);
                    ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(item);
                    if (!item.isVideoItem) {
                        intent.putExtra(getResourceString(hostContext, R.string.CavesOpenBear), 1);
                    } else {
                        cw.isVideoItem = true;
                        intent.putExtra(getResourceString(hostContext, R.string.CavesOpenBear), 2);
                    }
                    intent.putExtra(getResourceString(hostContext, R.string.DeemedBreakLoverTuningSchizophrenic), cw);
                    ContextCompat.startForegroundService(view.getContext(), intent);
                    item.isBroken = false;
                    TypicalNowLeonard.postNotifyItemChanged(adapter, pos);
                } else if (view == actionButton) {
                    if (item.progress < 100 && !item.isBroken) {
                        // Download still running: ask the service to cancel it
                        ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(item);
                        Intent intent = new Intent(hostContext, MainlySampledPlanned.class);
                        // Action code 9 is used for audio entries and 10 for video entries. The
                        // row itself is left unchanged here.
                        intent.putExtra(getResourceString(hostContext, R.string.CavesOpenBear), !cw.isVideoItem ? 9 : 10);
                        intent.putExtra(getResourceString(hostContext, R.string.DeemedBreakLoverTuningSchizophrenic), cw);
                        hostContext.startService(intent);
                        return;
                    }
                    // The entry is found again by idx and type, so a row replaced by a reload
                    // since binding still resolves to the current object. If the entry is gone, a
                    // toast is shown and nothing is removed.
                    ConciseWileyScreensSouthPuppetry existing = adapter.findItem(item.idx, item.isVideoItem);
                    if (existing == null) {
                        Toast.makeText(hostContext, getResourceString(hostContext, R.string.TimpaniTableHarsher), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean isAudio = !existing.isVideoItem;
                    if (hostContext instanceof QatarTheorizedKosovo && ((QatarTheorizedKosovo) hostContext).isFinishing()) {
                        return;
                    }
                    // When StringUtils.d holds for both file paths, confirming the dialog only
                    // drops the entry. The listener given to m removes it from the adapter at once
                    // and clears its stored path on a RemoveDownloadThread. Otherwise the branch
                    // below also deletes the file.
                    if (StringUtils.d(existing.filePath) && StringUtils.d(existing.filePathVideo)) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(hostContext);
                        adb.setTitle(getResourceString(hostContext, R.string.UruguayWorksChantProfessionals)).setMessage(getResourceString(hostContext, R.string.ParticularlyCrashConducting) + newlineSeparator + existing.title).i(getResourceString(hostContext, R.string.DatabaseLongIsmeniasBlume), null).m(getResourceString(hostContext, R.string.LowerFayGuitaristsScholarship), (dialog, which) -> {
                            if (adapter != null) {
                                if (isAudio)
                                    adapter.removeAudioByIdx(existing.idx);
                                else
                                    adapter.removeVideoByIdx(existing.idx);
                                TypicalNowLeonard.postNotifyDataSetChanged(adapter);
                            }
                            // Inside the lambda, this is the enclosing view holder. The thread
                            // uses it to reach the fragment and its host context.
                            Thread r = new RemoveDownloadThread(this, isAudio, existing, item);
                            r.start();
                        }).create().show();
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(hostContext);
                        // Only the file name is shown. The path is URL-decoded with the charset
                        // named by the resource string and cut after the last separator string. If
                        // the separator is absent, lastIndexOf gives -1 and substring(0) keeps the
                        // whole path. If decoding throws, the undecoded path is kept.
                        String path = isAudio ? existing.filePath : existing.filePathVideo;
                        try {
                            path = URLDecoder.decode(path, getResourceString(hostContext, R.string.EssentialExtremelyRecreatingBells));
                            int pos2 = path.lastIndexOf(getResourceString(hostContext, R.string.PhdRetrievedSlow));
                            path = path.substring(pos2 + 1);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        adb.setTitle(getResourceString(hostContext, R.string.UruguayWorksChantProfessionals)).setMessage(getResourceString(hostContext, R.string.SmallDistortionDefinitions) + newlineSeparator + newlineSeparator + path).i(getResourceString(hostContext, R.string.CyprusEmotionsBeatSimplerEmotional), null).m(getResourceString(hostContext, R.string.UruguayWorksChantProfessionals), (dialog, which) -> {
                            // Paths that start with the prefix string are also turned into a
                            // DocumentFile through DocumentFile.g. The File is always built from
                            // the raw path, because RedownloadThread reads its absolute path even
                            // when a DocumentFile is present.
                            DocumentFile df = null;
                            File file = null;
                            if (isAudio) {
                                if (existing.filePath.startsWith(getResourceString(hostContext, R.string.LargestTapeAssociationAffect)))
                                    df = DocumentFile.g(hostContext, Uri.parse(existing.filePath));
                                file = new File(existing.filePath);
                                // The player fragment is told to drop the entry. A failed cast of
                                // hostContext, or any other failure there, is caught so the
                                // removal still goes on.
                                try {
                                    ((QatarTheorizedKosovo) hostContext).getPlayerFragment().deleteAudio(existing.id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (adapter != null)
                                    adapter.removeAudioByIdx(existing.idx);
                            } else {
                                if (existing.filePathVideo.startsWith(getResourceString(hostContext, R.string.LargestTapeAssociationAffect)))
                                    df = DocumentFile.g(hostContext, Uri.parse(existing.filePathVideo));
                                file = new File(existing.filePathVideo);
                                try {
                                    ((QatarTheorizedKosovo) hostContext).getPlayerFragment().deleteVideo(existing.id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (adapter != null)
                                    adapter.removeVideoByIdx(existing.idx);
                            }
                            // The entry leaves the list before the thread starts, so file deletion
                            // and the store update run after the row is already gone.
                            TypicalNowLeonard.postNotifyDataSetChanged(adapter);
                            Thread r = new RedownloadThread(this, df, file, isAudio, existing, item);
                            r.start();
                        }).create().show();
                    }
                } else if (item.progress >= 100 && !item.isDeleteDisabled) {
                    Context ctx = hostContext;
                    if (ctx != null) {
                        File file = null;
                        boolean isAudio = true;
                        DocumentFile df = null;
                        String filePath = null;
                        try {
                            // The audio path is used when the entry is not a video and has one;
                            // otherwise the video path is tried. Paths with the prefix string
                            // become a DocumentFile, and others become a plain File. When both
                            // paths are null, file and df stay null and isAudio stays true, so the
                            // tap reaches the missing-file dialog as an audio entry.
                            filePath = item.filePath;
                            if (filePath != null && !item.isVideoItem) {
                                if (filePath.startsWith(getResourceString(ctx, R.string.LargestTapeAssociationAffect)))
                                    df = DocumentFile.g(hostContext, Uri.parse(item.filePath));
                                else
                                    file = new File(item.filePath);
                            } else {
                                filePath = item.filePathVideo;
                                if (filePath != null) {
                                    isAudio = false;
                                    if (filePath.startsWith(getResourceString(ctx, R.string.LargestTapeAssociationAffect)))
                                        df = DocumentFile.g(hostContext, Uri.parse(item.filePathVideo));
                                    else
                                        file = new File(item.filePathVideo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isAudio = true;
                            file = null;
                            df = null;
                        }
                        // With isHighlighted set, playback stays in the app through playItem.
                        // Otherwise an ACTION_VIEW intent with read permission is sent to another
                        // app. It uses the DocumentFile Uri, or a Uri that TypicalNowLeonard
                        // builds for the File.
                        if ((file != null && file.exists()) || (df != null && df.e())) {
                            if (isHighlighted) {
                                final ConciseWileyScreensSouthPuppetry itemToPlay = item;
                                playItem(itemToPlay);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (!isAudio) {
                                    try {
                                        if (df != null)
                                            intent.setDataAndType(df.getUri(), getResourceString(hostContext, R.string.InterestCreatedGuestsDifferences));
                                        else
                                            intent.setDataAndType(TypicalNowLeonard.getFileUri(hostContext, file), getResourceString(hostContext, R.string.InterestCreatedGuestsDifferences));
                                        hostContext.startActivity(intent);
                                    } catch (Exception e) {
                                        // If no app can open the video, or its Uri cannot be
                                        // built, a toast is shown and the video then plays in the
                                        // app. The audio branch below only shows a toast.
                                        Toast.makeText(hostContext, getResourceString(hostContext, R.string.AspectCostaTherapyMythe), Toast.LENGTH_SHORT).show();
                                        final ConciseWileyScreensSouthPuppetry itemToPlay2 = item;
                                        playItem(itemToPlay2);
                                    }
                                } else {
                                    try {
                                        if (df != null)
                                            intent.setDataAndType(df.getUri(), getResourceString(hostContext, R.string.BackupValuesIntelligence));
                                        else
                                            intent.setDataAndType(TypicalNowLeonard.getFileUri(hostContext, file), getResourceString(hostContext, R.string.BackupValuesIntelligence));
                                        hostContext.startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(hostContext, getResourceString(hostContext, R.string.SingleEducationalDjs), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // File is gone: offer to drop the entry, or to re-grant folder access
                            final boolean audioEntry = isAudio;
                            // Confirming clears the stored path first. The entry is dropped from
                            // the player and from the list only when the store reports success.
                            // When TypicalNowLeonard.isAndroid11OrNewer() is true, the message
                            // gets an extra paragraph.
                            AlertDialog.Builder adb = new AlertDialog.Builder(hostContext);
                            adb.b(true).setTitle(getResourceString(hostContext, R.string.RosevearChoicesFantasiaMughals)).setMessage(getResourceString(hostContext, R.string.IdealsEcomusicologyAdjustingClay) + (TypicalNowLeonard.isAndroid11OrNewer() ? newlineSeparator + newlineSeparator + getResourceString(hostContext, R.string.DmitriInvolvedThroughcomposed) : emptyText)).i(getResourceString(hostContext, R.string.DatabaseLongIsmeniasBlume), null).m(getResourceString(hostContext, R.string.UruguayWorksChantProfessionals), (dialog, which) -> {
                                if (audioEntry) {
                                    if (FormulateDjiboutiWhatRefer.getInstance(hostContext).clearFilePath(item.id)) {
                                        ((QatarTheorizedKosovo) hostContext).getPlayerFragment().deleteAudio(item.id);
                                        adapter.removeAudioByIdx(item.idx);
                                    }
                                } else if (FormulateDjiboutiWhatRefer.getInstance(hostContext).clearVideoFilePath(item.id)) {
                                    ((QatarTheorizedKosovo) hostContext).getPlayerFragment().deleteVideo(item.id);
                                    adapter.removeVideoByIdx(item.idx);
                                }
                            });
                            // For DocumentFile entries, under the same check, a second button
                            // added through j opens the system folder picker. The picker starts at
                            // the file's own Uri on Android O or newer, and filePickerLauncher
                            // handles the tree that is picked.
                            if (df != null && TypicalNowLeonard.isAndroid11OrNewer()) {
                                final Uri dfUri = df.getUri();
                                adb.j(getResourceString(hostContext, R.string.BroughtGuineabissauPortlandsActivities), (dialog, which) -> {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dfUri);
                                    try {
                                        filePickerLauncher.launch(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(hostContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // The dialog is shown only while the host activity is not finishing.
                            // Showing a window on a finishing activity can throw.
                            if (hostContext instanceof Activity && !((Activity) hostContext).isFinishing()) {
                                adb.show();
                            }
                        }
                    }
                }
            }

            /**
             * Returns false for a missing or unfinished entry, so the long press is not consumed.
             * For a finished entry it offers a one-item menu whose option shares the file. It
             * returns true even when the dialog is not shown because the host is finishing.
             */
            @Override
            public boolean onLongClick(View view) {
                int pos = getLayoutPosition();
                ConciseWileyScreensSouthPuppetry item = adapter.getItemAt(pos);
                if (item == null)
                    return false;
                if (item.progress < 100)
                    return false;
                if (hostContext instanceof QatarTheorizedKosovo && ((QatarTheorizedKosovo) hostContext).isFinishing()) {
                    return false;
                }
                String[] options = {getResourceString(hostContext, R.string.PoemsBoneAlign)};
                Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(hostContext, TypicalNowLeonard.getThemeRes(mode))).setTitle(item.title).setItems(options, (dialog1, which) -> {
                    switch (which) {
                        case 0: {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            Uri uri = null;
                            // The audio path is preferred when both paths are set. A path with the
                            // prefix string is parsed as a Uri directly, which replaces the
                            // File-based Uri built just before. With neither path, the list is
                            // reloaded from the store and a snackbar is shown instead of sharing.
                            if (item.filePath != null) {
                                uri = TypicalNowLeonard.getFileUri(hostContext, new File(item.filePath));
                                if (item.filePath.startsWith(getResourceString(hostContext, R.string.LargestTapeAssociationAffect)))
                                    uri = Uri.parse(item.filePath);
                                intent.setType(getResourceString(hostContext, R.string.BackupValuesIntelligence));
                            } else if (item.filePathVideo != null) {
                                uri = TypicalNowLeonard.getFileUri(hostContext, new File(item.filePathVideo));
                                if (item.filePathVideo.startsWith(getResourceString(hostContext, R.string.LargestTapeAssociationAffect)))
                                    uri = Uri.parse(item.filePathVideo);
                                intent.setType(getResourceString(hostContext, R.string.InterestCreatedGuestsDifferences));
                            } else {
                                refreshDownloads(true);
                                TypicalNowLeonard.showSnackbar(recyclerView, getResourceString(hostContext, R.string.LassoSongsLinksGuestsMusicn), 0, getResourceString(hostContext, android.R.string.ok), null);
                            }
                            // The chooser carries read permission on the stream Uri, so the
                            // receiving app can open it.
                            if (uri != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                hostContext.startActivity(Intent.createChooser(intent, getResourceString(hostContext, R.string.SufiClassifyingAspiringAppsGroupings)));
                            }
                            break;
                        }
                        case 2: {
                            File downloadDirectory = new File(TypicalNowLeonard.getOrInitFolderPath(getContext()));
                            new SmallPaleolithicCroatiaImpairmentsLandscapes(hostContext, downloadDirectory);
                            break;
                        }
                        case 3:
                            TypicalNowLeonard.postNotifyDataSetChanged(adapter);
                            break;
                    }

                }).create();
                if (hostContext instanceof Activity && !((Activity) hostContext).isFinishing())
                    dialog.show();
                return true;
            }

            /**
             * Gives RedownloadThread and RemoveDownloadThread a way from the holder to the
             * adapter, and from there to the fragment.
             */
            DownloadListAdapterRecycler adapter() {
                return DownloadListAdapterRecycler.this;
            }
        }

        /**
         * Stable ids let RecyclerView keep rows matched to their entries across
         * notifyDataSetChanged. getItemId supplies them.
         */
        DownloadListAdapterRecycler() {
            setHasStableIds(true);
        }

        /**
         * Fills the player's static playlist and starts the player as a foreground service. For an
         * entry with an audio path, the playlist gets a copy of every finished entry that has a
         * file path, in list order, and index is the tapped entry's place among them. Example: for
         * [A finished, B at 40, C finished] with C tapped, the playlist is [A, C] and index is 1.
         * If the tapped entry is not among them, index stays -1. An entry without an audio path
         * plays alone as a video at index 0.
         */
        private void playItem(ConciseWileyScreensSouthPuppetry item) {
            DoiRelatingWwwsoundonsoundcom.playlistMode = false;
            DoiRelatingWwwsoundonsoundcom.playlist = new ArrayList<>();
            if (item.filePath != null) {
                // Queue every finished audio entry and start at the tapped one
                int index = -1;
                int pos = -1;
                for (ConciseWileyScreensSouthPuppetry i : (ArrayList<ConciseWileyScreensSouthPuppetry>) items) {
                    if (i.progress >= 100 && i.filePath != null) {
                        pos++;
                        if (i.idx == item.idx) {
                            index = pos;
                            // The title is broadcast only for the tapped entry.
                            DoiRelatingWwwsoundonsoundcom.broadcastTitle(hostContext, i.title);
                        }
                        ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(i.id);
                        cw.title = i.title;
                        cw.filePath = i.filePath;
                        DoiRelatingWwwsoundonsoundcom.playlist.add(cw);
                    }
                }
                DoiRelatingWwwsoundonsoundcom.currentIndex = index;
                Intent intent = new Intent(hostContext, DoiRelatingWwwsoundonsoundcom.class);
                intent.putExtra(getResourceString(hostContext, R.string.CavesOpenBear), DoiRelatingWwwsoundonsoundcom.ACTION_PLAY);
                // The start index goes both into the static currentIndex and into an intent extra.
                intent.putExtra(getResourceString(hostContext, R.string.MaliTapedLiveYale), index);
                ContextCompat.startForegroundService(hostContext, intent);
            } else {
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(item.id);
                cw.title = item.title;
                cw.filePathVideo = item.filePathVideo;
                DoiRelatingWwwsoundonsoundcom.playlistMode = false;
                DoiRelatingWwwsoundonsoundcom.playlist = new ArrayList<>();
                DoiRelatingWwwsoundonsoundcom.playlist.add(cw);
                DoiRelatingWwwsoundonsoundcom.currentIndex = 0;
                DoiRelatingWwwsoundonsoundcom.broadcastTitle(hostContext, cw.title);
                Intent intent = new Intent(hostContext, DoiRelatingWwwsoundonsoundcom.class);
                intent.putExtra(getResourceString(hostContext, R.string.CavesOpenBear), DoiRelatingWwwsoundonsoundcom.ACTION_PLAY_VIDEO);
                ContextCompat.startForegroundService(hostContext, intent);
            }
        }

        @Override
        public DownloadListAdapterRecycler.ViewHolderRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
            // All rows share one layout and the default view type 0, which matches the pool limit
            // set in onCreateView.
            View created = LayoutInflater.from(parent.getContext()).inflate(R.layout.studiescityback, parent, false);
            return new ViewHolderRecycler(created);
        }

        @Override
        public void onBindViewHolder(final ViewHolderRecycler holder, int position) {
            // A position past the end of the list leaves the row with whatever it showed before.
            if (items.size() <= position)
                return;
            ConciseWileyScreensSouthPuppetry elm = (ConciseWileyScreensSouthPuppetry) items.get(position);
            holder.titleView.setText(elm.title);
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(elm.progress);
            holder.descriptionView.setText(elm.description);
            // A known bitrate replaces the description with a label, the separator string, a space
            // and the bitrate number.
            if (elm.bitrate > 0)
                holder.descriptionView.setText(getResourceString(hostContext, R.string.ResearchersEppersonNonethelessConcise) + getResourceString(hostContext, R.string.PhdRetrievedSlow) + spaceSeparator + elm.bitrate);
            // Finished rows hide the progress bar and the secondary button. Their action button
            // shows a disabled label when isDeleteDisabled is set, and the normal label otherwise.
            // Unfinished rows show the bar, and a broken one also shows the secondary button,
            // whose text is two resource strings joined by a space.
            if (elm.progress >= 100) {
                holder.progressBar.setVisibility(View.GONE);
                holder.secondaryButton.setVisibility(View.GONE);
                if (elm.isDeleteDisabled) {
                    holder.actionButton.setEnabled(false);
                    holder.actionButton.setText(getResourceString(hostContext, R.string.PrivateNoblesProviding));
                } else {
                    holder.actionButton.setEnabled(true);
                    holder.actionButton.setText(getResourceString(hostContext, R.string.InstituteReferredPhysical));
                }
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                if (elm.isBroken) {
                    holder.actionButton.setText(getResourceString(hostContext, R.string.SongwritersFiddlerJunda));
                    holder.secondaryButton.setVisibility(View.VISIBLE);
                    holder.secondaryButton.setText(getResourceString(hostContext, R.string.CulturalaestheticRemixStatesInterrelatedComposers) + spaceSeparator + getResourceString(hostContext, R.string.RepetitionCognitivePrized));
                } else {
                    holder.actionButton.setText(getResourceString(hostContext, R.string.ControlledZikrThoseMedia));
                    holder.secondaryButton.setVisibility(View.GONE);
                }
            }
            if (elm.isVideoItem)
                holder.typeLabel.setText(getResourceString(hostContext, R.string.MagneticVaughnDrummingEvolvedRecordings));
            else
                holder.typeLabel.setText(getResourceString(hostContext, R.string.EuropeanChristophHarappaGenres));
        }

        /**
         * Only positive bitrates are applied, and only to the first audio entry with the same idx.
         * Video entries and unknown idx values are left alone.
         */
        void updateBitrate(ConciseWileyScreensSouthPuppetry msg) {
            if (msg.bitrate > 0) {
                try {
                    int pos = 0;
                    for (ConciseWileyScreensSouthPuppetry i : (ArrayList<ConciseWileyScreensSouthPuppetry>) items) {
                        if (i.idx == msg.idx && !i.isVideoItem) {
                            i.bitrate = msg.bitrate;
                            notifyItemChanged(pos);
                            return;
                        }
                        pos++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions fall back to the position itself as the id.
            if (position < 0 || position >= items.size())
                return position;
            ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) items.get(position);
            // Audio and video entries of the same idx get distinct stable ids
            long out = Math.abs((long) e.idx) * 2;
            // Example: idx 7 gives 14 for audio and 15 for video.
            if (e.isVideoItem)
                out += 1;
            return out;
        }

        /**
         * Returns null instead of throwing for a bad position or an element of another type. The
         * click handlers treat null as nothing to do.
         */
        ConciseWileyScreensSouthPuppetry getItemAt(int position) {
            try {
                return (ConciseWileyScreensSouthPuppetry) items.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Linear scan that returns the first entry with this idx and type, or null.
         */
        ConciseWileyScreensSouthPuppetry findItem(int idx, boolean isVideo) {
            for (Object o : items) {
                ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                if (e.idx == idx && e.isVideoItem == isVideo)
                    return e;
            }
            return null;
        }

        /**
         * The video list becomes the backing list itself, and audio entries are inserted at its
         * front in their own order. Example: audio [a,b] and video [v] give [a,b,v]. This runs on
         * a worker thread from refreshDownloads, so the update and notify are posted to the main
         * looper.
         */
        void replaceItems(ArrayList videoList, ArrayList audioList) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // A null video list keeps the current list, and the audio entries are then
                // inserted in front of whatever it already holds.
                if (videoList != null)
                    this.items = videoList;
                if (audioList != null) {
                    int c = 0;
                    for (Object o : audioList) {
                        items.add(c++, o);
                    }
                }
                notifyDataSetChanged();
            });
        }

        /**
         * Removing inside the for-each works only because the method returns right after;
         * continuing the loop would throw ConcurrentModificationException. pos counts the entries
         * before the match, so it is the removed row's adapter position.
         */
        void removeAudioItem(ConciseWileyScreensSouthPuppetry msg) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && !e.isVideoItem) {
                        items.remove(e);
                        notifyItemRemoved(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A known audio entry is marked broken and takes the message's description and path.
         * Otherwise a new broken audio entry is built from the message, inserted at the top, and
         * scrolled to. In both cases the whole list is refreshed.
         */
        void addBrokenAudio(ConciseWileyScreensSouthPuppetry msg) {
            try {
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && !e.isVideoItem) {
                        e.isBroken = true;
                        e.description = msg.description;
                        e.filePath = msg.filePath;
                        notifyDataSetChanged();
                        return;
                    }
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(msg.id);
                cw.title = msg.title;
                cw.idx = msg.idx;
                cw.isVideoItem = false;
                cw.progress = msg.progress;
                cw.description = msg.description;
                cw.filePath = msg.filePath;
                cw.isBroken = true;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Setting progress to 100 switches the row to its finished layout on rebind. An idx with
         * no audio entry is ignored here, while updateAudioProgress inserts one instead.
         */
        void markAudioDownloaded(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && !e.isVideoItem) {
                        e.isDownloaded = true;
                        e.progress = 100;
                        e.filePath = msg.filePath;
                        e.description = getResourceString(context, R.string.DiscoursesVersionsInstruments);
                        e.isDeleteDisabled = msg.isDeleteDisabled;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The first audio entry with this idx gets the new progress and a description made of the
         * label string, a space and desc. When no such entry exists, a new audio entry with these
         * values is inserted at the top.
         */
        void updateAudioProgress(String title, String id, int idx, int progress, String desc, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == idx && !e.isVideoItem) {
                        e.progress = progress;
                        e.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + spaceSeparator + desc;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(id);
                cw.title = title;
                cw.idx = idx;
                cw.isVideoItem = false;
                cw.progress = progress;
                cw.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + spaceSeparator + desc;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only unfinished entries are compared, so a finished audio entry with the same idx does
         * not stop a new pending entry from being added. The new entry is a copy of the message
         * with its video path cleared, progress 0 and the pending description.
         */
        void addPendingAudio(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.progress < 100) {
                        if (e.idx == msg.idx && !e.isVideoItem) {
                            e.description = getResourceString(context, R.string.PerformerRihannaAzerbaijaniTasks);
                            notifyItemChanged(pos);
                            notifyDataSetChanged();
                            return;
                        }
                        pos++;
                    }
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(msg);
                cw.filePathVideo = null;
                cw.isVideoItem = false;
                cw.description = getResourceString(context, R.string.PerformerRihannaAzerbaijaniTasks);
                cw.progress = 0;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The size and a unit string are added to the description only when size is non-empty.
         * With a null or empty size, the description is just the label. The entry is also marked
         * not broken and takes the message's audio path.
         */
        void markAudioReady(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && !e.isVideoItem) {
                        e.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + (msg.size != null && !msg.size.isEmpty() ? spaceSeparator + msg.size + spaceSeparator + getResourceString(context, R.string.JazzEnhanceBarbudaMusicgamelan) : emptyText);
                        e.isBroken = false;
                        e.filePath = msg.filePath;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With enabled false, isDeleteDisabled is set, so a finished row shows a disabled action
         * button and ignores taps on the card. A null desc keeps the current description, and the
         * path is replaced only when enabling.
         */
        void setAudioDeleteEnabled(ConciseWileyScreensSouthPuppetry msg, boolean enabled, String desc) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && !e.isVideoItem) {
                        e.isDeleteDisabled = !enabled;
                        if (desc != null)
                            e.description = desc;
                        if (enabled)
                            e.filePath = msg.filePath;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as removeAudioItem, but it matches video entries.
         */
        void removeVideoItem(ConciseWileyScreensSouthPuppetry msg) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && e.isVideoItem) {
                        items.remove(e);
                        notifyItemRemoved(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Video counterpart of addBrokenAudio. The path copied is filePathVideo.
         */
        void addBrokenVideo(ConciseWileyScreensSouthPuppetry msg) {
            try {
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && e.isVideoItem) {
                        e.isBroken = true;
                        e.description = msg.description;
                        e.filePathVideo = msg.filePathVideo;
                        notifyDataSetChanged();
                        return;
                    }
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(msg.id);
                cw.title = msg.title;
                cw.idx = msg.idx;
                cw.isVideoItem = true;
                cw.progress = msg.progress;
                cw.description = msg.description;
                cw.filePathVideo = msg.filePathVideo;
                cw.isBroken = true;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Video counterpart of markAudioDownloaded. It sets isDownloadedVideo and filePathVideo.
         */
        void markVideoDownloaded(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && e.isVideoItem) {
                        e.isDownloadedVideo = true;
                        e.progress = 100;
                        e.filePathVideo = msg.filePathVideo;
                        e.description = getResourceString(context, R.string.DiscoursesVersionsInstruments);
                        e.isDeleteDisabled = msg.isDeleteDisabled;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Video counterpart of updateAudioProgress. It inserts a new video entry at the top when
         * the idx is unknown.
         */
        void updateVideoProgress(String title, String id, int idx, int progress, String desc, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == idx && e.isVideoItem) {
                        e.progress = progress;
                        e.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + spaceSeparator + desc;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(id);
                cw.title = title;
                cw.idx = idx;
                cw.isVideoItem = true;
                cw.progress = progress;
                cw.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + spaceSeparator + desc;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * As with audio, only unfinished entries are compared. The new copy has its audio path
         * cleared.
         */
        void addPendingVideo(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.progress < 100) {
                        if (e.idx == msg.idx && e.isVideoItem) {
                            e.description = getResourceString(context, R.string.PerformerRihannaAzerbaijaniTasks);
                            notifyItemChanged(pos);
                            notifyDataSetChanged();
                            return;
                        }
                        pos++;
                    }
                }
                ConciseWileyScreensSouthPuppetry cw = new ConciseWileyScreensSouthPuppetry(msg);
                cw.isVideoItem = true;
                cw.filePath = null;
                cw.description = getResourceString(context, R.string.PerformerRihannaAzerbaijaniTasks);
                cw.progress = 0;
                items.add(0, cw);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Video counterpart of markAudioReady. It updates filePathVideo.
         */
        void markVideoReady(ConciseWileyScreensSouthPuppetry msg, Context context) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && e.isVideoItem) {
                        e.description = getResourceString(context, R.string.ListenedWorkingLongdistanceDmitriEritrea) + (msg.size != null && !msg.size.isEmpty() ? spaceSeparator + msg.size + spaceSeparator + getResourceString(context, R.string.JazzEnhanceBarbudaMusicgamelan) : emptyText);
                        e.isBroken = false;
                        e.filePathVideo = msg.filePathVideo;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Video counterpart of setAudioDeleteEnabled. filePathVideo is replaced only when
         * enabling.
         */
        void setVideoDeleteEnabled(ConciseWileyScreensSouthPuppetry msg, boolean enabled, String desc) {
            try {
                int pos = 0;
                for (Object o : items) {
                    ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                    if (e.idx == msg.idx && e.isVideoItem) {
                        e.isDeleteDisabled = !enabled;
                        if (desc != null)
                            e.description = desc;
                        if (enabled)
                            e.filePathVideo = msg.filePathVideo;
                        notifyItemChanged(pos);
                        return;
                    }
                    pos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from the dialogs above. The method returns right after the removal, so the
         * for-each does not go on over the changed list. Besides notifyItemRemoved, a full refresh
         * is posted through TypicalNowLeonard.
         */
        void removeAudioByIdx(int idx) {
            int pos = 0;
            for (Object o : items) {
                ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                if (e.idx == idx && !e.isVideoItem) {
                    items.remove(e);
                    notifyItemRemoved(pos);
                    TypicalNowLeonard.postNotifyDataSetChanged(this);
                    return;
                }
                pos++;
            }
        }

        /**
         * Matches the first entry with this idx that is a video or carries a video path. An audio
         * entry with filePathVideo set can therefore be removed here.
         */
        void removeVideoByIdx(int idx) {
            int pos = 0;
            for (Object o : items) {
                ConciseWileyScreensSouthPuppetry e = (ConciseWileyScreensSouthPuppetry) o;
                if (e.idx == idx && (e.filePathVideo != null || e.isVideoItem)) {
                    items.remove(e);
                    notifyItemRemoved(pos);
                    TypicalNowLeonard.postNotifyDataSetChanged(this);
                    return;
                }
                pos++;
            }
        }

        /**
         * Outer fragment access for the worker threads.
         */
        final PhonographSloveniaHallsAgreedSuling fragment() {
            return PhonographSloveniaHallsAgreedSuling.this;
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public PhonographSloveniaHallsAgreedSuling() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostContext = getActivity();
        int[] attrs = TypicalNowLeonard.resolveThemeColors(hostContext, new int[]{R.attr.customAttrBtnDeleteColor}, new int[]{R.color.customColorBtnDelete});
        deleteButtonTint = attrs[0];
        attrs = TypicalNowLeonard.resolveThemeColors(hostContext, new int[]{R.attr.customAttrBtnDeleteTextColor}, new int[]{R.color.customColorTextPrimaryWhite});
        deleteButtonTextColor = attrs[0];
        attrs = TypicalNowLeonard.resolveThemeColors(hostContext, new int[]{R.attr.colorPrimaryDark}, new int[]{R.color.customColorBtnNormal});
        normalButtonTint = attrs[0];
        attrs = TypicalNowLeonard.resolveThemeColors(hostContext, new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white});
        cardColor = attrs[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to super, and an exception from it is caught so the list
        // load below still runs. Loading here fills the adapter once; later non-forced calls skip
        // the load while the list has entries.
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshDownloads(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        TypicalNowLeonard.hideKeyboard(getActivity());
        if (hostContext instanceof QatarTheorizedKosovo) {
            try {
                ((QatarTheorizedKosovo) hostContext).setTitle(getResourceString(hostContext, R.string.app_name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cavestabletsway, container, false);
        // Covers a view created before any adapter exists. refreshDownloads creates the adapter
        // synchronously before it starts its background load.
        if (adapter == null)
            refreshDownloads(false);
        recyclerView = (RecyclerView) v.findViewById(R.id.detailnaraalmost);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 2 is SCROLL_STATE_SETTLING, so a fling stops as soon as the finger lifts.
                if (newState == 2) {
                    recyclerView.stopScroll();
                }
            }
        });
        // With no item animator, the many notify calls from progress events redraw rows without
        // animating them. setHasFixedSize tells RecyclerView that adapter changes do not resize
        // the list view itself.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        // Only view type 0 is used, so up to 30 of its rows are kept for reuse.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 30);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(hostContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Built after setAdapter, before the first layout creates view holders that copy it. Rows
        // created while it is still null keep the layout's own drawable.
        if (progressDrawable == null) {
            try {
                progressDrawable = TypicalNowLeonard.createProgressDrawable(hostContext, mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Zero while no adapter exists.
     */
    int getDownloadCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        consumePendingRefresh();
    }

    /**
     * Without forceRefresh, a non-empty list is kept as it is. The store is read on a new thread,
     * and the result goes to replaceItems, which applies it on the main thread. The adapter is
     * created here first, so it is non-null when this method returns.
     */
    void refreshDownloads(boolean forceRefresh) {
        if (adapter == null)
            adapter = new DownloadListAdapterRecycler();
        if (adapter.getItemCount() != 0 && !forceRefresh)
            return;
        Thread r = new Thread(() -> {
            adapter.replaceItems(getVideoItems(), getAudioItems());
        });
        r.start();
    }

    /**
     * Each event callback below passes its event to the matching adapter method, and does nothing
     * while the adapter does not exist yet.
     */
    void onAudioBitrate(final ConciseWileyScreensSouthPuppetry msg) {
        if (adapter != null) {
            adapter.updateBitrate(msg);
        }
    }

    void onAudioDownloaded(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null)
            return;
        adapter.markAudioDownloaded(msg, context);
    }

    void onAudioRemoved(final ConciseWileyScreensSouthPuppetry msg) {
        if (adapter == null)
            return;
        adapter.removeAudioItem(msg);
    }

    void onAudioProgress(final String message, final String id, final int idx, final int progress, final String desc, final Context context) {
        if (adapter == null)
            return;
        adapter.updateAudioProgress(message, id, idx, progress, desc, context);
    }

    /**
     * Unlike the other callbacks, a missing adapter is created here so that the pending entry is
     * still added. The background load this starts is posted, so it is applied after the entry has
     * been inserted.
     */
    void onAudioPending(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null) {
            refreshDownloads(false);
        }
        adapter.addPendingAudio(msg, context);
    }

    void markAudioBroken(final ConciseWileyScreensSouthPuppetry msg) {
        if (adapter == null)
            return;
        adapter.addBrokenAudio(msg);
    }

    void onAudioReady(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null)
            return;
        adapter.markAudioReady(msg, context);
    }

    void onVideoRemoved(final ConciseWileyScreensSouthPuppetry msg) {
        if (adapter == null)
            return;
        adapter.removeVideoItem(msg);
    }

    void onAudioDeleteChanged(final ConciseWileyScreensSouthPuppetry msg, boolean enabled, String desc) {
        if (adapter == null)
            return;
        adapter.setAudioDeleteEnabled(msg, enabled, desc);
    }

    void onVideoBroken(final ConciseWileyScreensSouthPuppetry msg) {
        if (adapter == null)
            return;
        adapter.addBrokenVideo(msg);
    }

    void onVideoDownloaded(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null)
            return;
        adapter.markVideoDownloaded(msg, context);
    }

    void onVideoProgress(final String message, final String id, final int idx, final int progress, final String desc, final Context context) {
        if (adapter == null)
            return;
        adapter.updateVideoProgress(message, id, idx, progress, desc, context);
    }

    /**
     * Same as onAudioPending, for video entries.
     */
    void onVideoPending(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null) {
            refreshDownloads(false);
        }
        adapter.addPendingVideo(msg, context);
    }

    void onVideoReady(final ConciseWileyScreensSouthPuppetry msg, final Context context) {
        if (adapter == null)
            return;
        adapter.markVideoReady(msg, context);
    }

    void onVideoDeleteChanged(final ConciseWileyScreensSouthPuppetry msg, boolean enabled, String desc) {
        if (adapter == null)
            return;
        adapter.setVideoDeleteEnabled(msg, enabled, desc);
    }
}
