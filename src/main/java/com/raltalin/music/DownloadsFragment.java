/*
 * Shows the app's download list in a RecyclerView whose inner adapter holds audio and video
 * entries, matched by idx together with isVideoItem. The list is first filled from
 * PathsDatabaseHelper: pending links and broken items are read on a background thread and then
 * posted to the main looper. After that, the fragment's onDownload and onMoved methods pass
 * service events to the adapter, which updates, inserts at the top or removes rows. In each row, a
 * tap opens the finished file, the action button cancels or deletes, the retry button restarts the
 * download through DownloadService, and a long press offers sharing. onAttach must run before view
 * holders are built, because it sets mContext and the theme colors that the holders read.
 */
package com.raltalin.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;

import java.net.URLDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DownloadsFragment extends Fragment {
    /**
     * Created lazily by initAdapter and kept for the fragment's lifetime, so a recreated view
     * reattaches the same list; most forwarding methods do nothing while it is null.
     */
    private DownloadListAdapterRecycler mRecyclerAdapter;
    /**
     * These defaults stay in effect until onAttach replaces them with theme-resolved colors;
     * ViewHolderRecycler copies them when each holder is constructed.
     */
    private int colorDeleteButton = Color.GRAY;
    private int colorDeleteButtonText = Color.BLACK;
    private int colorRetryButton = Color.GRAY;
    private int colorCardBackground = Color.WHITE;
    /**
     * Set in onAttach to the host activity, not to the context argument, and cast to MainActivity
     * or Activity in several places below.
     */
    public Context mContext;
    /**
     * Assigned in onCreateView; the adapter uses it only to scroll back to the top after inserting
     * a row at index 0, and checks it for null first.
     */
    private RecyclerView mRecyclerView;

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed, before it is created, as the AndroidX result API requires; the launch in
     * openDocumentTree lands here.
     */
    ActivityResultLauncher<Intent> activityResultRequestSAF = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The callback may run after the fragment has been detached, in which case getContext
        // returns null and the application context is used instead.
        Context context = getContext();
        if (context == null) {
            context = MusicApplication.getAppContext();
        }
        Intent intent = null;
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                intent = result.getData();
            }
            Uri uri = null;
            if (intent != null) {
                uri = intent.getData();
            }
            if (uri != null) {
                // Only URIs whose string starts with the smb_file resource string are kept; any
                // other picked URI is ignored and no permission is taken for it.
                if (!uri.toString().startsWith(ResourceStrings.get(context, R.string.smb_file))) {
                    return;
                }
                // Grants read and write to the app's own package and then takes a persistable
                // grant, so access to the chosen tree survives process restarts.
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    });

    /**
     * Removes a deleted file's MediaStore entry by matching the DATA column against file_path. If
     * a document file is given, its own URI is the target; otherwise the audio or video collection
     * chosen by isAudio is. When no row is removed, the file is handed to FileMediaScanner so
     * the index can catch up.
     */
    private void deleteFromMediaStore(final Context context, final String file_path, final DocumentFile sourceDocFile, final boolean isAudio) {
        // A document URI targets that single document; otherwise the audio or video MediaStore
        // collection is used.
        Uri uri;
        if (sourceDocFile != null) {
            uri = sourceDocFile.getUri();
        } else {
            uri = (MusicApplication.getMediastoreCollection(isAudio));
        }
        // With no target URI the method returns before the scanner fallback, so nothing is scanned
        // either.
        if (uri == null) {
            return;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The selection is built from the DATA column followed by the equalTo and questionMark
            // resource strings, with file_path bound as the only argument; count is the number of
            // rows removed.
            int count = contentResolver.delete(uri, MediaStore.MediaColumns.DATA + ResourceStrings.get(context, R.string.equalTo) + ResourceStrings.get(context, R.string.questionMark), new String[]{file_path});
            // Only a positive count ends the method; a zero count or a thrown exception both fall
            // through to the scanner below.
            if (count > 0) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Nothing was removed from MediaStore, hand the file over by its path instead
        if (sourceDocFile != null) {
            try {
                // Tries to turn the document URI back into a filesystem path for the scanner; when
                // no path comes back, the caller's file_path is scanned instead.
                final String realPath = UriPathResolver.getPath(mContext, uri);
                if (realPath != null) {
                    new FileMediaScanner(context, new File(realPath));
                } else {
                    new FileMediaScanner(context, new File(file_path));
                }
            } catch (Exception exi) {
                exi.printStackTrace();
            }
        } else {
            new FileMediaScanner(context, new File(file_path));
        }
    }

    /**
     * Returns null while the fragment is detached; init treats a null list as nothing to add.
     */
    private ArrayList<MediaItem> getAllBrokenDownloadsFromDatabase() {
        if (mContext != null) {
            return PathsDatabaseHelper.getInstance(mContext).getBrokenItems();
        } else {
            return null;
        }
    }

    /**
     * Returns null while detached, and init then keeps the current list instead of replacing it.
     */
    private ArrayList<MediaItem> getAllDownloadsFromDatabase() {
        if (mContext != null) {
            return PathsDatabaseHelper.getInstance(mContext).getPendingLinks();
        } else {
            return null;
        }
    }

    /**
     * Reports zero before the adapter exists rather than creating it.
     */
    int getDownloadCount() {
        if (mRecyclerAdapter == null) {
            return 0;
        }
        return mRecyclerAdapter.getItemCount();
    }

    /**
     * Creates the adapter if needed and reloads from the database only when it is empty or fill is
     * true. For example, with 5 rows shown, fill=false leaves them alone and fill=true reloads
     * them. The database reads run on a new thread, and init posts the result back to the main
     * looper.
     */
    void initAdapter(boolean fill) {
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new DownloadListAdapterRecycler();
        }
        if (mRecyclerAdapter.getItemCount() == 0 || fill) {
            new Thread(() -> mRecyclerAdapter.init(getAllDownloadsFromDatabase(), getAllBrokenDownloadsFromDatabase())).start();
        }
    }

    /**
     * The refresh_downloads flag in the default SharedPreferences is consumed once: the list is
     * reloaded and the key is removed, so the next resume does not reload again. It reads
     * mContext, which onAttach has set before onResume runs.
     */
    private void refreshAdapterIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (preferences.getBoolean(ResourceStrings.get(mContext, R.string.refresh_downloads), false)) {
            initAdapter(true);
            preferences.edit().remove(ResourceStrings.get(mContext, R.string.refresh_downloads)).apply();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Uses the activity rather than the context argument, so mContext can be cast to
        // MainActivity and checked with isFinishing later.
        mContext = getActivity();

        // Each call passes one theme attribute and one fallback color resource and takes element 0
        // of the returned array.
        colorDeleteButton = MusicApplication.GetColorsForTheme(mContext, new int[]{R.attr.textColor_card}, new int[]{R.color.helloYellow})[0];
        colorDeleteButtonText = MusicApplication.GetColorsForTheme(mContext, new int[]{R.attr.text_orange_reverse}, new int[]{R.color.colorBlack})[0];
        colorRetryButton = MusicApplication.GetColorsForTheme(mContext, new int[]{R.attr.softTextColor}, new int[]{R.color.red_700})[0];
        colorCardBackground = MusicApplication.GetColorsForTheme(mContext, new int[]{R.attr.card_bg_color}, new int[]{android.R.color.white})[0];
    }

    /**
     * Dropped silently when no adapter exists yet.
     */
    void onBitrateInfoReceived(MediaItem download) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.onBitrateInfoReceived(download);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // Passes null instead of savedInstanceState, so the base class restores no saved
            // state; any exception it throws is printed and creation continues.
            super.onCreate(null);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        // Starts the database load early, so the list may already be filled when the view is
        // created.
        initAdapter(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // When the menu is built, the soft keyboard is hidden and, if the host is MainActivity,
        // its title is set to the downloads title; a failure while setting the title is printed
        // instead of thrown.
        MusicApplication.hideKeyboard(getActivity());

        if (mContext instanceof MainActivity) {
            try {
                ((MainActivity) mContext).setTitle(ResourceStrings.get(mContext, R.string.downloadsTitle));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview_recycler, container, false);
        // Normally onCreate has already created the adapter; this covers a view created without
        // it.
        if (mRecyclerAdapter == null) {
            initAdapter(false);
        }
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Any fling is halted as soon as the list enters the settling state, so scrolling stops
        // when the finger lifts.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll();
                }
            }
        });
        // With no item animator, the frequent notifyItemChanged calls from progress updates redraw
        // rows without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager1);
        // Reattaching the retained adapter keeps the existing rows when the view is recreated.
        mRecyclerView.setAdapter(mRecyclerAdapter);

        return view;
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
     * This and the other forwarding methods below return without effect while the adapter is null,
     * so events that arrive before creation are dropped.
     */
    void onDownloadMp3Cancelled(MediaItem download) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp3Cancelled(download);
    }

    void onDownloadMp3Failed(MediaItem download) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp3Failed(download);
    }

    void onDownloadMp3Finished(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp3Finished(download, context);
    }

    /**
     * The title and messageID are used only if the adapter has no audio row for idx yet and must
     * create one.
     */
    void onDownloadMp3Progress(String title, String messageID, int idx, int progress, String directLinkToMp3, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp3Progress(title, messageID, idx, progress, directLinkToMp3, context);
    }

    /**
     * Unlike the other events, a queued event creates the adapter first, so the call below always
     * has a target.
     */
    void onDownloadMp3Queued(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) {
            initAdapter(false);
        }
        mRecyclerAdapter.onDownloadMp3Queued(download, context);
    }

    void onDownloadMp3Started(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp3Started(download, context);
    }

    void onDownloadMp4Cancelled(MediaItem download) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp4Cancelled(download);
    }

    void onDownloadMp4Failed(MediaItem download) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp4Failed(download);
    }

    void onDownloadMp4Finished(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp4Finished(download, context);
    }

    void onDownloadMp4Progress(String title, String messageID, int idx, int progress, String directLinkToMp4, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp4Progress(title, messageID, idx, progress, directLinkToMp4, context);
    }

    /**
     * Video counterpart of the queued handler above; it also creates the adapter before
     * forwarding.
     */
    void onDownloadMp4Queued(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) {
            initAdapter(false);
        }
        mRecyclerAdapter.onDownloadMp4Queued(download, context);
    }

    void onDownloadMp4Started(MediaItem download, Context context) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onDownloadMp4Started(download, context);
    }

    /**
     * success and newPathOrErrorMessage decide whether the row keeps a usable path or is marked as
     * not deletable.
     */
    void onMp3Moved(MediaItem download, boolean success, String newPathOrErrorMessage) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onMp3Moved(download, success, newPathOrErrorMessage);
    }

    void onMp4Moved(MediaItem download, boolean success, String newPathOrErrorMessage) {
        if (mRecyclerAdapter == null) return;
        mRecyclerAdapter.onMp4Moved(download, success, newPathOrErrorMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a reload request recorded in preferences while the fragment was not visible.
        refreshAdapterIfNeeded();
    }

    /**
     * Adapter handles visuals for download list
     */
    public class DownloadListAdapterRecycler extends RecyclerView.Adapter<DownloadListAdapterRecycler.ViewHolderRecycler> {
        /**
         * Broken items come first after a load, and rows created by events are inserted at index
         * 0. Rows are matched by idx together with isVideoItem, so one idx can have both an audio
         * row and a video row.
         */
        private ArrayList<MediaItem> mData = new ArrayList<>();

        DownloadListAdapterRecycler() {
        }

        /**
         * One listener handles the row, the action button and the retry button; onClick tells them
         * apart by comparing the view it receives.
         */
        class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public final TextView titleView;
            final TextView descriptionView;
            final ProgressBar progressBar;
            final Button actionButton;
            final AppCompatButton retryButton;
            final TextView typeLabel;
            final CardView cardView;

            ViewHolderRecycler(View view) {
                super(view);
                // The root of list_download_item must be a CardView, because it is cast here.
                cardView = (CardView) view;
                titleView = view.findViewById(R.id.title);
                descriptionView = view.findViewById(R.id.description);
                progressBar = view.findViewById(R.id.progressbar);
                // Each holder gets its own progress drawable built for the selected theme.
                progressBar.setProgressDrawable(MusicApplication.createDrawable(mContext, Globals.selectedTheme));
                actionButton = view.findViewById(R.id.actionButton);
                retryButton = view.findViewById(R.id.retryButton);
                typeLabel = view.findViewById(R.id.typeLabel);

                typeLabel.setTypeface(Globals.customTypeface);
                // setTextSize with a plain float uses scaled pixels.
                typeLabel.setTextSize(30.0F);

                actionButton.setTypeface(Globals.customTypeface);
                retryButton.setTypeface(Globals.customTypeface);

                // Tints come from the fragment's color fields as they were when this holder was
                // built.
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(colorDeleteButton));
                actionButton.setTextColor(colorDeleteButtonText);

                ViewCompat.setBackgroundTintList(retryButton, ColorStateList.valueOf(colorRetryButton));
                retryButton.setTextColor(colorDeleteButtonText);

                // Both buttons and the whole row send clicks to this holder, and only the row also
                // takes long clicks.
                actionButton.setOnClickListener(this);
                actionButton.setClickable(true);
                retryButton.setOnClickListener(this);
                retryButton.setClickable(true);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            /**
             * Removes the row first (audio rows by remove, video rows by removeVideo), then clears
             * the stored path for item.id on a background thread. item is the row found by idx,
             * and originalItem is the tapped entry, whose isBroken flag decides the extra
             * fillPathsAndRemove call.
             */
            private void deleteEntry(boolean isAudio, MediaItem item, MediaItem originalItem, DialogInterface dlg, int btn) {
                if (mRecyclerAdapter != null) {
                    if (isAudio) {
                        mRecyclerAdapter.remove(item.idx);
                    } else {
                        mRecyclerAdapter.removeVideo(item.idx);
                    }
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter);
                }
                new Thread() {
                    public void run() {
                        if (isAudio) {
                            PathsDatabaseHelper.getInstance(mContext).clearAudioPath(item.id);
                        } else {
                            PathsDatabaseHelper.getInstance(mContext).clearVideoPath(item.id);
                        }
                        if (originalItem.isBroken) {
                            PathsDatabaseHelper.getInstance(mContext).fillPathsAndRemove(originalItem);
                        }
                    }
                }.start();
            }

            /**
             * Deletes the downloaded file and its record. A path starting with the smb_file prefix
             * is handled as a document URI, but a File is built from the same string in every
             * case, for the MediaStore and breakpoint steps. The row is removed on the calling
             * thread; file deletion, database and MediaStore work run on a new thread.
             */
            private void deleteFileAndRecord(boolean isAudio, MediaItem item, MediaItem originalItem, DialogInterface d, int i) {
                DocumentFile f = null;
                File file = null;
                if (isAudio) {
                    if (item.filePath.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                        f = DocumentFile.fromSingleUri(mContext, Uri.parse(item.filePath));
                    }
                    file = new File(item.filePath);
                    // The cast sits inside the try, so a host other than MainActivity only prints
                    // the exception and the deletion continues.
                    try {
                        ((MainActivity) mContext).getSearchFragment().setDeleted(item.id);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (mRecyclerAdapter != null) {
                        mRecyclerAdapter.remove(item.idx);
                    }
                } else {
                    if (item.filePathVideo.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                        f = DocumentFile.fromSingleUri(mContext, Uri.parse(item.filePathVideo));
                    }
                    file = new File(item.filePathVideo);
                    try {
                        ((MainActivity) mContext).getSearchFragment().setDeletedVideo(item.id);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (mRecyclerAdapter != null) {
                        mRecyclerAdapter.removeVideo(item.idx);
                    }
                }

                MusicApplication.notifyDatasetChanged(mRecyclerAdapter);
                final boolean finalIsAudio = isAudio;
                final DocumentFile finalF = f;
                final File finalFile = file;
                new Thread() {
                    public void run() {
                        if (finalF != null) {
                            // When DocumentFile.delete reports failure, the document is deleted
                            // through the ContentResolver as a second attempt.
                            if (!finalF.delete()) {
                                try {
                                    mContext.getContentResolver().delete(finalF.getUri(), null, null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                finalFile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // The stored path is cleared even when deleting the file failed.
                        if (finalIsAudio) {
                            PathsDatabaseHelper.getInstance(mContext).clearAudioPath(item.id);
                        } else {
                            PathsDatabaseHelper.getInstance(mContext).clearVideoPath(item.id);
                        }
                        // The absolute path of the File built above is passed even for document
                        // entries, and deleteFromMediaStore uses it as the DATA match.
                        deleteFromMediaStore(mContext, finalFile.getAbsolutePath(), finalF, finalIsAudio);
                        if (originalItem.isBroken) {
                            PathsDatabaseHelper.getInstance(mContext).fillPathsAndRemove(originalItem);
                        }
                        // All existing records related to this file should be wiped too
                        try {
                            // Builds a task with the same link and target as the download, looks
                            // up its id in OkDownload's breakpoint store (findOrCreateId creates
                            // one if none exists) and removes that record, so no saved progress
                            // remains for the file; any failure is ignored.
                            final OkDownload downloader = OkDownload.with();
                            DownloadTask task;
                            if (finalF != null) {
                                // The link is chosen by the tapped entry's isVideoItem:
                                // directLinkToMp4 for video, directLinkToMp3 otherwise.
                                task = new DownloadTask.Builder(originalItem.isVideoItem ? originalItem.directLinkToMp4 : originalItem.directLinkToMp3, finalF.getUri())
                                        .build();
                            } else {
                                task = new DownloadTask.Builder(originalItem.isVideoItem ? originalItem.directLinkToMp4 : originalItem.directLinkToMp3, finalFile)
                                        .build();
                            }
                            int id = downloader.breakpointStore().findOrCreateId(task);
                            downloader.breakpointStore().remove(id);
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }

            /**
             * The row and the search fragment are updated only if the database reports that a path
             * was cleared; when clearing returns false, the list stays as it is.
             */
            private void deleteRecordOnly(boolean isAudio, MediaItem download, DialogInterface di, int i) {
                if (isAudio) {
                    if (PathsDatabaseHelper.getInstance(mContext).clearAudioPath(download.id)) {
                        ((MainActivity) mContext).getSearchFragment().setDeleted(download.id);
                        mRecyclerAdapter.remove(download.idx);
                    }

                } else {
                    if (PathsDatabaseHelper.getInstance(mContext).clearVideoPath(download.id)) {
                        ((MainActivity) mContext).getSearchFragment().setDeletedVideo(download.id);
                        mRecyclerAdapter.removeVideo(download.idx);
                    }
                }
            }

            /**
             * Opens the system tree picker for one local folder and asks for a persistable read
             * and write grant. On API 26 and above, the picker starts at the missing file's URI.
             * The result goes to activityResultRequestSAF, and a failed launch shows the exception
             * message in a toast.
             */
            private void openDocumentTree(Uri folder, DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder);
                }
                try {
                    activityResultRequestSAF.launch(intent);
                } catch (Exception exi) {
                    exi.printStackTrace();
                    Toast.makeText(mContext, exi.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * i is the index of the chosen menu entry. The dialog built in onLongClick lists a
             * single share entry, so it passes 0.
             */
            private void showItemMenu(MediaItem item, DialogInterface d, int i) {
                switch (i) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri uri = null;
                        // The audio path wins when both are set. A content URI from GetUriForFile
                        // is used unless the path starts with the smb_file prefix, in which case
                        // the stored string is parsed as the URI.
                        if (item.filePath != null) {
                            uri = MusicApplication.GetUriForFile(mContext, new File(item.filePath));
                            if (item.filePath.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                                uri = Uri.parse(item.filePath);
                            }
                            intent.setType(ResourceStrings.get(mContext, R.string.mp3_8bit));
                        } else if (item.filePathVideo != null) {
                            uri = MusicApplication.GetUriForFile(mContext, new File(item.filePathVideo));
                            if (item.filePathVideo.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                                uri = Uri.parse(item.filePathVideo);
                            }
                            intent.setType(ResourceStrings.get(mContext, R.string.sendMp4type));
                        } else {
                            // With neither path set, the list is reloaded from the database and a
                            // snackbar reports the error; break then leaves without sharing.
                            initAdapter(true);
                            MusicApplication.ShowSnackbarNotification(mRecyclerView, ResourceStrings.get(mContext, R.string.somethingWentWrong), 0, ResourceStrings.get(mContext, android.R.string.ok), null);
                            break;
                        }
                        if (uri == null) {
                            return;
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiving app open the stream URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(Intent.createChooser(intent, ResourceStrings.get(mContext, R.string.share)));
                        break;
                    case 2:
                        // Runs FileMediaScanner over the configured downloads folder.
                        new FileMediaScanner(mContext, new File(MusicApplication.getPathForDownloads(getContext())));
                        break;
                    case 3:
                        MusicApplication.notifyDatasetChanged(mRecyclerAdapter);
                        break;
                }
            }

            @Override
            public void onClick(View view) {
                // getItem returns null when the layout position is out of range, including
                // RecyclerView.NO_POSITION (-1), so such clicks are ignored.
                MediaItem item = mRecyclerAdapter.getItem(getLayoutPosition());
                if (item == null) return;

                // Retry sends a copy of the item to DownloadService with request mode 1 for audio
                // or 2 for video. The row is then marked not broken and rebound, so the retry
                // button hides and Cancel shows without waiting for the service.
                if (view == retryButton) {
                    Intent i;
                    i = new Intent(view.getContext(), DownloadService.class);
                    MediaItem download = new MediaItem(item);
                    if (!item.isVideoItem) {
                        i.putExtra(ResourceStrings.get(mContext, R.string.requestModeArg), 1);
                    } else {
                        download.isVideoItem = true;
                        i.putExtra(ResourceStrings.get(mContext, R.string.requestModeArg), 2);
                    }
                    i.putExtra(ResourceStrings.get(mContext, R.string.keyDownloadItem), download);
                    ContextCompat.startForegroundService(view.getContext(), i);
                    item.isBroken = false;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, getLayoutPosition());
                    return;
                }

                if (view == actionButton) {
                    // Finished or broken rows lead to deletion; a row still downloading leads to
                    // cancellation in the else branch.
                    if (item.progress >= 100 || item.isBroken) {
                        // Looks up the current list entry with the same idx and type; if none
                        // exists, a database error toast is shown and nothing is deleted.
                        final MediaItem itemInList = mRecyclerAdapter.getItemFromIdx(item.idx, item.isVideoItem);
                        if (itemInList == null) {
                            Toast.makeText(mContext, ResourceStrings.get(mContext, R.string.error_database), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final boolean isAudio = !itemInList.isVideoItem;
                        // Skips dialogs while the activity is finishing, so nothing is shown on a
                        // window that is going away.
                        if (mContext instanceof MainActivity && ((MainActivity) mContext).isFinishing()) {
                            return;
                        }
                        // No file paths at all: ask whether to remove the entry
                        if (StringUtils.isEmpty(itemInList.filePath) && StringUtils.isEmpty(itemInList.filePathVideo)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setTitle(ResourceStrings.get(mContext, R.string.delete_question))
                                    .setMessage(ResourceStrings.get(mContext, R.string.deleteMsg) + Globals.newlineString + itemInList.title)
                                    .setNegativeButton(ResourceStrings.get(mContext, R.string.no), null)
                                    .setPositiveButton(ResourceStrings.get(mContext, R.string.delete), (d, i) -> deleteEntry(isAudio, itemInList, item, d, i));
                            builder.create().show();
                            return;
                        }
                        // Ask before deleting the file, showing its decoded name
                        String originalPath = isAudio ? itemInList.filePath : itemInList.filePathVideo;
                        // URLDecoder also turns each plus sign into a space. If the forSlash
                        // string is absent, lastIndexOf gives -1, so substring(0) keeps the whole
                        // decoded path.
                        try {
                            // The name is URL-decoded, then cut after the last forSlash separator,
                            // so only the file name appears in the dialog. If decoding fails, the
                            // undecoded full path is shown.
                            originalPath = URLDecoder.decode(originalPath, ResourceStrings.get(mContext, R.string.utf_8));
                            originalPath = originalPath.substring(originalPath.lastIndexOf(ResourceStrings.get(mContext, R.string.forSlash)) + 1);
                        } catch (final UnsupportedEncodingException | IllegalArgumentException exEncode) {
                            exEncode.printStackTrace();
                        }
                        new AlertDialog.Builder(mContext)
                                .setTitle(ResourceStrings.get(mContext, R.string.delete_question))
                                .setMessage(ResourceStrings.get(mContext, R.string.deleteFilename) + Globals.newlineString + Globals.newlineString + originalPath)
                                .setNegativeButton(ResourceStrings.get(mContext, R.string.dialogCancel), null)
                                .setPositiveButton(ResourceStrings.get(mContext, R.string.delete_question), (d, i) -> deleteFileAndRecord(isAudio, itemInList, item, d, i))
                                .create().show();
                    } else {
                        // Cancelling sends a copy of the item to DownloadService with request mode
                        // 10 for video or 9 for audio, using a plain startService call.
                        MediaItem download = new MediaItem(item);
                        Intent i = new Intent(mContext, DownloadService.class);
                        i.putExtra(ResourceStrings.get(mContext, R.string.requestModeArg), (download.isVideoItem ? 10 : 9));
                        i.putExtra(ResourceStrings.get(mContext, R.string.keyDownloadItem), download);
                        mContext.startService(i);
                        return;
                    }
                    return;
                }

                boolean isAudio = true;

                // Only finished rows open a file; taps on rows still in progress do nothing.
                if (item.progress < 100) return;

                // Items with removal disabled are not opened either
                if (item.isDeleteDisabled) {
                    return;
                }

                if (mContext == null) return;

                DocumentFile f = null;
                File file = null;
                try {
                    // An audio row uses filePath and any other row uses filePathVideo. Paths with
                    // the smb_file prefix become DocumentFiles, and the rest become Files. If
                    // neither path is set, both stay null and the missing-file dialog follows.
                    if (item.filePath != null && !item.isVideoItem) {
                        isAudio = true;
                        if (item.filePath.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                            f = DocumentFile.fromSingleUri(mContext, Uri.parse(item.filePath));
                        } else {
                            file = new File(item.filePath);
                        }
                    } else if (item.filePathVideo != null) {
                        isAudio = false;
                        if (item.filePathVideo.startsWith(ResourceStrings.get(mContext, R.string.smb_file))) {
                            f = DocumentFile.fromSingleUri(mContext, Uri.parse(item.filePathVideo));
                        } else {
                            file = new File(item.filePathVideo);
                        }
                    }
                } catch (Exception e) {
                    // On any exception, both targets are reset, so the missing-file dialog is
                    // shown, with deletion acting on the audio path.
                    e.printStackTrace();
                    f = null;
                    file = null;
                    isAudio = true;
                }
                final boolean finalIsAudio = isAudio;
                // File is missing: offer to clear its record
                if ((file == null || !file.exists()) && (f == null || !f.exists())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setCancelable(true)
                            .setTitle(ResourceStrings.get(mContext, R.string.error_file_not_found))
                            .setMessage(ResourceStrings.get(mContext, R.string.successMsg) + (MusicApplication.isScopedStorageForced() ? (Globals.newlineString + Globals.newlineString + ResourceStrings.get(mContext, R.string.questionClearRecord)) : Globals.emptyString))
                            .setNegativeButton(ResourceStrings.get(mContext, R.string.no), null)
                            .setPositiveButton(ResourceStrings.get(mContext, R.string.delete_question), (d, i) -> deleteRecordOnly(finalIsAudio, item, d, i));
                    // Re-picking the folder is offered only for document URIs under forced scoped
                    // storage, starting the picker at the missing file's URI.
                    if (f != null && MusicApplication.isScopedStorageForced()) {
                        final Uri folder = f.getUri();
                        builder.setNeutralButton(ResourceStrings.get(mContext, R.string.selectDownloadFolder), (d, i) -> openDocumentTree(folder, d, i));
                    }
                    if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                        builder.show();
                    }
                } else {
                    if (Globals.useBuiltInPlayer) {
                        playWithBuiltIn(item);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The flags include a read grant, so the viewer app can open a content
                        // URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (isAudio) {
                            try {
                                if (f != null) {
                                    intent.setDataAndType(f.getUri(), ResourceStrings.get(mContext, R.string.mp3_8bit));
                                } else {
                                    intent.setDataAndType(MusicApplication.GetUriForFile(mContext, file), ResourceStrings.get(mContext, R.string.mp3_8bit));
                                }
                                mContext.startActivity(intent);
                            } catch (Exception ignored) {
                                // With no app able to play audio, only a toast appears. The video
                                // branch instead falls back to the built-in player.
                                Toast.makeText(mContext, ResourceStrings.get(mContext, R.string.no_apps), Toast.LENGTH_SHORT).show();
                                ignored.printStackTrace();
                            }
                        } else {
                            try {
                                if (f != null) {
                                    intent.setDataAndType(f.getUri(), ResourceStrings.get(mContext, R.string.sendMp4type));
                                } else {
                                    intent.setDataAndType(MusicApplication.GetUriForFile(mContext, file), ResourceStrings.get(mContext, R.string.sendMp4type));
                                }
                                mContext.startActivity(intent);
                            } catch (Exception ignored) {
                                Toast.makeText(mContext, ResourceStrings.get(mContext, R.string.mayPlayWithBuiltIn), Toast.LENGTH_SHORT).show();
                                playWithBuiltIn(item);
                            }
                        }
                    }
                }
            }

            /**
             * Replaces the player service's shared static track list and index before starting it.
             * For audio, only finished rows that have a filePath are queued, in list order, and
             * the tapped row's position within that filtered list is sent. For example, with mData
             * [A at 40%, B done, C video with no filePath, D done], tapping D queues B and D and
             * sends index 1.
             */
            private void playWithBuiltIn(MediaItem itemToPlay) {
                MusicPlayerService.isOnlineStream = false;
                MusicPlayerService.tracks = new ArrayList<>();
                int currentPlayingIndex = -1;
                int internalIdx = -1;
                if (itemToPlay.filePath != null) {
                    for (MediaItem audioPending : mData) {
                        if (audioPending.progress >= 100 && audioPending.filePath != null) {
                            internalIdx++;
                            // Matching is by idx alone. If no queued row matches,
                            // currentPlayingIndex stays -1 and -1 is what gets sent.
                            if (audioPending.idx == itemToPlay.idx) {
                                currentPlayingIndex = internalIdx;
                                // Send Title
                                MusicPlayerService.sendPlayerTitle(mContext, audioPending.title);

                            }
                            // Copy the item into the separate playback list
                            MediaItem playbackVersion = new MediaItem(audioPending.id);
                            // Only id, title and filePath are copied, so the player's list shares
                            // no objects with the adapter's rows.
                            playbackVersion.title = audioPending.title;
                            playbackVersion.filePath = audioPending.filePath;
                            MusicPlayerService.tracks.add(playbackVersion);
                        }
                    }
                    MusicPlayerService.currentPlayingIndex = currentPlayingIndex;
                    Intent intent = new Intent(mContext, MusicPlayerService.class);
                    // The play request goes through the service intent, along with the start
                    // index.
                    intent.putExtra(ResourceStrings.get(mContext, R.string.requestModeArg), MusicPlayerService.PLAY);
                    intent.putExtra(ResourceStrings.get(mContext, R.string.extraDataPlayIndex), currentPlayingIndex);
                    ContextCompat.startForegroundService(mContext, intent);
                } else {
                    // Video file
                    MediaItem playbackVersion = new MediaItem(itemToPlay.id);
                    playbackVersion.title = itemToPlay.title;
                    playbackVersion.filePathVideo = itemToPlay.filePathVideo;
                    currentPlayingIndex = 0;
                    MusicPlayerService.isOnlineStream = false;
                    MusicPlayerService.tracks = new ArrayList<>();
                    MusicPlayerService.tracks.add(playbackVersion);
                    MusicPlayerService.currentPlayingIndex = currentPlayingIndex;
                    // Send Title
                    MusicPlayerService.sendPlayerTitle(mContext, playbackVersion.title);
                    Intent intent = new Intent(mContext, MusicPlayerService.class);
                    intent.putExtra(ResourceStrings.get(mContext, R.string.requestModeArg), MusicPlayerService.PLAYVIDEO);
                    ContextCompat.startForegroundService(mContext, intent);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                MediaItem item = mRecyclerAdapter.getItem(getLayoutPosition());
                if (item == null) return false;

                // Returning false lets the long press go unhandled, so no menu appears.
                if (item.progress < 100) return false; // No menu while the item is still downloading

                if (mContext instanceof MainActivity && ((MainActivity) mContext).isFinishing()) {
                    return false;
                }
                final String[] items = new String[]{ResourceStrings.get(mContext, R.string.shareFile)};
                // The themed wrapper makes the dialog match the app's selected theme rather than
                // the host's default.
                final Dialog itemDialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, MusicApplication.GetThemeIdForTheme(Globals.selectedTheme)))
                        .setTitle(item.title)
                        .setItems(items, (dlg, idx) -> showItemMenu(item, dlg, idx)).create();
                if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    itemDialog.show();
                }
                // Returning true marks the long click as consumed, even when the dialog was not
                // shown because the activity was finishing.
                return true;
            }
        }

        MediaItem getItem(int pos) {
            try {
                // An out-of-range position, such as -1, raises an exception that is caught here
                // and turned into null.
                return mData.get(pos);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Linear search that returns the first row matching both idx and type, or null.
         */
        MediaItem getItemFromIdx(int idx, boolean isVideo) {
            for (MediaItem item : mData) {
                if (item.idx == idx && item.isVideoItem == isVideo) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply the adapter positions.
            return position;
        }

        void init(ArrayList<MediaItem> download, ArrayList<MediaItem> brokenDownloads) {
            // The list must be changed and the adapter notified on the main thread, so both are
            // posted to the main looper instead of being run on the loading thread.
            Handler handler = new Handler(Looper.getMainLooper());
            // A non-null pending list replaces mData as the same list object. Broken items are
            // then inserted from index 0 upward, keeping their order: broken [X, Y] with pending
            // [P] gives [X, Y, P]. A null pending list keeps the current rows and prepends the
            // broken ones to them.
            handler.post(() -> {
                if (download != null) {
                    mData = download;
                }
                if (brokenDownloads != null) {
                    int position = 0;
                    for (MediaItem d : brokenDownloads) {
                        mData.add(position, d);
                        position++;
                    }
                }
                notifyDataSetChanged();
            });
        }

        /**
         * A bitrate of zero or less is ignored. Otherwise the first audio row with the same idx
         * takes the value, and i tracks its position for the rebind.
         */
        void onBitrateInfoReceived(MediaItem item) {
            if (item.bitrate <= 0) return;
            try {
                int i = 0;
                for (MediaItem listItem : mData) {
                    if (listItem.idx == item.idx) {
                        if (!listItem.isVideoItem) {
                            listItem.bitrate = item.bitrate;
                            notifyItemChanged(i);
                            break;
                        }
                    }
                    i++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Removes the first audio row with a matching idx. The break right after the removal ends
         * the for-each loop, which would otherwise throw ConcurrentModificationException on its
         * next step.
         */
        void onDownloadMp3Cancelled(MediaItem item) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            mData.remove(download);
                            notifyItemRemoved(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * An existing audio row is marked broken and takes the event's description and path. If
         * none exists, a broken row is created at the top from the event's fields, the whole list
         * is rebound and the view scrolls to it.
         */
        void onDownloadMp3Failed(MediaItem item) {
            try {
                boolean added = false;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            download.isBroken = true;
                            download.description = item.description;
                            download.filePath = item.filePath;
                            notifyDataSetChanged();
                            added = true;
                            break;
                        }
                    }
                }
                if (!added) {
                    MediaItem download = new MediaItem(item.id);
                    download.title = item.title;
                    download.idx = item.idx;
                    download.isVideoItem = false;
                    download.progress = item.progress;
                    download.description = item.description;
                    download.filePath = item.filePath;
                    download.isBroken = true;
                    mData.add(0, download);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Marks the audio row finished at progress 100 and copies the final path and the
         * delete-disabled flag. If no row matches, nothing is inserted.
         */
        void onDownloadMp3Finished(MediaItem item, Context context) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            download.isDownloaded = true;
                            download.progress = 100;
                            download.filePath = item.filePath;
                            download.description = ResourceStrings.get(context, R.string.complete);
                            download.isDeleteDisabled = item.isDeleteDisabled;
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Updates the progress of the matching audio row, or creates one at the top when none
         * exists. In both cases the description is the started text plus a space and the direct
         * link.
         */
        void onDownloadMp3Progress(String title, String messageID, int idx, int progress, String directLinkToMp3, Context context) {
            try {
                boolean added = false;
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == idx) {
                        if (!download.isVideoItem) {
                            download.progress = progress;
                            download.description = ResourceStrings.get(context, R.string.act_10_download_started) + Globals.spaceString + directLinkToMp3;
                            notifyItemChanged(position);
                            added = true;
                            break;
                        }
                    }
                    position++;
                }
                // Add the item if it is not in the list yet
                if (!added) {
                    MediaItem download = new MediaItem(messageID);
                    download.title = title;
                    download.idx = idx;
                    download.isVideoItem = false;
                    download.progress = progress;
                    download.description = ResourceStrings.get(context, R.string.act_10_download_started) + Globals.spaceString + directLinkToMp3;
                    mData.add(0, download);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Finished rows (progress 100 or more) are skipped, so a completed row with the same idx
         * does not stop a new queued row from being added. A new row is a copy of the item with
         * the video path cleared, progress 0 and the queued text.
         */
        void onDownloadMp3Queued(MediaItem item, Context context) {
            try {
                int position = 0;
                boolean needAdd = true;
                for (MediaItem download : mData) {
                    if (download.progress >= 100) {
                        continue;
                    }
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            download.description = ResourceStrings.get(context, R.string.act_10_download_queued);
                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            needAdd = false;
                            break;
                        }
                    }
                    position++;
                }
                if (needAdd) {
                    MediaItem copy = new MediaItem(item);
                    copy.filePathVideo = null;
                    copy.isVideoItem = false;
                    copy.description = ResourceStrings.get(context, R.string.act_10_download_queued);
                    copy.progress = 0;
                    mData.add(0, copy);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The size phrase is appended only when the item's size is neither null nor empty. The row
         * is also cleared of its broken state and takes the item's current path.
         */
        void onDownloadMp3Started(MediaItem item, Context context) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            download.description = ResourceStrings.get(context, R.string.act_10_download_started) + (item.size == null || item.size.isEmpty() ? Globals.emptyString : Globals.spaceString + item.size + Globals.spaceString + ResourceStrings.get(context, R.string.act_10_download_size_queried));
                            download.isBroken = false;
                            download.filePath = item.filePath;
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Video counterpart of the audio cancel handler; only rows flagged isVideoItem are
         * removed, and the break again ends iteration after the removal.
         */
        void onDownloadMp4Cancelled(MediaItem item) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            mData.remove(download);
                            notifyItemRemoved(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Video counterpart of the audio failure handler, updating filePathVideo; a created row is
         * flagged as video.
         */
        void onDownloadMp4Failed(MediaItem item) {
            try {
                boolean added = false;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            download.isBroken = true;
                            download.description = item.description;
                            download.filePathVideo = item.filePathVideo;
                            notifyDataSetChanged();
                            added = true;
                            break;
                        }
                    }
                }
                if (!added) {
                    MediaItem download = new MediaItem(item.id);
                    download.title = item.title;
                    download.idx = item.idx;
                    download.isVideoItem = true;
                    download.progress = item.progress;
                    download.description = item.description;
                    download.filePathVideo = item.filePathVideo;
                    download.isBroken = true;
                    mData.add(0, download);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Sets isDownloadedVideo and filePathVideo on the matching video row; rows that are not
         * found are left absent.
         */
        void onDownloadMp4Finished(MediaItem item, Context context) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            download.isDownloadedVideo = true;
                            download.progress = 100;
                            download.filePathVideo = item.filePathVideo;
                            download.description = ResourceStrings.get(context, R.string.complete);
                            download.isDeleteDisabled = item.isDeleteDisabled;
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Video counterpart of the audio progress handler; a created row has isVideoItem set and
         * the mp4 link in its description.
         */
        void onDownloadMp4Progress(String title, String messageID, int idx, int progress, String directLinkToMp4, Context context) {
            try {
                int position = 0;
                boolean added = false;
                for (MediaItem download : mData) {
                    if (download.idx == idx) {
                        if (download.isVideoItem) {
                            download.progress = progress;
                            download.description = ResourceStrings.get(context, R.string.act_10_download_started) + Globals.spaceString + directLinkToMp4;
                            notifyItemChanged(position);
                            added = true;
                            break;
                        }
                    }
                    position++;
                }
                // Add the item if it is not in the list yet
                if (!added) {
                    MediaItem download = new MediaItem(messageID);
                    download.title = title;
                    download.idx = idx;
                    download.isVideoItem = true;
                    download.progress = progress;
                    download.description = ResourceStrings.get(context, R.string.act_10_download_started) + Globals.spaceString + directLinkToMp4;
                    mData.add(0, download);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Like the audio version, it skips finished rows; a new copy is flagged as video with
         * filePath cleared and progress 0.
         */
        void onDownloadMp4Queued(MediaItem item, Context context) {
            try {
                int position = 0;
                boolean needAdd = true;
                for (MediaItem download : mData) {
                    if (download.progress >= 100) {
                        continue;
                    }
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            download.description = ResourceStrings.get(context, R.string.act_10_download_queued);
                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            needAdd = false;
                            break;
                        }
                    }
                    position++;
                }
                if (needAdd) {
                    MediaItem copy = new MediaItem(item);
                    copy.isVideoItem = true;
                    copy.filePath = null;
                    copy.description = ResourceStrings.get(context, R.string.act_10_download_queued);
                    copy.progress = 0;
                    mData.add(0, copy);
                    notifyItemInserted(0);
                    notifyDataSetChanged();
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Updates the matching video row's description, broken flag and filePathVideo.
         */
        void onDownloadMp4Started(MediaItem item, Context context) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            download.description = ResourceStrings.get(context, R.string.act_10_download_started) + (item.size == null || item.size.isEmpty() ? Globals.emptyString : Globals.spaceString + item.size + Globals.spaceString + ResourceStrings.get(context, R.string.act_10_download_size_queried));
                            download.isBroken = false;
                            download.filePathVideo = item.filePathVideo;
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A failed move disables deletion, and onBindViewHolder then shows the not-found label on
         * a disabled button. A non-null message replaces the description whether or not the move
         * succeeded, and the path is copied only on success.
         */
        void onMp3Moved(MediaItem item, boolean success, String newPathOrErrorMessage) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (!download.isVideoItem) {
                            download.isDeleteDisabled = !success;
                            if (newPathOrErrorMessage != null) {
                                download.description = newPathOrErrorMessage;
                            }
                            if (success) {
                                download.filePath = item.filePath;
                            }
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Video counterpart of onMp3Moved, copying filePathVideo only on success.
         */
        void onMp4Moved(MediaItem item, boolean success, String newPathOrErrorMessage) {
            try {
                int position = 0;
                for (MediaItem download : mData) {
                    if (download.idx == item.idx) {
                        if (download.isVideoItem) {
                            download.isDeleteDisabled = !success;
                            if (newPathOrErrorMessage != null) {
                                download.description = newPathOrErrorMessage;
                            }
                            if (success)
                                download.filePathVideo = item.filePathVideo;
                            notifyItemChanged(position);
                            break;
                        }
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Removes only the first audio row with the given idx. Breaking right after the removal
         * keeps the for-each loop from continuing over the changed list.
         */
        void remove(int idx) {
            int position = 0;
            for (MediaItem item : mData) {
                if (item.idx == idx) {
                    if (!item.isVideoItem) {
                        mData.remove(item);
                        notifyItemRemoved(position);
                        MusicApplication.notifyDatasetChanged(this);
                        break;
                    }
                }
                position++;
            }
        }

        /**
         * A row counts as video here if it has a video path or the video flag, so an audio-flagged
         * row carrying a video path can also be removed.
         */
        void removeVideo(int idx) {
            int position = 0;
            for (MediaItem item : mData) {
                if (item.idx == idx) {
                    if (item.filePathVideo != null || item.isVideoItem) {
                        mData.remove(item);
                        notifyItemRemoved(position);
                        MusicApplication.notifyDatasetChanged(this);
                        break;
                    }
                }
                position++;
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ViewHolderRecycler holder, int position) {
            // Guards against binding a position past the end of the list.
            if (mData.size() <= position) return;
            // get the current item
            MediaItem item = mData.get(position);

            holder.titleView.setText(item.title);

            holder.progressBar.setProgress(item.progress);

            // The description is set on every bind, then replaced by the quality text when a
            // bitrate is known: 320 shows quality, forSlash, a space and 320.
            holder.descriptionView.setText(item.description);
            holder.cardView.setCardBackgroundColor(colorCardBackground);
            if (item.bitrate > 0) {
                holder.descriptionView.setText(ResourceStrings.get(mContext, R.string.quality) + ResourceStrings.get(mContext, R.string.forSlash) + Globals.spaceString + item.bitrate);
            }
            // Every branch sets the visibility, enabled state and text of each control it touches,
            // because recycled holders would otherwise keep another row's state.
            if (item.progress >= 100) {
                holder.progressBar.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.GONE);
                if (item.isDeleteDisabled) {
                    holder.actionButton.setEnabled(false);
                    holder.actionButton.setText(ResourceStrings.get(mContext, R.string.mediaNotFoundShort));
                } else {
                    holder.actionButton.setEnabled(true);
                    holder.actionButton.setText(ResourceStrings.get(mContext, R.string.delete_item));
                }
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                // Broken rows offer Remove together with the retry button; active downloads offer
                // Cancel only.
                if (item.isBroken) {
                    holder.actionButton.setText(ResourceStrings.get(mContext, R.string.remove));
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setText(ResourceStrings.get(mContext, R.string.app_name) + Globals.spaceString + ResourceStrings.get(mContext, R.string.controlBroken));
                } else {
                    holder.actionButton.setText(ResourceStrings.get(mContext, R.string.cancel));
                    holder.retryButton.setVisibility(View.GONE);
                }
            }

            if (item.isVideoItem) {
                holder.typeLabel.setText(ResourceStrings.get(mContext, R.string.mp4));
            } else {
                holder.typeLabel.setText(ResourceStrings.get(mContext, R.string.mp3));
            }
        }

        @NonNull
        @Override
        public ViewHolderRecycler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates without attaching to the parent, since RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.list_download_item, parent, false);
            return new ViewHolderRecycler(view);
        }
    }
}
