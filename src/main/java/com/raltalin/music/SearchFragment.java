/*
 * Shows search results in a RecyclerView and drives audio and video downloads and previews for
 * each row. Queries come from the action-bar SearchView, from shared ACTION_SEND text or from a
 * preset label; MusicSearchLoader runs them and calls back through SearchListener, with onStart
 * clearing the list for a first page and onComplete appending each page. Download events arrive
 * through the package-private on* methods, which find the row by MediaItem.idx or id and repaint
 * it. Holder click handlers start DownloadService or MusicPlayerService by intent, while fields
 * such as currentPreviewingTrackPosition, loadingNextPage and the search and download counters tie
 * these paths together.
 */
package com.raltalin.music;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends Fragment implements SearchListener {

    /**
     * Activity this fragment works through. onAttach sets it, and search overwrites it with
     * whatever context its caller passes. Many paths cast it to MainActivity, so downloads,
     * dialogs and the progress bar need it to be that activity. onBindViewHolder refills it from
     * getActivity when it is null.
     */
    public Context mContext;
    /**
     * Request codes handed to ActivityCompat.requestPermissions for storage and for notifications.
     * This fragment only issues the requests and handles no result, so a refused or granted
     * permission takes effect on the user's next tap.
     */
    private final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    private final int MY_PERMISSION_REQUEST_POST_NOTIFICATIONS = 4;
    private LinearLayoutManager mLayoutManager;
    private MyRecyclerViewAdapter mRecyclerAdapter;
    private MusicSearchLoader infoLoader;
    private MusicSearchLoader retriever;
    private SearchManager searchManager;
    private SearchView mSearchView;
    /**
     * Handler bound to the looper of the thread that constructs the fragment. It carries the
     * download countdown ticks and the thumbnail results coming back from background threads.
     * onDestroy removes all of its callbacks, which also stops a running countdown before its
     * dialog is dismissed.
     */
    private final Handler handler = new Handler();
    /**
     * Theme colors read in onAttach; these defaults apply only until then. colorCardBackground
     * paints idle cards, and colorCardBackgroundPreview paints cards that are previewing or
     * preparing a preview.
     */
    private int[] colorsButton = new int[]{Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
    private int colorCardBackground = Color.WHITE;
    private int colorCardBackgroundPreview = Color.WHITE;
    /**
     * List position of the row whose preview was last started, or -1 for none. playPreview
     * compares against it to toggle the same row off, and stopPreview and onPreviewAudioFailed
     * reset it.
     */
    private int currentPreviewingTrackPosition = -1;
    /**
     * Seconds left on the download countdown dialog. The mp3 and mp4 dialogs share this field and
     * reset it to 10 before the first tick is posted, so the initial 15 is never shown.
     */
    private int wait_seconds = 15;
    /**
     * Scroll snapshot refreshed on every onScrolled call and read only by the paging test there.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Guard against duplicate page requests. It is set when a page is asked for and cleared in
     * onComplete and onError.
     */
    private boolean loadingNextPage = false;
    /**
     * Last query passed to search. It is shown as the action-bar title and put back into the
     * SearchView, and onStart(true) blanks it when it equals a preset label.
     */
    private String lastSearch = Globals.emptyString;
    /**
     * Number of non-null result deliveries since the last reset. onComplete uses it to skip the ad
     * on the first search, and showInterstitialAd sets it back to 0 once it reaches 3.
     */
    private int countSearch = 0;
    /**
     * Count of queued downloads, mp3 and mp4 alike. showInterstitialAd resets it to 0 once it
     * reaches 5.
     */
    private int countDownload = 0;


    /**
     * Repaints the whole list through MusicApplication's helper. Any exception from that helper is
     * printed and swallowed, so this callback does not throw.
     */
    public void onAllInfoLoaded() {
        try {
            MusicApplication.notifyDatasetChanged(mRecyclerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate, so onCreate can already use mContext for the
        // SearchManager and the loader. Each color lookup passes theme attributes with one
        // fallback color per attribute, and the single-color calls take element 0 of the returned
        // array.
        mContext = getActivity();

        // Get the two selected colors of the current theme
        colorsButton = MusicApplication.GetColorsForTheme(mContext,
                new int[]{R.attr.selectedButtonSecondaryBackgroundColor, R.attr.selectedButtonPrimaryBackgroundColor},
                new int[]{R.color.ics_holo_blue_dark, R.color.ics_holo_blue_light});

        colorCardBackground = MusicApplication.GetColorsForTheme(mContext,
                new int[]{R.attr.selectedButtonTertiaryBackgroundColor},
                new int[]{android.R.color.white})[0];

        colorCardBackgroundPreview = MusicApplication.GetColorsForTheme(mContext,
                new int[]{R.attr.selectedButtonPrimaryBackgroundColor},
                new int[]{android.R.color.white})[0];
    }

    @Override
    public void onComplete(ArrayList infoList, String query) {
        // The paging guard and the progress bar are cleared first, even when the adapter is gone
        // or the list is null, so a later scroll can ask for a page again.
        loadingNextPage = false;

        hideProgressBar();

        if (mRecyclerAdapter != null && infoList != null) {

            mRecyclerAdapter.setItems2(infoList);

            // Trace: the first non-null delivery makes countSearch 1, so no ad is shown. The
            // second makes it 2 and shows an ad if it is non-empty. At 3 an ad shows, and
            // showInterstitialAd zeroes the count unless the download counter reset takes
            // precedence, so the cycle starts over.
            countSearch++;
            if (infoList.size() > 0 && countSearch > 1) {
                // no ad for an empty result
                showInterstitialAd();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Needed so that onCreateOptionsMenu is called and builds the search action.
        setHasOptionsMenu(true);

        searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);

        // The loader is created lazily here, in onCreateView or in search, whichever runs first.
        // It is then reused by every query and every page request.
        if (retriever == null) {
            retriever = new MusicSearchLoader(this, mContext);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // In debug mode without Globals.DONTUSELOGIN no menu is inflated at all: an empty search
        // runs and the method returns.
        if (AppSettings.getInstance(getContext()).debugEnabled && !Globals.DONTUSELOGIN) {
            search(Globals.emptyString, getContext());
            return;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);

        if (mContext instanceof MainActivity) {
            try {
                // The title shows the last query, or the short app name when no query has been
                // made.
                if (StringUtils.isEmpty(lastSearch))
                    ((MainActivity) mContext).setTitle(ResourceStrings.get(mContext, R.string.app_full_name_minimal));
                else
                    ((MainActivity) mContext).setTitle(lastSearch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fetched again in case onCreate left it unset.
        if (searchManager == null) {
            searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        }

        // Get the SearchView and set the searchable configuration
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        try {
            // The action view may be missing or of another type. Either failure leaves mSearchView
            // null, and the menu item then falls back to the activity's own search request when it
            // is clicked.
            mSearchView = (SearchView) searchItem.getActionView();
            if (mSearchView != null) {
                mSearchView.setIconifiedByDefault(true);
                mSearchView.setFocusable(true);
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) mContext).getComponentName()));
                mSearchView.setQueryRefinementEnabled(true);
                mSearchView.setQueryHint(ResourceStrings.get(mContext, R.string.search_hint));
                mSearchView.setQuery(lastSearch, false);
            }
        } catch (Exception e) {
            mSearchView = null;
            e.printStackTrace();
        }

        if (mSearchView == null) {
            try {
                searchItem.setOnMenuItemClickListener(item -> ((MainActivity) mContext).onSearchRequested());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Activity actv = getActivity();
        Intent intent = actv != null ? actv.getIntent() : null;
        // Runs only for an empty list that was not opened with shared text. ACTION_SEND intents
        // are searched by searchFromShare from onCreateView instead. The action test reduces to:
        // action is null or is not ACTION_SEND.
        if (mRecyclerAdapter != null && mRecyclerAdapter.getItemCount() == 0 && intent != null && (intent.getAction() == null || intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND))) {
            try {
                // Before any results have arrived, the result_empty label is searched as a default
                // query and the method returns. After at least one delivery, the search box is
                // opened for typing instead.
                if (countSearch == 0) {
                    search(ResourceStrings.get(mContext, R.string.result_empty), mContext);
                    return;
                }

                if (mSearchView != null) {
                    mSearchView.setIconified(false);
                    mSearchView.requestFocusFromTouch();
                } else {
                    ((MainActivity) mContext).onSearchRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If debugEnabled reads the same here as at the top, this block is reached only when
        // Globals.DONTUSELOGIN is true, because the other debug case returned early. The search UI
        // is hidden and an empty query runs.
        if (AppSettings.getInstance(mContext).debugEnabled) {
            if (mSearchView != null)
                mSearchView.setVisibility(View.GONE);
            if (searchItem != null)
                searchItem.setVisible(false);
            search(Globals.emptyString, mContext);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_search, container, false);

        RecyclerView mRecyclerView = view.findViewById(R.id.my_recycler_view);

        // Rows vary in height, and the null item animator means repaints from notifyItemChanged
        // appear without change animations.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(null);

        // The adapter survives view recreation, so rows fetched before a view rebuild are kept.
        // Only the layout manager is new each time.
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new MyRecyclerViewAdapter();
        }

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // Another page is requested when the last visible row reaches the end of the list.
                // With 5 visible rows starting at position 15 in a 20-item list, 5 + 15 >= 20
                // fires. Lists of 10 items or fewer never page, and loadingNextPage stays true
                // until onComplete or onError resets it, so only one request is in flight at a time.
                if (!loadingNextPage && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount > 10) {
                    loadingNextPage = true;

                    // In debug mode no page is requested, yet loadingNextPage stays true. No later
                    // scroll asks again until onComplete or onError clears it.
                    if (AppSettings.getInstance(getContext()).debugEnabled) {
                        return;
                    }

                    // A null query with false asks for the next page. search, by contrast, passes
                    // the query with true.
                    retriever.retrieve(null, false);
                }
            }
        });

        if (retriever == null) {
            retriever = new MusicSearchLoader(this, mContext);
        }
        // Checked on every view creation, so shared text on the activity's intent starts a search
        // each time the view is rebuilt.
        searchFromShare(mContext);
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks and thumbnail posts so that none of them runs against a
        // destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        destroyPlayer();
    }

    /**
     * The on* forwarders below pass download events to the adapter, which finds the row by
     * MediaItem.idx and repaints it. When there is no adapter yet, they do nothing.
     */
    void onDownloadConverterStatusChanged(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updateConversion(info);
        }
    }

    void onDownloadMp3Cancelled(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markMp3Cancelled(info);
        }
    }

    void onDownloadMp3Failed(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markMp3Failed(info);
        }
    }

    void onDownloadMp3Finished(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markMp3Finished(info);
        }
    }

    /**
     * Here idx is the MediaItem.idx value, not a list position; the adapter searches its rows for
     * it.
     */
    void onDownloadMp3Progress(int idx, int progress) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updateMp3Progress(idx, progress);
        }
    }

    void onDownloadMp3Queued(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markMp3Queued(info);
        }

        // Counted even when there is no adapter. showInterstitialAd resets the count once it
        // reaches 5.
        countDownload++;
    }

    void onDownloadMp3Started(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markMp3Started(info);
        }
    }

    void onDownloadMp4Cancelled(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markVideoCancelled(info);
        }
    }

    void onDownloadMp4Failed(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markVideoFailed(info);
        }
    }

    void onDownloadMp4Finished(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markVideoFinished(info);
        }
    }

    void onDownloadMp4Progress(int idx, int progress) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updateVideoProgress(idx, progress);
        }
    }

    void onDownloadMp4Queued(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markVideoQueued(info);
        }

        countDownload++;
    }

    void onDownloadMp4Started(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.markVideoStarted(info);
        }
    }

    @Override
    public void onError() {
        // Cleared as in onComplete, so scrolling can request the next page again after a failure.
        loadingNextPage = false;

        hideProgressBar();

        // Only a lost connection produces a dialog; other failures just stop the spinner and clear
        // the paging guard. The dialog uses the selected theme and is shown only while the
        // activity is not finishing.
        if (!TrackDownloader.isWifi(mContext) && !TrackDownloader.isMobile(mContext)) {

            // no network connection
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, MusicApplication.GetThemeIdForTheme(Globals.selectedTheme)));
            builder.setTitle(ResourceStrings.get(mContext, R.string.app_name))
                    .setMessage(ResourceStrings.get(mContext, R.string.wifi_only_message))
                    .setCancelable(true)
                    .setPositiveButton(ResourceStrings.get(mContext, R.string.ok), null);

            Dialog dialog = builder.create();

            if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * A moved file updates only the stored path of the matching row.
     */
    void onMp3Moved(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.setMp3Path(info);
        }
    }

    void onMp4Moved(MediaItem info) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.setVideoPath(info);
        }
    }

    void onPreviewAudioFailed(MediaItem info) {
        if (mRecyclerAdapter != null) {

            // Matched by id rather than by idx, and repainted at the item's own index field. If no
            // row matches, currentPreviewingTrackPosition is left as it was.
            MediaItem i = mRecyclerAdapter.findById(info.id);

            if (i != null) {
                i.isPreparingMp3 = false;
                i.isPreviewingMp3 = false;
                currentPreviewingTrackPosition = -1;
                MusicApplication.notifyDatasetChanged(mRecyclerAdapter, i.index);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart(boolean onlyFirstPage) {

        // SearchListener callback. It shows the spinner and refreshes the title. For a first page
        // it also clears the old rows and closes the keyboard and the SearchView.
        showProgressBar();

        if (mContext instanceof MainActivity) {
            try {
                if (StringUtils.isEmpty(lastSearch))
                    ((MainActivity) mContext).setTitle(ResourceStrings.get(mContext, R.string.app_full_name_minimal));
                else
                    ((MainActivity) mContext).setTitle(lastSearch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (onlyFirstPage) {

            if(mRecyclerAdapter != null) {
                mRecyclerAdapter.clearItems();
            }

            MusicApplication.hideKeyboard(mContext);

            if (mSearchView != null) {
                mSearchView.setIconified(true);
                mSearchView.setIconified(true);
                mSearchView.clearFocus();

                // If lastSearch equals any preset label (result_empty, Globals.PRESET_SEARCH, or
                // the popular, featured, most recent or most liked labels), it is blanked so that
                // neither the box nor the next title shows it. Any other query is put back into
                // the box.
                if (lastSearch.equals(ResourceStrings.get(getContext(), R.string.result_empty)) || lastSearch.equals(Globals.PRESET_SEARCH) || lastSearch.equals(ResourceStrings.get(getContext(), R.string.result_popular)) || lastSearch.equals(ResourceStrings.get(getContext(), R.string.result_featured)) || lastSearch.equals(ResourceStrings.get(getContext(), R.string.result_most_recent)) || lastSearch.equals(ResourceStrings.get(getContext(), R.string.result_most_liked))) {
                    lastSearch = Globals.emptyString;
                    mSearchView.setQuery(lastSearch, false);

                } else {
                    mSearchView.setQuery(lastSearch, false);
                }
            }
        }
    }

    void search(String query, Context context) {
        // Replaces mContext with the caller's context. A null query leaves lastSearch unchanged
        // but is still handed to the loader with true, which searchFromShare can do when the
        // shared text is missing.
        mContext = context;

        if (query != null) {
            lastSearch = query;
        }

        if (retriever == null) {
            retriever = new MusicSearchLoader(this, mContext);
        }

        retriever.retrieve(query, true);
    }

    void searchFromShare(Context context) {
        if (getActivity() == null) {
            return;
        }

        Intent intent = getActivity().getIntent();

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Shared text is rewritten by swapping share_host_1 for share_host_2 and then cut at the
        // first '&'. For example, a text of a&b&c becomes a.
        if (Intent.ACTION_SEND.equals(action)) {
            String query = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (query != null) {
                query = query.replace(ResourceStrings.get(context, R.string.share_host_1), ResourceStrings.get(context, R.string.share_host_2));
                if (query.contains(String.valueOf('&')))
                    query = query.substring(0, query.indexOf('&'));
            }
            search(query, context);
        }
    }

    private void showProgressBar() {
        try {
            ((ProgressBar) ((MainActivity) mContext).findViewById(R.id.indeterminateBar)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressBar() {
        try {
            ((ProgressBar) ((MainActivity) mContext).findViewById(R.id.indeterminateBar)).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getPostNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
        // this. The request is made only when no rationale is due; when one is due, nothing is
        // asked and the caller carries on regardless.
        if (Build.VERSION.SDK_INT > 32) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions((MainActivity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            MY_PERMISSION_REQUEST_POST_NOTIFICATIONS);
                }
            }
        }
    }

    private void showInterstitialAd() {

        if (mContext == null){
            return;
        }

        if (AppSettings.getInstance(mContext).debugEnabled) {
            return;
        }

        // Set on every call that gets past the two early returns, before the counters are
        // examined.
        MainActivity.skipInterAdOnNextResume = true;

        // At most one counter resets per call, downloads first. With countDownload 5 and
        // countSearch 3, only countDownload returns to 0. The ad call below runs whichever branch
        // is taken.
        if (countDownload > 0 && countDownload >= 5) {
            countDownload = 0;
        } else if (countSearch >= 3) {
            countSearch = 0;
        }

        ((MainActivity) mContext).showPrimaryInter(false);
    }

    private void startDownloadMp3(int idx, Context context) {

        // The notification permission is requested first, but the download does not wait for the
        // answer.
        getPostNotificationPermission(context);

        MediaItem info = mRecyclerAdapter.getItem(idx);
        if (info == null) {
            return;
        }

        // A title containing any entry of Globals.wEntries, or the remix string, is refused with a
        // dialog and nothing is started. Matching is a case-sensitive substring test.
        boolean containsBannedWord = false;

        if (Globals.wEntries != null) {
            for (String word : Globals.wEntries) {
                if (info.title.contains(word)) {
                    containsBannedWord = true;
                    break;
                }
            }
        }

        if (!containsBannedWord && info.title.contains(ResourceStrings.get(context, R.string.remix))) {
            containsBannedWord = true;
        }

        if (containsBannedWord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(ResourceStrings.get(context, R.string.app_name))
                    .setMessage(ResourceStrings.get(context, R.string.error_download_not_allowed))
                    .setPositiveButton(ResourceStrings.get(context, android.R.string.ok), null);
            builder.show();
            return;
        }

        // When scoped storage is not forced and write access is denied, only the permission
        // request is made and nothing starts. The user has to tap again after granting it.
        if (!MusicApplication.isScopedStorageForced() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //ask for permission
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {

            // With admobDisabled, a non-cancelable countdown dialog is shown first and the
            // download starts from its dismiss listener. Otherwise the download starts at once as
            // a foreground service.
            if(((MainActivity) context).admobDisabled) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setOnDismissListener(dialog -> {

                    Intent intent = new Intent(context, DownloadService.class);
                    // The item is read again at dismissal by position idx, so the intent carries
                    // whatever row holds that position once the countdown ends.
                    intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
                    intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 1);
                    context.startService(intent);
                });

                builder.setCancelable(false);

                builder.setTitle(ResourceStrings.get(context, R.string.app_name))
                        .setMessage(ResourceStrings.get(context, R.string.ads_message))
                        .setPositiveButton(ResourceStrings.get(context, android.R.string.ok), null);

                final AlertDialog dialog = builder.create();

                // Tick trace: wait_seconds is set to 10 after show. The first tick, 1 s later,
                // shows 10 and drops it to 9. The tenth tick shows 1 and drops it to 0. The
                // eleventh, about 11 s after show, dismisses the dialog and so starts the
                // download.
                final Runnable counter = new Runnable() {
                    public void run() {
                        if (wait_seconds <= 0) {
                            dialog.dismiss();
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceStrings.get(context, android.R.string.ok) + ResourceStrings.get(mContext, R.string.seconds_prefix) + wait_seconds + ResourceStrings.get(mContext, R.string.seconds_postfix));
                            wait_seconds--;
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // A finishing activity cannot show the dialog, and an unshown dialog has no button.
                if (((MainActivity) context).isFinishing())
                    return;
                dialog.show();

                // The OK button stays disabled, so with setCancelable(false) only the countdown
                // can dismiss the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                wait_seconds = 10;
                handler.postDelayed(counter, 1000);
            } else {

                if (mRecyclerAdapter.getItem(idx) != null) {
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
                    intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 1);
                    ContextCompat.startForegroundService(context, intent);
                }

            }
        }
    }

    /**
     * Same checks and countdown as startDownloadMp3, but the intent carries message value 2
     * instead of 1. The immediate path here starts it with startService rather than as a
     * foreground service.
     */
    private void startDownloadMp4(int idx, Context context) {

        getPostNotificationPermission(context);

        MediaItem info = mRecyclerAdapter.getItem(idx);
        if (info == null) {
            return;
        }

        boolean containsBannedWord = false;

        if (Globals.wEntries != null) {
            for (String word : Globals.wEntries) {
                if (info.title.contains(word)) {
                    containsBannedWord = true;
                    break;
                }
            }
        }

        if (!containsBannedWord && info.title.contains(ResourceStrings.get(context, R.string.remix))) {
            containsBannedWord = true;
        }

        if (containsBannedWord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(ResourceStrings.get(context, R.string.app_name))
                    .setMessage(ResourceStrings.get(context, R.string.error_download_not_allowed))
                    .setPositiveButton(ResourceStrings.get(context, android.R.string.ok), null);
            builder.show();
            return;
        }

        if (!MusicApplication.isScopedStorageForced() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //ask for permission
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {

            if(((MainActivity) context).admobDisabled) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setOnDismissListener(dialog -> {

                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
                    intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 2);
                    context.startService(intent);
                });

                builder.setCancelable(false);

                builder.setTitle(ResourceStrings.get(context, R.string.app_name))
                        .setMessage(ResourceStrings.get(context, R.string.ads_message))
                        .setPositiveButton(ResourceStrings.get(context, android.R.string.ok), null);

                final AlertDialog dialog = builder.create();

                final Runnable counter = new Runnable() {
                    public void run() {
                        if (wait_seconds <= 0) {
                            dialog.dismiss();
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceStrings.get(context, android.R.string.ok) + ResourceStrings.get(mContext, R.string.seconds_prefix) + wait_seconds + ResourceStrings.get(mContext, R.string.seconds_postfix));
                            wait_seconds--;
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // A finishing activity cannot show the dialog, and an unshown dialog has no button.
                if (((MainActivity) context).isFinishing())
                    return;
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                wait_seconds = 10;
                handler.postDelayed(counter, 1000);
            } else {

                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
                intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 2);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Stop requests use the same intent shape as starts, with message value 9 for mp3 and 10 for
     * mp4, and carry the row at position idx.
     */
    private void stopDownloadMp3(int idx, Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
        intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 9);
        context.startService(intent);
    }

    private void stopDownloadMp4(int idx, Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), mRecyclerAdapter.getItem(idx));
        intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 10);
        context.startService(intent);
    }

    /**
     * Called after a file is removed. The row found by id returns to its ready state with progress
     * 0, no path and no broken mark.
     */
    void setDeleted(String id) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.resetMp3(id);
        }
    }

    void setDeletedVideo(String id) {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.resetVideo(id);
        }
    }

    /**
     * Stops the row that currentPreviewingTrackPosition names: its preparing and previewing flags,
     * preview time and buffer are zeroed and the row is repainted. Does nothing when no preview is
     * tracked.
     */
    void stopPreview() {
        if (currentPreviewingTrackPosition >= 0) {
            // We are trying to stop the track that was playing
            destroyPlayer();
            if (mRecyclerAdapter != null) {
                MediaItem activeInfo = mRecyclerAdapter.getItem(currentPreviewingTrackPosition);
                if (activeInfo != null) {
                    activeInfo.isPreparingMp3 = false;
                    activeInfo.isPreviewingMp3 = false;
                    activeInfo.previewTime = 0;
                    activeInfo.bufferedPercentage = 0;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, currentPreviewingTrackPosition);
                }
            }
            currentPreviewingTrackPosition = -1;
        }
    }

    private void destroyPlayer() {

    }

    /**
     * Holds the result rows in order. List position drives binding and clicks, while download
     * events find rows by MediaItem.idx and removals find them by MediaItem.id. The adapter is
     * also the long-click listener given to every holder.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolderRecycler> implements View.OnClickListener, View.OnLongClickListener {

        private final ArrayList<MediaItem> items;

        MyRecyclerViewAdapter() {
            items = new ArrayList<>();
            // Without stable ids, each notifyItemChanged rebinds the row by position only.
            setHasStableIds(false);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View v) {

            // Long clicks open a choice dialog only outside debug mode and Globals.DONTUSELOGIN;
            // elsewhere false is returned, so the event is not consumed. The card also lands here
            // but matches neither id, so it returns false too.
            if (AppSettings.getInstance(v.getContext()).debugEnabled || Globals.DONTUSELOGIN) {
                return false;
            }

            if (v.getId() == R.id.downloadButtonMp3) {
                if (v.getTag() != null && v.getTag() instanceof Integer) {

                    int idx = (int) v.getTag();

                    final MediaItem item = mRecyclerAdapter.getItem(idx);

                    // A row that is already finished, running or queued consumes the long click
                    // without a dialog, so no second mp3 download of it starts from here.
                    if (item.isDownloaded || item.isDownloading || item.isQueued) {
                        return true;
                    }

                    // One label per entry of the converter order. The chosen row index becomes the
                    // converter_key extra in startMp3Choice.
                    final String[] converters = new String[MusicApplication.getConverterOrder(v.getContext()).length];

                    for (int i = 0; i < converters.length; i++) {
                        // One row is built per entry of MusicApplication.getConverterOrder, labelled by its
                        // position i rather than by the entry itself. Position 4 is always
                        // labelled disabled and every other position enabled, so the label follows
                        // the index, not the converter.
                        converters[i] = ResourceStrings.get(v.getContext(), R.string.convert_with) + Globals.spaceString + i + Globals.spaceString + ResourceStrings.get(v.getContext(), R.string.seconds_prefix) + (i == 4 ? ResourceStrings.get(v.getContext(), R.string.disabled) : ResourceStrings.get(v.getContext(), R.string.enabled)) + ResourceStrings.get(v.getContext(), R.string.seconds_postfix);
                    }

                    AlertDialog dialog =
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(item.title)
                                    .setItems(converters, (di, i) -> startMp3Choice(item, di, i))
                                    .setCancelable(true)
                                    .create();

                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            } else if (v.getId() == R.id.downloadButtonMp4) {
                // Quality dialog: row 0 is high, 1 is normal and 2 is low, and startMp4Choice maps
                // each to a resolution.
                int idx = (int) v.getTag();

                final MediaItem item = mRecyclerAdapter.getItem(idx);

                AlertDialog dialog =
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(item.title)
                                .setItems(new String[]{ResourceStrings.get(v.getContext(), R.string.high), ResourceStrings.get(v.getContext(), R.string.normal), ResourceStrings.get(v.getContext(), R.string.low)}, (di, i) -> startMp4Choice(item, di, i))
                                .setCancelable(true)
                                .create();

                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            return false;
        }

        /**
         * Reads embedded art and duration from the local file. A missing or empty file throws at
         * once and, like any Exception or Error here, leaves both values null. setThumbnail then
         * shows the default art and keeps the old duration.
         */
        private void loadLocalThumbnail(final MediaItem info, final ViewHolderRecycler holder) {

            Bitmap thumbnail = null;
            String duration = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {

                File file = new File(info.filePath);

                if (!file.exists() || file.length() == 0) {
                    throw new IOException();
                }

                retriever.setDataSource(info.filePath);
                byte[] data = retriever.getEmbeddedPicture();

                if (data != null) {
                    thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
                }

                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    // Duration metadata is in milliseconds, and integer division by 1000 gives
                    // whole seconds, so 215400 becomes 215 before formatting.
                    duration = MusicSearchLoader.formatDuration(Long.parseLong(duration) / 1000L);
                }

            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            final Bitmap finalThumbnail = thumbnail;
            final String finalDuration = duration;
            // This method runs on the background thread started in onBindViewHolder. View updates
            // are posted to the handler made on the fragment's thread. The holder may have been
            // rebound to another row by then; setThumbnail then leaves its views alone.
            handler.post(() -> setThumbnail(finalThumbnail, holder, finalDuration, info));

            try {
                // Released after the UI post is queued. The bitmap and the duration string are
                // already extracted, so releasing does not touch them.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setThumbnail(Bitmap thumbnail, ViewHolderRecycler holder, String duration, MediaItem info) {
            int position = holder.getLayoutPosition();
            if (position < 0 || getItem(position) != info) {
                return;
            }
            if (thumbnail != null) {
                holder.thumbnailView.setImageBitmap(thumbnail);
            } else {
                holder.thumbnailView.setImageResource(R.mipmap.default_art);
            }

            if (duration != null) {
                // The formatted duration is stored on the item, so later binds show it from
                // info.duration.
                info.duration = duration;
                holder.durationText.setText(duration);
            }
        }

        private void startMp3Choice(MediaItem info, DialogInterface di, int i) {
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), info);
            intent.putExtra(ResourceStrings.get(mContext, R.string.converter_key), i);
            intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startService(intent);
            } else {
                mContext.startService(intent);
            }
        }

        private void startMp4Choice(MediaItem info, DialogInterface di, int i) {
            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra(ResourceStrings.get(mContext, R.string.serializable_key), info);
            // Row 0 sends 1080, row 1 sends 720, and any other row, which is 2 (low), sends 1.
            intent.putExtra(ResourceStrings.get(mContext, R.string.resolution_key), (i == 0 ? 1080 : i == 1 ? 720 : 1));
            intent.putExtra(ResourceStrings.get(mContext, R.string.message_key), 2);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startService(intent);
            } else {
                mContext.startService(intent);
            }
        }

        /**
         * Each of these six helpers shows exactly one of the three mp3 or mp4 buttons and hides
         * the other two, which onBindViewHolder relies on when it switches states.
         */
        private void showMp3Done(ViewHolderRecycler holder) {
            holder.mp3DownloadButton.setVisibility(View.GONE);
            holder.mp3ProgressButton.setVisibility(View.GONE);
            holder.mp3DoneButton.setVisibility(View.VISIBLE);
        }

        private void showMp3Ready(ViewHolderRecycler holder) {
            holder.mp3DownloadButton.setVisibility(View.VISIBLE);
            holder.mp3ProgressButton.setVisibility(View.GONE);
            holder.mp3DoneButton.setVisibility(View.GONE);
        }

        private void showMp3Progress(ViewHolderRecycler holder) {
            holder.mp3DownloadButton.setVisibility(View.GONE);
            holder.mp3ProgressButton.setVisibility(View.VISIBLE);
            holder.mp3DoneButton.setVisibility(View.GONE);
        }

        private void showMp4Done(ViewHolderRecycler holder) {
            holder.mp4DownloadButton.setVisibility(View.GONE);
            holder.mp4ProgressButton.setVisibility(View.GONE);
            holder.mp4DoneButton.setVisibility(View.VISIBLE);
        }

        private void showMp4Ready(ViewHolderRecycler holder) {
            holder.mp4DownloadButton.setVisibility(View.VISIBLE);
            holder.mp4ProgressButton.setVisibility(View.GONE);
            holder.mp4DoneButton.setVisibility(View.GONE);
        }

        private void showMp4Progress(ViewHolderRecycler holder) {
            holder.mp4DownloadButton.setVisibility(View.GONE);
            holder.mp4ProgressButton.setVisibility(View.VISIBLE);
            holder.mp4DoneButton.setVisibility(View.GONE);
        }

        /**
         * Each finder below scans items in order, stops at the first row whose idx matches,
         * updates it and repaints only that position; with no match nothing happens. The loop
         * counter, not MediaItem.idx, is the position passed to notifyItemChanged.
         */
        void setMp3Path(MediaItem info) {
            int idx = 0;

            for (MediaItem i : items) {
                if (i.idx == info.idx) {
                    i.filePath = info.filePath;
                    notifyItemChanged(idx);
                    return;
                }
                idx++;
            }
        }

        void updateMp3Progress(int idx, int progress) {

            int i = 0;

            for (MediaItem info : items) {

                if (info != null && info.idx == idx) {
                    info.progress = progress;
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        /**
         * Queued, downloading and downloaded stay exclusive: each queued, started or finished mark
         * sets one of them and clears the other two.
         */
        void markMp3Queued(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {

                    item.isQueued = true;
                    item.isDownloaded = false;
                    item.isDownloading = false;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markMp3Started(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {
                    // The started event is the only one that copies the converter fields and size
                    // from the service's MediaItem into the list item. Later events copy only the
                    // path and, for cancel and fail, the converter in use.
                    item.isDownloading = true;
                    item.isQueued = false;
                    item.isDownloaded = false;
                    //update data structure
                    item.filePath = info.filePath;
                    item.directLinkToMp3 = info.directLinkToMp3;
                    item.convertedAt = info.convertedAt;
                    item.convertingWith = info.convertingWith;
                    item.succeedWithConverter = info.succeedWithConverter;
                    item.failedWithConverter = info.failedWithConverter;
                    item.convertingSucceeded = info.convertingSucceeded;
                    item.convertedWith = info.convertedWith;
                    item.forcedConverter = info.forcedConverter;
                    item.filesize = info.filesize;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        /**
         * Cancel and fail both mark the row broken and clear all three video states. Cancel also
         * zeroes the progress, while fail keeps the last value.
         */
        void markVideoCancelled(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {
                    item.progressVideo = 0;
                    item.isBroken = true;
                    item.isDownloadingVideo = false;
                    item.isDownloadedVideo = false;
                    item.isQueuedVideo = false;
                    item.filePathVideo = info.filePathVideo;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markVideoFailed(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {
                if (item.idx == info.idx) {
                    item.isBroken = true;
                    item.isDownloadingVideo = false;
                    item.isDownloadedVideo = false;
                    item.isQueuedVideo = false;
                    item.filePathVideo = info.filePathVideo;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        /**
         * Finishing forces progress to 100, whatever the last progress event reported.
         */
        void markVideoFinished(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {

                    item.progressVideo = 100;
                    item.isDownloadingVideo = false;
                    item.isDownloadedVideo = true;
                    item.isQueuedVideo = false;
                    item.filePathVideo = info.filePathVideo;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void setVideoPath(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item.idx == info.idx) {

                    item.filePathVideo = info.filePathVideo;
                    notifyItemChanged(i);

                    return;
                }
                i++;
            }
        }

        /**
         * Progress is stored as given and shown by onBindViewHolder as the number followed by the
         * percent sign.
         */
        void updateVideoProgress(int idx, int progress) {

            int i = 0;

            for (MediaItem info : items) {

                if (info != null && info.idx == idx) {
                    info.progressVideo = progress;
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markVideoQueued(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {

                    item.isQueuedVideo = true;
                    item.isDownloadedVideo = false;
                    item.isDownloadingVideo = false;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markVideoStarted(MediaItem info) {

            int i = 0;

            for (MediaItem item : items) {

                if (item != null && item.idx == info.idx) {

                    item.isDownloadingVideo = true;
                    item.isQueuedVideo = false;
                    item.isDownloadedVideo = false;
                    item.filePathVideo = info.filePathVideo;
                    notifyItemChanged(i);

                    return;
                }
                i++;
            }
        }

        // Appends the given items to the data source
        @SuppressWarnings("unchecked")
        void setItems2(@NonNull ArrayList list) {
            // Both branches append, so each delivered page grows the list, and only clearItems
            // empties it. The raw list is added unchecked, so it must hold MediaItem objects or
            // the implicit casts when rows are read will fail.
            if (items == null) {
                return;
            }

            if (items.size() == 0) {
                items.addAll(0, list);
            } else {
                items.addAll(items.size(), list);
            }
            notifyDataSetChanged();
        }

        /**
         * Called from onStart for a first page. The full-list notify is used because every
         * position changes.
         */
        void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null past the end. idx must not be negative, because items.get would throw, and
         * getLayoutPosition gives -1 for a holder that is not bound to a row.
         */
        MediaItem getItem(int idx) {
            if (items.size() > idx) {
                return items.get(idx);
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Linear search by id. Every row must have a non-null id, since equals is called on it.
         */
        MediaItem findById(String id) {
            for (MediaItem i : items) {
                if (i.id.equals(id)) {
                    return i;
                }
            }
            return null;
        }

        /**
         * Only the converter in use and its success flag are copied; the rest of the row is
         * untouched.
         */
        void updateConversion(MediaItem speedSong) {
            int i = 0;

            for (MediaItem item : items) {
                if (item != null && item.idx == speedSong.idx) {
                    item.convertingWith = speedSong.convertingWith;
                    item.convertingSucceeded = speedSong.convertingSucceeded;
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void resetMp3(String id) {
            int i = 0;

            for (MediaItem item : items) {
                if (item != null && item.id.equals(id)) {
                    item.progress = 0;
                    item.isBroken = false;
                    item.isDownloading = false;
                    item.isDownloaded = false;
                    item.isQueued = false;
                    item.filePath = null;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void resetVideo(String id) {
            int i = 0;

            for (MediaItem item : items) {
                if (item != null && item.id.equals(id)) {
                    item.progressVideo = 0;
                    item.isBroken = false;
                    item.isDownloadingVideo = false;
                    item.isDownloadedVideo = false;
                    item.isQueuedVideo = false;
                    item.filePathVideo = null;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        /**
         * Cancel resets progress to 0 and marks the row broken, while fail, below, keeps the
         * progress. Both copy the path and the converter in use.
         */
        void markMp3Cancelled(MediaItem info) {
            int i = 0;

            for (MediaItem item : items) {
                if (item != null && item.idx == info.idx) {
                    item.progress = 0;
                    item.isBroken = true;
                    item.isDownloading = false;
                    item.isDownloaded = false;
                    item.isQueued = false;
                    item.filePath = info.filePath;
                    item.convertingWith = info.convertingWith;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markMp3Failed(MediaItem info) {
            int i = 0;

            for (MediaItem item : items) {
                if (item.idx == info.idx) {
                    item.isBroken = true;
                    item.isDownloading = false;
                    item.isDownloaded = false;
                    item.isQueued = false;
                    item.filePath = info.filePath;
                    item.convertingWith = info.convertingWith;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        void markMp3Finished(MediaItem info) {
            int i = 0;

            for (MediaItem item : items) {
                if (item != null && item.idx == info.idx) {
                    item.progress = 100;
                    item.isDownloading = false;
                    item.isDownloaded = true;
                    item.isQueued = false;
                    item.filePath = info.filePath;

                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

        @SuppressWarnings("Range")
        @Override
        public void onBindViewHolder(ViewHolderRecycler holder, int position) {

            // Binding repaints each part of the row from the item, because holders are reused
            // across positions. The position goes into the tags that onLongClick reads back.
            MediaItem info = getItem(position);

            if (info == null) {
                return;
            }

            holder.cardView.setTag(position);
            holder.mp3DownloadButton.setTag(position);
            holder.mp4DownloadButton.setTag(position);
            holder.previewButton.setTag(position);

            holder.titleText.setText(info.title);

            // The rating is truncated to int for the bar, so 3.7 shows as 3. Exactly 0.0 makes the
            // bar invisible while it keeps its space.
            holder.ratingBar.setProgress((int) info.rating);

            if (info.rating == 0.0f) {
                holder.ratingBar.setVisibility(View.INVISIBLE);
            } else {
                holder.ratingBar.setVisibility(View.VISIBLE);
            }

            if (!StringUtils.isEmpty(info.viewCount)) {
                holder.viewCountText.setText(ResourceStrings.get(mContext, R.string.viewCount2) + Globals.spaceString + info.viewCount);
            } else {
                holder.viewCountText.setText(Globals.emptyString);
            }

            holder.publishedText.setText(info.published);
            if (mContext == null) {
                mContext = getActivity();
            }

            // Local items load their art on a new thread for each bind. Remote links go through
            // Picasso, with default art on error. A null or empty link shows the system warning
            // icon.
            if (info.thumbnailLink != null && !info.thumbnailLink.isEmpty()) {

                try {
                    if (info.isLocal) {

                        if (mContext == null) {
                            holder.thumbnailView.setImageResource(R.mipmap.default_art);
                        } else {
                            new Thread(() -> loadLocalThumbnail(info, holder)).start();
                        }

                    } else {
                        Picasso.get()
                                .load(info.thumbnailLink)
                                .error(R.mipmap.default_art)
                                .into(holder.thumbnailView);
                    }
                } catch (Exception e) {
                    holder.thumbnailView.setImageResource(R.mipmap.default_art);
                    e.printStackTrace();
                }

            } else {
                holder.thumbnailView.setImageResource(android.R.drawable.stat_sys_warning);
            }

            //special cases for preview button
            holder.previewButton.setVisibility(View.VISIBLE);

            // Preview states are checked in order. Previewing paints the card and offers stop.
            // Preparing paints it, offers cancel and shows the spinner. Otherwise the idle color,
            // the duration and the preview label come back.
            if ((info.isPreviewingMp3)) {
                holder.cardView.setCardBackgroundColor(colorCardBackgroundPreview);
                holder.previewButton.setText(ResourceStrings.get(mContext, R.string.stop));
                holder.previewProgress.setVisibility(View.GONE);
                if (!AppSettings.getInstance(mContext).debugEnabled && !Globals.DONTUSELOGIN)
                    holder.durationText.setText(ResourceStrings.get(mContext, R.string.playing));
            } else {//is not previewing

                // The && clauses bind tighter than ||. The duration row is forced visible if it is
                // currently hidden and either no converter has ever touched this track
                // (convertingWith is -1 and both converter lists are empty) or mp3 conversion is
                // off in Globals. Adding parentheses here would change which tracks get their
                // duration back.
                if (holder.durationLayout.getVisibility() != View.VISIBLE && (info.convertingWith == -1 && info.succeedWithConverter.size() == 0 && info.failedWithConverter.size() == 0 || !Globals.USECONVERTTOMP3)) {
                    holder.durationLayout.setVisibility(View.VISIBLE);
                    holder.durationText.setText(info.duration);
                }

                if (info.isPreparingMp3) {
                    holder.cardView.setCardBackgroundColor(colorCardBackgroundPreview);
                    holder.previewButton.setText(ResourceStrings.get(mContext, R.string.cancel));
                    holder.previewProgress.setVisibility(View.VISIBLE);
                    holder.previewProgress.bringToFront();
                    if (!AppSettings.getInstance(mContext).debugEnabled && !Globals.DONTUSELOGIN)
                        holder.durationText.setText(ResourceStrings.get(mContext, R.string.playing));
                } else {
                    holder.cardView.setCardBackgroundColor(colorCardBackground);
                    holder.previewProgress.setVisibility(View.GONE);
                    holder.durationText.setText(info.duration);
                    holder.previewButton.setText(ResourceStrings.get(mContext, R.string.preview));
                }
            }

            // Debug mode strips the title_filter text from titles and paints only the mp3 states.
            // Its progress label joins the downloading string and the number with no space, while
            // the normal path inserts Globals.spaceString.
            if (AppSettings.getInstance(mContext).debugEnabled) {
                holder.titleText.setText(info.title.replace(ResourceStrings.get(mContext, R.string.title_filter), Globals.emptyString));

                // State priority is downloaded, then queued, then downloading, then ready, so a
                // row with several flags set shows the first one in that order.
                if (info.isDownloaded) {
                    showMp3Done(holder);
                } else if (info.isQueued) {
                    showMp3Progress(holder);
                    holder.mp3ProgressButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.cancel)));
                } else if (info.isDownloading) {
                    if (holder.mp3ProgressButton.getVisibility() != View.VISIBLE) {
                        showMp3Progress(holder);
                    }
                    holder.mp3ProgressButton.setText(ResourceStrings.get(mContext, R.string.downloading) + info.progress + ResourceStrings.get(mContext, R.string.percent_sign));
                } else {
                    showMp3Ready(holder);
                }
            } else {
                // Outside debug mode, mp3 buttons are repainted only when
                // Globals.DOWNLOADS_ENABLED is set; otherwise the holder keeps whatever state it
                // last showed.
                if (Globals.DOWNLOADS_ENABLED) {
                    if (info.isDownloaded) {
                        showMp3Done(holder);
                    } else if (info.isQueued) {
                        showMp3Progress(holder);
                        holder.mp3ProgressButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.cancel)));
                    } else if (info.isDownloading) {
                        if (holder.mp3ProgressButton.getVisibility() != View.VISIBLE) {
                            showMp3Progress(holder);
                        }
                        holder.mp3ProgressButton.setText(ResourceStrings.get(mContext, R.string.downloading) + Globals.spaceString + info.progress + ResourceStrings.get(mContext, R.string.percent_sign));
                    } else {
                        showMp3Ready(holder);
                    }
                }

                // Video buttons also need Globals.DONTUSELOGIN off, matching the holder, which
                // hides the mp4 button in that mode.
                if (Globals.DOWNLOADS_ENABLED && !Globals.DONTUSELOGIN) {
                    if (info.isDownloadedVideo) {
                        showMp4Done(holder);
                    } else if (info.isQueuedVideo) {
                        showMp4Progress(holder);
                        holder.mp4ProgressButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.cancel)));
                    } else if (info.isDownloadingVideo) {
                        if (holder.mp4ProgressButton.getVisibility() != View.VISIBLE) {
                            showMp4Progress(holder);
                        }
                        holder.mp4ProgressButton.setText(ResourceStrings.get(mContext, R.string.downloading) + Globals.spaceString + info.progressVideo + ResourceStrings.get(mContext, R.string.percent_sign));
                    } else {
                        showMp4Ready(holder);
                    }
                }
            }
        }

        @Override
        public ViewHolderRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view and inflate the appropriate layout file
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_single_search, parent, false);
            // Holders get the fragment's context for strings, and this adapter as both click and
            // long-click listener.
            return new ViewHolderRecycler(v, mContext, this, this);
        }
    }

    /**
     * Finds one card's views once and routes each button to a handler that reads getLayoutPosition
     * at click time, so a recycled holder acts on the row it currently shows.
     */
    class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final CardView cardView;
        final ImageView thumbnailView;
        final AppCompatButton mp3DownloadButton, mp3ProgressButton, mp3DoneButton;
        final AppCompatButton mp4DownloadButton, mp4ProgressButton, mp4DoneButton;
        final AppCompatButton previewButton;
        final ProgressBar previewProgress;
        final TextView viewCountText;
        final TextView durationText;
        final TextView titleText;
        final ProgressBar ratingBar;
        final TextView publishedText;
        final LinearLayout durationLayout;
        final Context appContext;

        ViewHolderRecycler(View v, Context context, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            super(v);

            appContext = context;

            cardView = (CardView) v;
            cardView.setOnClickListener(onClickListener);
            cardView.setOnLongClickListener(onLongClickListener);

            thumbnailView = v.findViewById(R.id.thumbImageLookup);

            mp3DownloadButton = v.findViewById(R.id.downloadButtonMp3);
            mp3DownloadButton.setClickable(true);
            mp3DownloadButton.setLongClickable(true);
            // The mp3 button, the mp4 button and the card use the adapter's long-click menu. The
            // preview button is given it too, but a later setOnLongClickListener replaces it with
            // onPreviewLongClick, since a view keeps only one long-click listener.
            mp3DownloadButton.setOnLongClickListener(onLongClickListener);

            mp3ProgressButton = v.findViewById(R.id.downloadProgressButtonMp3);
            mp3DoneButton = v.findViewById(R.id.downloadDoneButtonMp3);

            mp4DownloadButton = v.findViewById(R.id.downloadButtonMp4);
            mp4DownloadButton.setOnLongClickListener(onLongClickListener);
            mp4ProgressButton = v.findViewById(R.id.downloadProgressButtonMp4);
            mp4DoneButton = v.findViewById(R.id.downloadDoneButtonMp4);

            previewButton = v.findViewById(R.id.previewButton);
            previewProgress = v.findViewById(R.id.previewProgress);

            previewButton.setClickable(true);
            previewButton.setLongClickable(true);
            previewButton.setOnLongClickListener(onLongClickListener);

            mp3DownloadButton.setAllCaps(false);
            mp3ProgressButton.setAllCaps(false);
            mp3DoneButton.setAllCaps(false);
            mp4DownloadButton.setAllCaps(false);
            mp4ProgressButton.setAllCaps(false);
            mp4DoneButton.setAllCaps(false);
            previewButton.setAllCaps(false);

            mp3DownloadButton.setTypeface(Globals.customTypeface);
            mp3ProgressButton.setTypeface(Globals.customTypeface);
            mp3DoneButton.setTypeface(Globals.customTypeface);
            mp4DownloadButton.setTypeface(Globals.customTypeface);
            mp4ProgressButton.setTypeface(Globals.customTypeface);
            mp4DoneButton.setTypeface(Globals.customTypeface);
            previewButton.setTypeface(Globals.customTypeface);

            viewCountText = v.findViewById(R.id.search_single_view_count);
            viewCountText.setTypeface(Globals.customTypeface);

            // Labels combine a file type and the preview string through text_pair_format. Strings
            // come from the fragment's mContext, while the settings lookup and the rating drawable
            // use the context parameter.
            mp3DoneButton.setText(String.format(ResourceStrings.get(mContext, R.string.text_pair_format), ResourceStrings.get(mContext, R.string.file_type_mp3), ResourceStrings.get(mContext, R.string.preview)));

            mp4DoneButton.setText(String.format(ResourceStrings.get(mContext, R.string.text_pair_format), ResourceStrings.get(mContext, R.string.file_type_mp4), ResourceStrings.get(mContext, R.string.preview)));

            mp3ProgressButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.cancel)));
            mp4ProgressButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.cancel)));

            mp3DownloadButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.file_type_mp3)));
            mp4DownloadButton.setText(String.valueOf(ResourceStrings.get(mContext, R.string.file_type_mp4)));

            // In debug mode the download and preview buttons are hidden, and the card's click,
            // first set to the adapter, is replaced by onTitleClick. With Globals.DONTUSELOGIN
            // only the mp4 button is hidden.
            if (AppSettings.getInstance(context).debugEnabled) {
                mp3DownloadButton.setVisibility(View.GONE);
                mp4DownloadButton.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                v.setOnClickListener(this::onTitleClick);
            } else if (Globals.DONTUSELOGIN) {
                mp4DownloadButton.setVisibility(View.GONE);
            }

            mp3DoneButton.setOnClickListener(this::onPlayMp3Click);
            mp3ProgressButton.setOnClickListener(this::onStopMp3Click);
            mp3DownloadButton.setOnClickListener(this::onMp3DownloadClick);
            mp4DoneButton.setOnClickListener(this::onPlayMp4Click);
            mp4ProgressButton.setOnClickListener(this::onStopMp4Click);
            mp4DownloadButton.setOnClickListener(this::onMp4DownloadClick);
            previewButton.setOnClickListener(this::onPreviewClick);
            previewButton.setOnLongClickListener(this::onPreviewLongClick);
            thumbnailView.setOnClickListener(this::onThumbnailClick);

            durationText = v.findViewById(R.id.thumbImageDurationText);
            titleText = v.findViewById(R.id.search_single_item_title);

            ratingBar = v.findViewById(R.id.search_single_rating);
            ratingBar.setProgressDrawable(MusicApplication.createDrawable(context, Globals.selectedTheme));

            publishedText = v.findViewById(R.id.search_single_changed_time);
            durationLayout = v.findViewById(R.id.thumbImageDurationLayout);

        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        /**
         * Wired to the card only in debug mode. The thumbnail click makes the same
         * openTrackSettings call.
         */
        private void onTitleClick(View view) {
            openTrackSettings(getLayoutPosition());
        }

        private void onPlayMp3Click(View view) {
            MediaItem item = mRecyclerAdapter.getItem(getLayoutPosition());

            // Only id, title and path are copied into a new MediaItem, so the player gets a
            // one-item offline list and no other fields of the row.
            MediaItem playViewInfo = new MediaItem(item.id);
            playViewInfo.title = item.title;
            playViewInfo.filePath = item.filePath;

            // The player's static state is replaced before the intent goes out: offline mode, this
            // single track, index 0, and the title sent ahead of PLAY.
            MusicPlayerService.isOnlineStream = false;

            MusicPlayerService.tracks = new ArrayList<>();
            MusicPlayerService.tracks.add(playViewInfo);

            MusicPlayerService.sendPlayerTitle(mContext, playViewInfo.title);
            MusicPlayerService.currentPlayingIndex = 0;
            Intent startingIntent = new Intent(mContext, MusicPlayerService.class);
            startingIntent.putExtra(ResourceStrings.get(mContext, R.string.message_key), MusicPlayerService.PLAY);
            startingIntent.putExtra(ResourceStrings.get(mContext, R.string.index_key), 0);
            mContext.startService(startingIntent);
        }

        /**
         * Stops the download of the row this holder currently shows.
         */
        private void onStopMp3Click(View view) {
            stopDownloadMp3(getLayoutPosition(), mContext);
        }

        private void onMp3DownloadClick(View view) {
            // The ad call runs before the download checks, so it happens even when the download is
            // then refused or waits for a permission.
            showInterstitialAd();
            startDownloadMp3(getLayoutPosition(), mContext);
        }

        private void onPlayMp4Click(View view) {
            MediaItem item = mRecyclerAdapter.getItem(getLayoutPosition());

            MediaItem playViewInfo = new MediaItem(item.id);
            playViewInfo.title = item.title;
            playViewInfo.filePathVideo = item.filePathVideo;

            MusicPlayerService.isOnlineStream = false;

            MusicPlayerService.tracks = new ArrayList<>();
            MusicPlayerService.tracks.add(playViewInfo);

            MusicPlayerService.sendPlayerTitle(mContext, playViewInfo.title);
            MusicPlayerService.currentPlayingIndex = 0;
            Intent startingIntent = new Intent(mContext, MusicPlayerService.class);
            startingIntent.putExtra(ResourceStrings.get(mContext, R.string.message_key), MusicPlayerService.PLAYVIDEO);
            // Unlike the mp3 start, no index extra is sent; currentPlayingIndex is set to 0
            // directly.
            mContext.startService(startingIntent);
        }

        private void onStopMp4Click(View view) {
            stopDownloadMp4(getLayoutPosition(), mContext);
        }

        private void onMp4DownloadClick(View view) {
            showInterstitialAd();
            startDownloadMp4(getLayoutPosition(), mContext);
        }

        private void onPreviewClick(View view) {
            try {
                playPreview(getLayoutPosition(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean onPreviewLongClick(View v) {
            try {

                if (AppSettings.getInstance(v.getContext()).debugEnabled || Globals.DONTUSELOGIN) {
                    return false;
                }

                // Writing 11 puts the stored preview count past 4, so the notice in playPreview,
                // shown only when the count read is exactly 4, does not appear on later audio
                // previews. The long press itself starts a video preview, which is not counted.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(ResourceStrings.get(mContext, R.string.previews_played_key), 11).apply();
                playPreview(getLayoutPosition(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        private void onThumbnailClick(View view) {
            openTrackSettings(getLayoutPosition());
        }

        private void openTrackSettings(int position) {
            // Returns without action when there is no context, in debug or DONTUSELOGIN mode, or
            // for a position with no row. appContext, the context the holder was built with, must
            // be MainActivity.
            if (mContext == null) {
                return;
            }

            if (AppSettings.getInstance(mContext).debugEnabled || Globals.DONTUSELOGIN) {
                return;
            }

            if (mRecyclerAdapter.getItem(position) == null) {
                return;
            }

            // Titles that split into more than two parts on Globals.spaceString go to openSettings
            // unchanged. Shorter titles get the channel title appended with the same separator, so
            // openSettings always receives at least three parts where the title alone has fewer.
            if (mRecyclerAdapter.getItem(position).title.split(Globals.spaceString).length > 2) {
                ((MainActivity) appContext).openSettings(mRecyclerAdapter.getItem(position).title);
            } else {
                ((MainActivity) appContext).openSettings(mRecyclerAdapter.getItem(position).title + Globals.spaceString + mRecyclerAdapter.getItem(position).channelTitle);
            }
        }

        // i: the clicked track
        // audio = true previews audio, false previews video
        void playPreview(int i, boolean audio) {
            // Tapping the row already previewing stops playback and clears the tracked position;
            // loading is cancelled through MusicPlayerService only while its player exists.
            // Tapping another row stops the current playback first and then continues.
            if (currentPreviewingTrackPosition == i) {
                //we are already previewing this track
                if (MusicPlayerService.player != null) {
                    MusicPlayerService.addCancelLoadingCurrentId();
                }

                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).stopPlayer();
                }

                currentPreviewingTrackPosition = -1;
                return;
            } else if (currentPreviewingTrackPosition > -1) {
                //we are previewing another track
                //stop it

                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).stopPlayer();
                }
            }

            if (!AppSettings.getInstance(mContext).debugEnabled && !Globals.DONTUSELOGIN) {
                // The count is read before the increment, so the notice shows on the fifth audio
                // preview. Reads of 0 to 3 pass silently, and a read of 4 shows it and stores 5.
                int playedPreviews = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(ResourceStrings.get(mContext, R.string.previews_played_key), 0);

                if (audio) {

                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .edit()
                            .putInt(ResourceStrings.get(mContext, R.string.previews_played_key), playedPreviews + 1)
                            .apply();

                    if (playedPreviews == 4) {
                        MusicApplication.ShowSnackbarNotification(getView(), String.format(ResourceStrings.get(mContext, R.string.textFormatted), ResourceStrings.get(mContext, R.string.app_full_name)), 10000, ResourceStrings.get(mContext, R.string.ok), null);
                    }
                }
            }

            currentPreviewingTrackPosition = i;
            MediaItem info = mRecyclerAdapter.getItem(i);

            if (audio) {
                //Preview audio

                try {
                    // The row is marked previewing and repainted before the service is started. On
                    // any exception in that sequence, both flags are cleared again and the row
                    // repainted.
                    info.isPreviewingMp3 = true;
                    info.isPreparingMp3 = false;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, i);

                    MusicPlayerService.isOnlineStream = true;

                    MusicPlayerService.tracks = new ArrayList<>();

                    Intent startingIntent = new Intent(mContext, MusicPlayerService.class);

                    // Local items send the whole list as an offline playlist, with the start index
                    // taken from this holder's position. Online items go as a one-track stream
                    // list at index 0, with the title sent ahead.
                    if (info.isLocal) {
                        // This is not a normal track, but a local one

                        MusicPlayerService.isOnlineStream = false;
                        startingIntent.putExtra(ResourceStrings.get(mContext, R.string.index_key), getLayoutPosition());

                        for (int j = 0; j < mRecyclerAdapter.getItemCount(); j++) {
                            MusicPlayerService.tracks.add(mRecyclerAdapter.getItem(j));
                        }

                    } else {
                        MusicPlayerService.tracks.add(info);

                        MusicPlayerService.currentPlayingIndex = 0;
                        MusicPlayerService.sendPlayerTitle(mContext, info.title);
                    }

                    startingIntent.putExtra(ResourceStrings.get(mContext, R.string.message_key), MusicPlayerService.PLAY);
                    mContext.startService(startingIntent);

                } catch (Exception e) {

                    e.printStackTrace();
                    info.isPreparingMp3 = false;
                    info.isPreviewingMp3 = false;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, i);
                }

            } else {
                // Preview video
                try {
                    // Video previews set the same isPreviewingMp3 flag, so the row binds as
                    // previewing with a stop label, just as for audio.
                    info.isPreviewingMp3 = true;
                    info.isPreparingMp3 = false;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, i);

                    MusicPlayerService.isOnlineStream = true;

                    MusicPlayerService.tracks = new ArrayList<>();
                    MusicPlayerService.tracks.add(info);
                    MusicPlayerService.currentPlayingIndex = 0;
                    MusicPlayerService.sendPlayerTitle(mContext, info.title);

                    Intent startingIntent = new Intent(mContext, MusicPlayerService.class);
                    startingIntent.putExtra(ResourceStrings.get(mContext, R.string.message_key), MusicPlayerService.PLAYVIDEO);
                    mContext.startService(startingIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    info.isPreparingMp3 = false;
                    info.isPreviewingMp3 = false;
                    MusicApplication.notifyDatasetChanged(mRecyclerAdapter, i);
                }
            }
        }
    }
}
