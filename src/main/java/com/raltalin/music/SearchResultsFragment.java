/*
 * Shows search results as a scrolling list of track cards and lets the user preview, download,
 * convert and play each track. Queries go through a SearchLoader, which reports back through
 * onSongsLoaded, onSearchReset and onConnectionError. Scrolling to the end asks the loader for
 * more, guarded by loadingMore. Card actions become Intents to DownloadService or PlayerService.
 * The package-private status methods (onAudioQueued, setVideoProgress and the like) pass each
 * change to the adapter, which finds the matching Track, updates its flags and rebinds that row.
 * onAttach must set context before onCreate reads it, and the adapter and loader are built once
 * and kept when the view is rebuilt.
 */
package com.raltalin.music;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Button;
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

import com.inmobi.ads.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the listener of its own SearchLoader, which is built with this fragment and the current
 * context and then reused for both new searches and load-more requests.
 */
public class SearchResultsFragment extends Fragment implements SearchLoaderListener
{
    /**
     * Created once in onCreateView and kept in this field, so results survive a rebuilt view.
     * Every status method null-checks it because those methods can run before any view exists.
     */
    private MyRecyclerViewAdapter adapter;
    private LinearLayoutManager layoutManager;
    public Context context;
    /**
     * These three are a snapshot written on each scroll event by the listener in onCreateView and
     * read only there to decide whether the end of the list is visible.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisiblePosition;
    /**
     * True while a load-more request is outstanding, so repeated scroll events don't start
     * duplicate loads; only onSongsLoaded sets it back to false.
     */
    private boolean loadingMore;
    /**
     * Last non-null query passed to search; it becomes the activity title and the search box text,
     * and onSearchReset may clear it to empty when it equals one of the preset strings.
     */
    private String query;
    private SearchLoader loader;
    private final Handler handler;
    private SearchView searchView;
    private SearchManager searchManager;
    /**
     * Request codes passed to ActivityCompat.requestPermissions for the storage and notification
     * permissions; any result handler must use the same numbers.
     */
    private final int storageRequestCode;
    private final int notificationRequestCode;
    /**
     * Adapter position of the row being previewed, or -1 when none; togglePreview, stopPreview and
     * resetPreviewState all read or reset it.
     */
    private int previewingPosition;
    private int[] cardColors;
    private int normalCardColor;
    private int previewCardColor;
    /**
     * loadCount rises on every search and updateCount on every queued audio or video item;
     * maybeShowAd reads both and resets whichever one made it act.
     */
    private int loadCount;
    private int updateCount;
    /**
     * Single counter shared by the audio and video countdown runnables; each flow sets it to 10
     * right before its first tick, so the constructor's 15 is never used by a countdown.
     */
    private int countdownSeconds;
    /**
     * Sets defaults only; the card colors are overwritten in onAttach once a themed context
     * exists, and context stays null until onAttach or search sets it.
     */
    public SearchResultsFragment()
    {
        super();
        storageRequestCode = 3;
        notificationRequestCode = 4;
        handler = new Handler();
        countdownSeconds = 15;
        loadCount = 0;
        updateCount = 0;
        loadingMore = false;
        query = AppGlobals.empty;
        previewingPosition = -1;
        cardColors = new int[]{Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
        normalCardColor = Color.WHITE;
        previewCardColor = Color.WHITE;
    }

    /**
     * Asks for the notification permission only where it is a runtime permission and not yet
     * granted. The call does not wait for the user, so callers go on with their own flow at once.
     */
    private void requestNotificationPermission(Context context)
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // whole check.
        if (Build.VERSION.SDK_INT > 32)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // When the system says a rationale should be shown, no request is made at all, so
                // a user who declined once is not asked again from here.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                {
                    ActivityCompat.requestPermissions((MainActivity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);
                }
            }
        }
    }

    /**
     * Hides the activity-level progress bar. The cast to MainActivity and the view lookup are
     * inside try because a context of another type or a missing view would throw, and a missing
     * spinner should not stop result handling.
     */
    private void hideProgress()
    {
        try
        {
            ((ProgressBar) ((MainActivity) context).findViewById(2131362167))
                    .setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Used as the search item's click listener only when no SearchView could be set up, so tapping
     * the item opens the activity's own search instead.
     */
    private boolean onSearchMenuClick(MenuItem item)
    {
        return ((MainActivity) context).onSearchRequested();
    }

    /**
     * Builds the DownloadService Intent with the adapter's Track at position under one
     * string-resource key and the value 1 under a second key. It runs from the audio countdown
     * dialog's dismiss listener.
     */
    private void startAudioService(Context context, int position, DialogInterface dialog)
    {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResources.getString(this.context, 2131951915),
                adapter.getItem(position));
        serviceIntent.putExtra(StringResources.getString(this.context, 2131951741), 1);
        context.startService(serviceIntent);
    }

    /**
     * Same as startAudioService but sends 2 under the second key; it runs from the video countdown
     * dialog's dismiss listener.
     */
    private void startVideoService(Context context, int position, DialogInterface dialog)
    {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResources.getString(this.context, 2131951915),
                adapter.getItem(position));
        serviceIntent.putExtra(StringResources.getString(this.context, 2131951741), 2);
        context.startService(serviceIntent);
    }

    /**
     * Shared throttle called after each search and before each download click. It does nothing
     * without a context or in system-locale mode. Otherwise it raises MainActivity.adRequested and
     * calls showFallbackAd(false) when enough queued items or searches have built up.
     */
    private void maybeShowAd()
    {
        Context ctx = context;
        if (ctx == null)
        {
            return;
        }
        if (AppConfig.getInstance(ctx).isSystemLocale)
        {
            return;
        }
        // The static flag is raised on every call that gets past the two early returns, whether or
        // not showFallbackAd is called below.
        MainActivity.adRequested = true;
        // The queued-items count is checked first. With updateCount at 5 and loadCount at 3, only
        // updateCount is reset, and loadCount stays 3, so the next call will act again through the
        // second branch.
        if (updateCount > 0 && updateCount >= 5)
        {
            ((MainActivity) context).showFallbackAd(false);
            updateCount = 0;
        }
        else if (loadCount >= 3)
        {
            ((MainActivity) context).showFallbackAd(false);
            loadCount = 0;
        }
    }

    /**
     * Mirror of hideProgress: shows the same progress bar and swallows failures of the cast or
     * lookup for the same reason.
     */
    private void showProgress()
    {
        try
        {
            ((ProgressBar) ((MainActivity) context).findViewById(2131362167))
                    .setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts an audio download for the row at position. It first asks for notifications, then
     * refuses titles that match a blocked word, then makes sure of storage access. Last, it either
     * runs a countdown dialog whose dismissal starts the service, or starts the service straight
     * away.
     */
    private void startAudioDownloadFlow(int position, Context context)
    {
        // The request happens before any check and does not wait for an answer, so the download
        // continues even if the user later declines.
        requestNotificationPermission(context);
        Track item = adapter.getItem(position);
        if (item == null)
        {
            return;
        }
        boolean copyrightNotice = false;
        String[] blockedWords = AppGlobals.blockedWords;
        // String.contains is case-sensitive, so only exact-case matches trigger the notice. A null
        // blocked-word list skips to the single string-resource check.
        if (blockedWords != null && Arrays.stream(blockedWords).anyMatch(item.title::contains))
        {
            copyrightNotice = true;
        }
        else if (item.title.contains(StringResources.getString(context, 2131952171)))
        {
            copyrightNotice = true;
        }
        // A matching title only shows an informational dialog and returns, so no service Intent is
        // ever sent for it.
        if (copyrightNotice)
        {
            AlertDialog.Builder copyright = new AlertDialog.Builder(context);
            copyright.setTitle(StringResources.getString(context, 2131951821));
            copyright.setMessage(StringResources.getString(context, 2131951995));
            copyright.setPositiveButton(StringResources.getString(context, android.R.string.ok), null);
            copyright.show();
            return;
        }
        // Before scoped storage, writing needs WRITE_EXTERNAL_STORAGE; -1 is
        // PackageManager.PERMISSION_DENIED. In that case this call only requests the permission
        // and starts nothing, so the download must be triggered again after the user grants it.
        if (!Utils.isScopedStorage()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1)
        {
            ActivityCompat.requestPermissions((MainActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        }
        else
        {
            // The activity's started flag picks between the countdown dialog and an immediate
            // foreground-service start.
            MainActivity mActivityInstance = (MainActivity) context;
            if (mActivityInstance.started)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Dismissal is the only path to the service: the dialog cannot be cancelled and
                // its positive button is disabled, so the runnable's dismiss() at zero is what
                // starts the download.
                builder.setOnDismissListener((dialog) -> startAudioService(context, position, dialog));
                builder.setCancelable(false);
                builder.setTitle(StringResources.getString(context, 2131951821));
                builder.setMessage(StringResources.getString(context, 2131951640));
                builder.setPositiveButton(StringResources.getString(context, android.R.string.ok), null);
                AlertDialog dialog = builder.create();
                // Ticks once per second on the main-thread handler. Starting from 10, the button
                // shows 10, 9 and so on down to 1. On the eleventh tick, about 11 seconds after
                // show, the count is 0 and the dialog is dismissed.
                final Runnable adWaitPost = new Runnable()
                {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void run()
                    {
                        // Returning here without re-posting ends the loop, so the runnable stops
                        // itself once it has dismissed the dialog.
                        if (countdownSeconds <= 0)
                        {
                            dialog.dismiss();
                            return;
                        }
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Label is the OK text, one string resource, the remaining seconds, then a
                        // second string resource; the count is shown before it is decremented.
                        b.setText(StringResources.getString(context, android.R.string.ok)
                                + StringResources.getString(SearchResultsFragment.this.context,
                                        2131952136) + countdownSeconds
                                + StringResources.getString(SearchResultsFragment.this.context,
                                        2131952064));
                        countdownSeconds--;
                        handler.postDelayed(this, 1000);
                    }
                };
                // Checked after the dialog is built but before show(), because showing a dialog on
                // a finishing activity would fail. In that case no countdown and no download
                // happen.
                if (mActivityInstance.isFinishing())
                {
                    return;
                }
                dialog.show();
                // The button only exists after show(), so it can be disabled only at this point;
                // nothing here enables it again, which leaves dismissal to the countdown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Reset just before the first tick because the field is shared and is left at 0 by
                // any earlier countdown.
                countdownSeconds = 10;
                handler.postDelayed(adWaitPost, 1000);
            }
            else
            {
                // Without the dialog, the service is started as a foreground service, with the
                // same Track extra and the value 1 as startAudioService.
                if (adapter.getItem(position) != null)
                {
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra(StringResources.getString(this.context, 2131951915),
                            adapter.getItem(position));
                    intent.putExtra(StringResources.getString(this.context, 2131951741), 1);
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        }
    }

    /**
     * Same steps as startAudioDownloadFlow for video: the dialog dismissal runs startVideoService,
     * and the direct path sends the value 2.
     */
    private void startVideoDownloadFlow(final int adapterPosition, final Context context)
    {
        requestNotificationPermission(context);
        Track item = adapter.getItem(adapterPosition);
        if (item == null)
        {
            return;
        }
        boolean copyrightNotice = false;
        String[] blockedWords = AppGlobals.blockedWords;
        if (blockedWords != null && Arrays.stream(blockedWords).anyMatch(item.title::contains))
        {
            copyrightNotice = true;
        }
        else if (item.title.contains(StringResources.getString(context, 2131952171)))
        {
            copyrightNotice = true;
        }
        if (copyrightNotice)
        {
            AlertDialog.Builder copyright = new AlertDialog.Builder(context);
            copyright.setTitle(StringResources.getString(context, 2131951821));
            copyright.setMessage(StringResources.getString(context, 2131951995));
            copyright.setPositiveButton(StringResources.getString(context, android.R.string.ok), null);
            copyright.show();
            return;
        }
        if (!Utils.isScopedStorage()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1)
        {
            ActivityCompat.requestPermissions((MainActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        }
        else
        {
            MainActivity activityObj = (MainActivity) context;
            if (activityObj.started)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setOnDismissListener((dialog) -> startVideoService(context, adapterPosition, dialog));
                builder.setCancelable(false);
                builder.setTitle(StringResources.getString(context, 2131951821));
                builder.setMessage(StringResources.getString(context, 2131951640));
                builder.setPositiveButton(StringResources.getString(context, android.R.string.ok), null);
                final AlertDialog dialog = builder.create();
                final Runnable adWaitPost = new Runnable()
                {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void run()
                    {
                        if (countdownSeconds <= 0)
                        {
                            dialog.dismiss();
                            return;
                        }
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setText(StringResources.getString(context, android.R.string.ok)
                                + StringResources.getString(SearchResultsFragment.this.context,
                                        2131952136) + countdownSeconds
                                + StringResources.getString(SearchResultsFragment.this.context,
                                        2131952064));
                        countdownSeconds--;
                        handler.postDelayed(this, 1000);
                    }
                };
                if (activityObj.isFinishing())
                {
                    return;
                }
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                countdownSeconds = 10;
                handler.postDelayed(adWaitPost, 1000);
            }
            else
            {
                // The direct path builds the Intent inline; both SDK branches below call
                // startService.
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra(StringResources.getString(this.context, 2131951915),
                        adapter.getItem(adapterPosition));
                intent.putExtra(StringResources.getString(this.context, 2131951741), 2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startService(intent);
                }
                else
                {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Runs when audioConvertButton is tapped and sends the row's Track with the value 9 under the
     * shared type key.
     */
    private void startConvertService(int position, Context context)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(StringResources.getString(this.context, 2131951915),
                adapter.getItem(position));
        intent.putExtra(StringResources.getString(this.context, 2131951741), 9);
        context.startService(intent);
    }

    /**
     * Runs when videoConvertButton is tapped and sends the row's Track with the value 10 under the
     * shared type key.
     */
    private void startUploadService(int position, Context context)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(StringResources.getString(this.context, 2131951915),
                adapter.getItem(position));
        intent.putExtra(StringResources.getString(this.context, 2131951741), 10);
        context.startService(intent);
    }

    /**
     * This and the following status methods just forward to the adapter. The adapter matches rows
     * by Track.idx, not by object identity or list position, and when no row matches the call
     * changes nothing.
     */
    void onConvertingUpdated(Track item)
    {
        if (adapter != null)
        {
            adapter.updateConverting(item);
        }
    }

    void onAudioBroken(Track item)
    {
        if (adapter != null)
        {
            adapter.markAudioBroken(item);
        }
    }

    void onAudioFailed(Track item)
    {
        if (adapter != null)
        {
            adapter.markAudioFailed(item);
        }
    }

    void onAudioDone(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markAudioDone(queueItem);
        }
    }

    /**
     * The counter rises even when no adapter exists yet, so queued items still count toward
     * maybeShowAd's threshold.
     */
    void onAudioQueued(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markAudioQueued(queueItem);
        }
        updateCount++;
    }

    void onAudioDownloading(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markAudioDownloading(queueItem);
        }
    }

    void onVideoFailed(Track item)
    {
        if (adapter != null)
        {
            adapter.markVideoFailed(item);
        }
    }

    void onVideoBroken(Track item)
    {
        if (adapter != null)
        {
            adapter.markVideoBroken(item);
        }
    }

    void onVideoDone(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markVideoDone(queueItem);
        }
    }

    /**
     * idx is the Track.idx value matched by updateAudioProgress, not an adapter position; p is
     * stored unchanged as the item's progress.
     */
    void setAudioProgress(int idx, int p)
    {
        if (adapter != null)
        {
            adapter.updateAudioProgress(idx, p);
        }
    }

    void setVideoProgress(int idx, int p)
    {
        if (adapter != null)
        {
            adapter.updateVideoProgress(idx, p);
        }
    }

    /**
     * Like onAudioQueued, this also counts toward updateCount for maybeShowAd.
     */
    void onVideoQueued(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markVideoQueued(queueItem);
        }
        updateCount++;
    }

    void onVideoDownloading(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.markVideoDownloading(queueItem);
        }
    }

    void onAudioFilePathUpdated(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.updateAudioFilePath(queueItem);
        }
    }

    void onVideoFilePathUpdated(Track queueItem)
    {
        if (adapter != null)
        {
            adapter.updateVideoFilePath(queueItem);
        }
    }

    /**
     * Clears the preview flags of the item whose id matches, ends the current preview marker and
     * rebinds that row by the item's own index field rather than by searching positions.
     */
    void resetPreviewState(Track id)
    {
        if (adapter != null)
        {
            Track d = adapter.findItemById(id.id);
            if (d != null)
            {
                d.isPreparingMp3 = false;
                d.isPreviewingMp3 = false;
                previewingPosition = -1;
                Utils.notifyItemChanged(adapter, d.index);
            }
        }
    }

    /**
     * Loader callback for a failed request. It always hides the spinner, but shows a dialog only
     * when the device has neither Wi-Fi nor a mobile network; other failures end silently.
     */
    @Override
    public void onConnectionError()
    {
        hideProgress();
        if (!NetworkUtils.isOnWifi(this.context) && !NetworkUtils.isOnMobileNetwork(this.context))
        {
            AlertDialog.Builder builder = new AlertDialog
                    .Builder(new ContextThemeWrapper(this.context, Utils.getDialogTheme(AppGlobals.themeIndex)));
            builder.setTitle(StringResources.getString(this.context, 2131951821))
                    .setMessage(StringResources.getString(this.context, 2131952388))
                    .setCancelable(true)
                    .setPositiveButton(StringResources.getString(this.context, 2131951919), null);
            AlertDialog alertDialog = builder.create();
            if (context instanceof Activity)
            {
                // check if your activity is still running, otherwise
                // the app would crash
                if (!((Activity) context).isFinishing())
                {
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Starts a fresh search and also replaces the fragment's context with the one given, which
     * later callbacks and dialogs use.
     */
    void search(String q, Context context)
    {
        this.context = context;
        // A null q keeps the previous query for the title and search box, but null is still passed
        // to the loader as the query.
        if (q != null)
        {
            query = q;
        }
        if (loader == null)
        {
            // Created lazily because this can run before onCreate or onCreateView.
            loader = new SearchLoader(this, context);
        }
        loader.startLoad(q, true);
        // Counted before maybeShowAd so that, for example, the third search in a row reaches
        // loadCount 3 and triggers it, resetting the count to 0.
        loadCount++;
        maybeShowAd();
    }

    /**
     * Appends each loaded page to the list and clears loadingMore so scrolling can ask for the
     * next page. A null list only clears the flag and the spinner.
     */
    @Override
    public void onSongsLoaded(ArrayList<Track> songs, String oneTimeQuery)
    {
        loadingMore = false;
        hideProgress();
        if (adapter != null && songs != null)
        {
            adapter.addItems(songs);
        }
    }

    /**
     * Turns text shared into the activity with ACTION_SEND into a search; other intents and a
     * missing activity are ignored.
     */
    void handleSharedIntent(Context context)
    {
        if (getActivity() == null)
        {
            return;
        }
        Intent intent = getActivity().getIntent();
        if (intent == null)
        {
            return;
        }
        if (Intent.ACTION_SEND.equals(intent.getAction()))
        {
            String q = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (q != null)
            {
                // One string resource in the shared text is replaced by another before the text is
                // used as the query.
                q = q.replace(StringResources.getString(context, 2131952266),
                        StringResources.getString(context, 2131952504));
                // The char is stored as its int code and cast back for both the contains check and
                // indexOf.
                int andPos = '&';
                if (q.contains(String.valueOf((char) andPos)))
                {
                    // Keeps only the part before the first '&', so "abc&x=1" becomes "abc"; text
                    // without '&' is left as is.
                    q = q.substring(0, q.indexOf((char) andPos));
                }
            }
            // Runs even when EXTRA_TEXT was missing, in which case search keeps the old query
            // field and the loader receives null.
            search(q, context);
        }
    }

    /**
     * Resets the audio state of the row with this id, matched by id rather than idx, to idle.
     */
    void resetAudioDownload(String id)
    {
        if (adapter != null)
        {
            adapter.clearAudioState(id);
        }
    }

    /**
     * Loader callback before a load: shows the spinner and retitles the activity. When search is
     * true it also empties the list and resets the search box.
     */
    @Override
    public void onSearchReset(boolean search)
    {
        showProgress();
        if (context instanceof MainActivity)
        {
            try
            {
                // When StringUtils.d(query) holds, the title is the app name; otherwise the query
                // itself is the title.
                if (StringUtils.d(query))
                {
                    ((MainActivity) context)
                            .setTitle(StringResources.getString(context, R.string.app_name));
                }
                else
                {
                    ((MainActivity) context).setTitle(query);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // Only a new search clears the list; a load-more reset keeps the rows and appends to them.
        if (search)
        {
            if (adapter != null)
            {
                adapter.clearItems();
            }
            Utils.prepareSearch(context);
            if (searchView != null)
            {
                searchView.setIconified(true);
                searchView.setIconified(true);
                searchView.clearFocus();
                // When the query equals the default keyword or one of the preset string resources,
                // the field is cleared so the search box stays empty instead of showing the preset
                // text.
                if (query.equals(StringResources.getString(getContext(), 2131952501))
                        || query.equals(AppGlobals.defaultKeyword)
                        || query.equals(StringResources.getString(getContext(), 2131952216))
                        || query.equals(StringResources.getString(getContext(), 2131951715))
                        || query.equals(StringResources.getString(getContext(), 2131952406))
                        || query.equals(StringResources.getString(getContext(), 2131952178)))
                {
                    query = AppGlobals.empty;
                    searchView.setQuery(query, false);
                }
                else
                {
                    searchView.setQuery(query, false);
                }
            }
        }
    }

    /**
     * Video counterpart of resetAudioDownload, matched by id.
     */
    void resetVideoDownload(String id)
    {
        if (adapter != null)
        {
            adapter.clearVideoState(id);
        }
    }

    /**
     * Ends the current preview, if any, by clearing its flags, playback time and buffer
     * percentage, then rebinds that row. Nothing happens when previewingPosition is negative.
     */
    void stopPreview()
    {
        if (previewingPosition < 0)
        {
            return;
        }
        releaseResources();
        if (adapter != null)
        {
            Track d = adapter.getItem(previewingPosition);
            if (d != null)
            {
                d.isPreparingMp3 = false;
                d.isPreviewingMp3 = false;
                d.previewTime = 0;
                d.bufferedPercentage = 0;
                Utils.notifyItemChanged(adapter, previewingPosition);
            }
        }
        // Reset even when the adapter or the item is gone, so the next toggle never treats a stale
        // row as active.
        previewingPosition = -1;
    }

    /**
     * Runs before onCreate and sets the context that onCreate and onCreateView depend on.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The field takes the hosting activity rather than the parameter, since many calls cast
        // context to MainActivity.
        this.context = getActivity();
        // Each theme attribute falls back to the matching color resource when it can't be
        // resolved; the normal and preview card colors fall back to white.
        cardColors = Utils.resolveColors(this.context,
                new int[]{com.applovin.sdk.R.attr.colorPrimaryDark, 2130968967},
                new int[]{2131100171, 2131100192});
        normalCardColor = Utils.resolveColors(this.context, new int[]{2130968966},
                new int[]{android.R.color.white})[0];
        previewCardColor = Utils.resolveColors(this.context, new int[]{2130968967},
                new int[]{android.R.color.white})[0];
    }

    /**
     * Registers the options menu, gets SearchManager and makes sure a loader exists; context must
     * already be set by onAttach or the getSystemService call fails.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        try
        {
            // Any exception from the superclass call is printed and ignored, so setup continues.
            super.onCreate(null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        setHasOptionsMenu(true);
        searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        if (loader == null)
        {
            loader = new SearchLoader(this, context);
        }
    }

    /**
     * Builds the search menu and decides the first search. In system-locale mode without
     * audio-only, it skips the menu and runs an empty search. Otherwise it sets up a SearchView
     * and either starts the initial search or opens the search box.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Here the menu is never inflated, so none of the SearchView setup below runs in this
        // mode.
        if ((AppConfig.getInstance(getContext()).isSystemLocale && !AppGlobals.audioOnly))
        {
            search(AppGlobals.empty, getContext());
            return;
        }
        else
        {
            inflater.inflate(2131689473, menu);
        }

        if (context instanceof MainActivity)
        {
            try
            {
                if (StringUtils.d(query))
                {
                    ((MainActivity) context)
                            .setTitle(StringResources.getString(context, R.string.app_name));
                }
                else
                {
                    ((MainActivity) context).setTitle(query);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // searchManager may still be null if onCreate's lookup was skipped, so it is fetched again
        // before use.
        if (searchManager == null)
        {
            searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        }
        MenuItem sItem = menu.findItem(2131362372);

        try
        {
            // The action view may be missing or not a SearchView; any failure during setup leaves
            // searchView null so the click fallback below is used.
            searchView = (SearchView) sItem.getActionView();
            if (searchView != null)
            {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setSearchableInfo(searchManager
                        .getSearchableInfo(((MainActivity) context).getComponentName()));
                searchView.setQueryRefinementEnabled(true);
                searchView.setQueryHint(StringResources.getString(context, 2131952299));
                searchView.setQuery(query, false);
            }
        }
        catch (Exception ex)
        {
            searchView = null;
            ex.printStackTrace();
        }
        // Without a working SearchView, tapping the item calls onSearchRequested through
        // onSearchMenuClick.
        if (searchView == null)
        {
            try
            {
                sItem.setOnMenuItemClickListener(this::onSearchMenuClick);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        Activity entry = getActivity();
        Intent intent = null;
        if (entry != null)
        {
            intent = entry.getIntent();
        }
        // Acts only while the list is empty, so reopening the menu after results have loaded
        // leaves them alone.
        if (adapter != null && adapter.getItemCount() == 0)
        {
            // The condition means "the launching action is not ACTION_SEND"; shared text is
            // searched by handleSharedIntent from onCreateView instead.
            if (intent != null
                    && (intent.getAction() == null || (intent.getAction() != null
                            && !intent.getAction().equals(Intent.ACTION_SEND))))
            {
                try
                {
                    // On the first ever search a preset string resource is used as the query, and
                    // the method returns, skipping the system-locale block below.
                    if (loadCount == 0)
                    {
                        search(StringResources.getString(context, 2131952501), context);
                        return;
                    }
                    else
                    {
                        // After earlier searches an empty list opens the search input instead: the
                        // SearchView is expanded and focused, or the activity's search is
                        // requested.
                        if (searchView != null)
                        {
                            searchView.setIconified(false);
                            searchView.requestFocusFromTouch();
                        }
                        else
                        {
                            ((MainActivity) context).onSearchRequested();
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        // Reaching this point in system-locale mode means audioOnly is set, since the other case
        // returned early; search is hidden and an empty search runs.
        if (AppConfig.getInstance(context).isSystemLocale)
        {
            if (searchView != null)
            {
                searchView.setVisibility(View.GONE);
            }
            if (sItem != null)
            {
                sItem.setVisible(false);
            }
            search(AppGlobals.empty, context);
        }
    }

    /**
     * Inflates the list, wires the adapter and the load-more scroll listener, then handles any
     * shared text from the launching intent.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(2131558452, container, false);
        RecyclerView recycler = view.findViewById(2131362228);

        // The list is not fixed size because rows are appended as pages load.
        recycler.setHasFixedSize(false);
        recycler.setItemAnimator(null); // rather than animate changes to the list.
        // The adapter is reused when the view is rebuilt, so rows and their download states stay;
        // the layout manager is new for each view.
        if (adapter == null)
        {
            adapter = new MyRecyclerViewAdapter();
        }
        layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // Load-more trigger: when the last visible row reaches the item count, the loader is asked
        // for the next page.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Example: 20 items, 5 visible, first visible 15 gives 15+5 = 20 >= 20, so the
                // next page loads. A list of 10 or fewer never triggers it.
                if (!loadingMore && (visibleItemCount + firstVisiblePosition) >= totalItemCount
                        && totalItemCount > 10)
                {
                    loadingMore = true;
                    // In system-locale mode the flag is set but no load starts, so it stays true
                    // and blocks further triggers until onSongsLoaded clears it.
                    if (AppConfig.getInstance(getContext()).isSystemLocale)
                    {
                        return;
                    }
                    loader.startLoad(null, false);
                }
            }
        });
        if (loader == null)
        {
            loader = new SearchLoader(this, context);
        }
        // Runs on every view creation, so while the activity's intent is still ACTION_SEND a
        // rebuilt view searches the shared text again.
        handleSharedIntent(context);
        return view;
    }

    private void releaseResources()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Holds the Track list and binds it to cards. It is also the long-click listener that offers
     * the audio and video choice dialogs, and it owns the status methods that change a matched
     * row's flags and rebind it.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolderRecycler>
            implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Never reassigned; addItems appends to it and clearItems empties it.
         */
        private final ArrayList<Track> items = new ArrayList<>();

        MyRecyclerViewAdapter()
        {
            super();
            // Without stable ids, full notifyDataSetChanged calls rebind every visible row.
            setHasStableIds(false);
        }

        /**
         * Returns null only for positions at or past the end; a negative position, such as
         * RecyclerView.NO_POSITION, reaches ArrayList.get unchecked.
         */
        Track getItem(int position)
        {
            if (items.size() > position)
            {
                return items.get(position);
            }
            return null;
        }

        /**
         * Linear scan returning the first Track whose id equals the given id, or null; each Track
         * in the list must have a non-null id.
         */
        Track findItemById(String id)
        {
            for (Track i : items)
            {
                if (i.id.equals(id))
                    return i;
            }
            return null;
        }

        /**
         * Fills a card from its Track: tags for the click handlers, text fields, thumbnail,
         * preview state and then the audio and video button states. Every branch sets each view it
         * touches, because holders are recycled between tracks.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ViewHolderRecycler holder, int position)
        {
            Track item = getItem(position);

            if (item == null)
            {
                return;
            }
            // Buttons and the card carry their adapter position as the tag; onLongClick reads it
            // back as an Integer.
            holder.card.setTag(position);
            holder.audioDownloadButton.setTag(position);
            holder.videoDownloadButton.setTag(position);
            holder.previewButton.setTag(position);
            // The thumbnail is tagged with the Track itself so setThumbnail can drop art loaded
            // for a track the holder no longer shows.
            holder.thumbnail.setTag(item);
            holder.titleText.setText(item.title);
            // Rating is truncated to an int: 3.7 shows as 3. Only exactly 0.0 hides the bar, so
            // 0.4 gives an empty but visible bar.
            holder.ratingBar.setProgress((int) item.rating);
            if (item.rating == 0.0F)
            {
                holder.ratingBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.ratingBar.setVisibility(View.VISIBLE);
            }
            // When StringUtils.d holds for the view count, the text is emptied so a recycled
            // holder doesn't keep the previous track's count.
            if (!StringUtils.d(item.viewCount))
            {
                holder.viewCountText.setText(
                        StringResources.getString(context, 2131952323) + AppGlobals.separator + item.viewCount);
            }
            else
            {
                holder.viewCountText.setText(AppGlobals.empty);
            }
            holder.publishedText.setText(item.published);
            // context can be null before onAttach; falling back to the activity keeps the string
            // lookups below working.
            if (context == null)
            {
                context = getActivity();
            }
            if (item.thumbnailLink == null || item.thumbnailLink.isEmpty())
            {
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }
            else
            {
                try
                {
                    // Local tracks read their embedded art from the file on a background thread;
                    // remote links load through Picasso with the same placeholder on error.
                    if (item.isLocal)
                    {
                        if (context == null)
                        {
                            holder.thumbnail.setImageResource(2131755008);
                        }
                        else
                        {
                            // A new thread is started on every bind of a local row, and the result
                            // is posted back through setThumbnail.
                            Thread thread = new Thread(() -> loadLocalThumbnail(item, holder));
                            thread.start();
                        }
                    }
                    else
                    {
                        Picasso.get().load(item.thumbnailLink)
                                .error(2131755008).into(holder.thumbnail);
                    }
                }
                catch (Exception ex)
                {
                    holder.thumbnail.setImageResource(2131755008);
                    ex.printStackTrace();
                }
            }

            // Made visible on every bind, even though the holder hides it in system-locale mode.
            holder.previewButton.setVisibility(View.VISIBLE);

            // Preview display order: previewing, then preparing, then idle. Previewing and
            // preparing both use the preview card color, and while either is active the duration
            // text is replaced by a string resource outside system-locale and audio-only modes.
            if (item.isPreviewingMp3)
            {
                // playing
                holder.card.setCardBackgroundColor(previewCardColor);
                holder.previewButton.setText(StringResources.getString(context, 2131952083));
                holder.previewProgress.setVisibility(View.GONE);
                if (!AppConfig.getInstance(context).isSystemLocale)
                {
                    if (!AppGlobals.audioOnly)
                    {
                        holder.durationText.setText(StringResources.getString(context, 2131951735));
                    }
                }
            }
            else
            {
                // The info row is shown with the duration only when it is hidden and either no
                // converter activity is recorded (convertingWith -1 and both converter lists
                // empty) or converter info is turned off.
                if (holder.infoLayout.getVisibility() != View.VISIBLE
                        && ((item.convertingWith == -1
                                && item.succeedWithConverter.size() == 0 && item.failedWithConverter.size() == 0)
                                || !AppGlobals.converterInfoEnabled))
                {
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    holder.durationText.setText(item.duration);
                }
                if (item.isPreparingMp3)
                {
                    // preparing
                    holder.card.setCardBackgroundColor(previewCardColor);
                    holder.previewButton.setText(StringResources.getString(context, 2131951653));
                    holder.previewProgress.setVisibility(View.VISIBLE);
                    holder.previewProgress.bringToFront();
                    if (!AppConfig.getInstance(context).isSystemLocale)
                    {
                        if (!AppGlobals.audioOnly)
                        {
                            holder.durationText.setText(StringResources.getString(context, 2131951735));
                        }
                    }
                }
                else
                {
                    holder.card.setCardBackgroundColor(normalCardColor);
                    holder.previewProgress.setVisibility(View.GONE);
                    holder.durationText.setText(item.duration);
                    holder.previewButton.setText(StringResources.getString(context, 2131952058));
                }
            }

            // In system-locale mode the title is lowercased and one string resource is removed
            // from it, and no download buttons are updated.
            if (AppConfig.getInstance(context).isSystemLocale)
            {
                holder.titleText.setText(item.title.toLowerCase(Locale.getDefault()).
                        replace(StringResources.getString(context, 2131952048),
                                AppGlobals.empty));
            }
            else
            {
                // Audio state priority is downloaded, then queued, then downloading, then idle; if
                // several flags are true, the first one wins.
                if (AppGlobals.downloadsEnabled)
                {
                    // audio
                    if (item.isDownloaded)
                    {
                        // downloaded
                        showAudioDone(holder);
                    }
                    else if (item.isQueued)
                    {
                        //queued
                        showAudioQueued(holder);
                        holder.audioConvertButton
                                .setText(String.valueOf(StringResources
                                        .getString(context, 2131951653)));
                    }
                    else if (item.isDownloading)
                    {
                        // downloading
                        if (holder.audioConvertButton.getVisibility() != View.VISIBLE)
                        {
                            // Switched only when the convert button is not yet visible, so
                            // progress rebinds just change its text.
                            showAudioQueued(holder);
                        }
                        // Progress label is a string resource, the separator, the number and a
                        // second resource, for example prefix, separator, 42, suffix.
                        holder.audioConvertButton
                                .setText(StringResources.getString(context, 2131952325)
                                        + AppGlobals.separator + item.progress
                                        + StringResources
                                                .getString(context, 2131951962));
                    }
                    else
                    {
                        showAudioIdle(holder);
                    }
                }
                // Video states follow the same priority but are skipped entirely in audio-only
                // mode.
                if (AppGlobals.downloadsEnabled && !AppGlobals.audioOnly)
                {
                    // video
                    if (item.isDownloadedVideo)
                    {
                        // downloaded
                        showVideoDone(holder);
                    }
                    else if (item.isQueuedVideo)
                    {
                        //queued
                        showVideoQueued(holder);
                        holder.videoConvertButton
                                .setText(String.valueOf(StringResources
                                        .getString(context, 2131951653)));
                    }
                    else if (item.isDownloadingVideo)
                    {
                        // downloading
                        if (holder.videoConvertButton.getVisibility() != View.VISIBLE)
                        {
                            showVideoQueued(holder);
                        }
                        holder.videoConvertButton
                                .setText(StringResources.getString(context, 2131952325)
                                        + AppGlobals.separator + item.progressVideo
                                        + StringResources
                                                .getString(context, 2131951962));
                    }
                    else
                    {
                        showVideoIdle(holder);
                    }
                }
            }
        }

        /**
         * Runs on the main thread with the result of loadLocalThumbnail. A null bitmap shows the
         * placeholder, and a known duration is stored on the Track so later binds show it without
         * reading the file.
         */
        private static void setThumbnail(Bitmap itemIcon, ViewHolderRecycler holder, String duration,
                Track item)
        {
            // A reference comparison: if the holder was rebound to another Track while the file
            // was read, the result is discarded.
            if (holder.thumbnail.getTag() != item)
            {
                return;
            }
            if (itemIcon != null)
            {
                holder.thumbnail.setImageBitmap(itemIcon);
            }
            else
            {
                holder.thumbnail.setImageResource(2131755008);
            }
            if (duration != null)
            {
                item.duration = duration;
                holder.durationText.setText(duration);
            }
        }

        /**
         * Runs off the main thread. It reads the embedded picture and duration from the local
         * file, posts both to setThumbnail through the handler and then releases the retriever.
         */
        private void loadLocalThumbnail(Track item, ViewHolderRecycler holder)
        {
            MediaMetadataRetriever metaData = new MediaMetadataRetriever();
            byte[] bytes;
            String dur = null;
            String finalDur;
            Bitmap itemIcon = null;
            try
            {
                File file = new File(item.filePath);
                // A missing or empty file is turned into an exception so it takes the same path as
                // unreadable files: null art and no duration.
                if (!file.exists() || file.length() == 0)
                {
                    throw new IOException();
                }
                metaData.setDataSource(item.filePath);
                bytes = metaData.getEmbeddedPicture();
                if (bytes != null)
                {
                    itemIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                dur = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (dur != null)
                {
                    // Duration metadata is in milliseconds: "215000" becomes 215 seconds before
                    // formatting. A non-numeric value throws and leaves dur as the raw string.
                    dur = SearchLoader
                            .formatDuration((Long.parseLong(dur)) / 1000);
                }
            }
            catch (Exception | Error ex)
            {
                ex.printStackTrace();
            }
            // Whatever was read before a failure is still posted, including Errors such as
            // OutOfMemoryError from decoding a large picture.
            finalDur = dur;
            Bitmap finalItemIcon = itemIcon;
            // View updates must happen on the main thread, so the result goes through the
            // fragment's handler rather than being set from this thread.
            handler.post(() -> setThumbnail(finalItemIcon, holder, finalDur, item));
            try
            {
                // Released after the post because the bitmap and duration are already copied into
                // locals.
                metaData.release();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * These helpers each show exactly one of a kind's three buttons (download, convert or
         * play) and hide the other two, so a recycled holder never shows two states at once.
         */
        private static void showVideoIdle(ViewHolderRecycler holder)
        {
            holder.videoDownloadButton.setVisibility(View.VISIBLE);
            holder.videoConvertButton.setVisibility(View.GONE);
            holder.videoPlayButton.setVisibility(View.GONE);
        }

        private static void showAudioIdle(ViewHolderRecycler holder)
        {
            holder.audioDownloadButton.setVisibility(View.VISIBLE);
            holder.audioConvertButton.setVisibility(View.GONE);
            holder.audioPlayButton.setVisibility(View.GONE);
        }

        private static void showAudioQueued(ViewHolderRecycler holder)
        {
            holder.audioDownloadButton.setVisibility(View.GONE);
            holder.audioConvertButton.setVisibility(View.VISIBLE);
            holder.audioPlayButton.setVisibility(View.GONE);
        }

        private static void showAudioDone(ViewHolderRecycler holder)
        {
            holder.audioDownloadButton.setVisibility(View.GONE);
            holder.audioConvertButton.setVisibility(View.GONE);
            holder.audioPlayButton.setVisibility(View.VISIBLE);
        }

        private static void showVideoQueued(ViewHolderRecycler holder)
        {
            holder.videoDownloadButton.setVisibility(View.GONE);
            holder.videoConvertButton.setVisibility(View.VISIBLE);
            holder.videoPlayButton.setVisibility(View.GONE);
        }

        private static void showVideoDone(ViewHolderRecycler holder)
        {
            holder.videoDownloadButton.setVisibility(View.GONE);
            holder.videoConvertButton.setVisibility(View.GONE);
            holder.videoPlayButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {}

        /**
         * The adapter is given as both the click and the long-click listener; the holder later
         * replaces some of these with its own handlers.
         */
        @NonNull
        @Override
        public ViewHolderRecycler onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558655, parent, false);
            return new ViewHolderRecycler(view, context, MyRecyclerViewAdapter.this,
                    MyRecyclerViewAdapter.this);
        }

        /**
         * Starts an audio download with the index of the chosen dialog entry under one key and 1
         * under the type key; the dialog argument is not read.
         */
        private void startAudioFromChoice(Track item, DialogInterface dialog,
                int type)
        {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(
                    StringResources.getString(context, 2131951915),
                    item);
            intent.putExtra(
                    StringResources.getString(context, 2131952410), type);
            intent.putExtra(
                    StringResources.getString(context, 2131951741),
                    1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }

        /**
         * Turns the chosen dialog index into the value sent with the video download Intent,
         * together with 2 under the type key.
         */
        private void startVideoFromChoice(Track item, DialogInterface dialog,
                int type)
        {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(
                    StringResources.getString(context, 2131951915),
                    item);
            // Index 0 becomes 1080, index 1 becomes 720 and any other index becomes 1, so the
            // third entry sends 1.
            if (type == 0)
            {
                type = 1080;
            }
            else if (type == 1)
            {
                type = 720;
            }
            else
            {
                type = 1;
            }
            intent.putExtra(
                    StringResources.getString(context, 2131952296),
                    type);
            intent.putExtra(
                    StringResources.getString(context, 2131951741),
                    2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }

        /**
         * Long-press on the audio or video download button opens a choice dialog. Other views,
         * such as the card, fall through and return false. Nothing is shown in system-locale or
         * audio-only mode.
         */
        @Override
        public boolean onLongClick(View v)
        {
            if ((AppConfig
                    .getInstance(v.getContext()).isSystemLocale || AppGlobals.audioOnly))
            {
                return false;
            }
            // This id is the one ViewHolderRecycler uses for audioDownloadButton.
            if (v.getId() == 2131362071)
            {
                if (v.getTag() != null && v.getTag() instanceof Integer)
                {
                    int position = (Integer) v.getTag();
                    Track item = adapter.getItem(position);
                    // A row that is already downloaded, downloading or queued consumes the press
                    // without showing anything.
                    if (item.isDownloaded || item.isDownloading || item.isQueued)
                    {
                        return true;
                    }
                    // The number of entries comes from the length of Utils.getSizeOptions, and the
                    // index i of each entry is what startAudioFromChoice receives.
                    int length = Utils.getSizeOptions(v.getContext()).length;
                    String[] choices = new String[length];
                    for (int i = 0; i < length; i++)
                    {
                        // Each label joins a resource, the separator, the index, the separator,
                        // another resource, a variant resource and a closing resource; only index
                        // 4 uses the second variant.
                        choices[i] = StringResources.getString(v.getContext(), 2131951925)
                                + AppGlobals.separator + i
                                + AppGlobals.separator
                                + StringResources.getString(v.getContext(), 2131952136)
                                + (i != 4 ? StringResources.getString(v.getContext(), 2131951691)
                                        : StringResources.getString(v.getContext(), 2131952197))
                                + StringResources.getString(v.getContext(), 2131952064);
                    }
                    // A failure to show is printed, and the press still counts as handled.
                    Dialog d = new AlertDialog.Builder(v.getContext()).setTitle(item.title)
                            .setItems(choices, (DialogInterface dialog, int type) ->
                            startAudioFromChoice(item, dialog,
                                    type))
                            .setCancelable(true).create();
                    try
                    {
                        d.show();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return true;
                }
            }
            else if (v.getId() == 2131362773)
            {
                // Video download button: three fixed choices whose index startVideoFromChoice
                // maps; unlike the audio branch, there is no check for an existing download.
                int position = (Integer) v.getTag();
                Track item = adapter.getItem(position);

                String[] choices = {StringResources.getString(v.getContext(), 2131952521),
                        StringResources.getString(v.getContext(), 2131951797),
                        StringResources.getString(v
                                .getContext(), 2131952538)};
                Dialog d = new AlertDialog.Builder(v
                        .getContext()).setTitle(item.title)
                        .setItems(choices, (dialog, type) -> startVideoFromChoice(item, dialog, type))
                        .setCancelable(true).create();
                try
                {
                    d.show();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return true;
            }
            return false;
        }

        /**
         * Appends a page at the end and rebinds everything; both branches append, since adding at
         * 0 of an empty list is the same as adding at its end.
         */
        void addItems(ArrayList<Track> newItems)
        {
            if (items == null)
            {
                return;
            }
            if (items.size() == 0)
            {
                items.addAll(0, newItems);
            }
            else
            {
                items.addAll(items.size(), newItems);
            }
            notifyDataSetChanged();
        }

        /**
         * Copies converter state from the given Track to the first row with the same idx and
         * rebinds only that row.
         */
        void updateConverting(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.convertingWith = item.convertingWith;
                    m.convertingSucceeded = item.convertingSucceeded;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        void clearItems()
        {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Matches by id and returns the row to idle audio state, clearing progress, flags and file
         * path.
         */
        void clearAudioState(String id)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && m.id.equals(id))
                {
                    m.progress = 0;
                    // isBroken is one flag shared by audio and video, so clearing either kind also
                    // clears it for the other.
                    m.isBroken = false;
                    m.isDownloading = false;
                    m.isDownloaded = false;
                    m.isQueued = false;
                    m.filePath = null;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        void clearVideoState(String id)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && m.id.equals(id))
                {
                    m.progressVideo = 0;
                    m.isBroken = false;
                    m.isDownloadingVideo = false;
                    m.isDownloadedVideo = false;
                    m.isQueuedVideo = false;
                    m.filePathVideo = null;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Marks the audio as broken and resets progress to 0, keeping the path and converter from
         * the given Track.
         */
        void markAudioBroken(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.progress = 0;
                    m.isBroken = true;
                    m.isDownloading = false;
                    m.isDownloaded = false;
                    m.isQueued = false;
                    m.filePath = item.filePath;
                    m.convertingWith = item.convertingWith;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Like markAudioBroken but leaves progress as it was.
         */
        void markAudioFailed(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m.idx == item.idx)
                {
                    m.isBroken = true;
                    m.isDownloading = false;
                    m.isDownloaded = false;
                    m.isQueued = false;
                    m.filePath = item.filePath;
                    m.convertingWith = item.convertingWith;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Sets progress to 100 and the downloaded flag, which binds the row to its play button.
         */
        void markAudioDone(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.progress = 100;
                    m.isDownloading = false;
                    m.isDownloaded = true;
                    m.isQueued = false;
                    m.filePath = item.filePath;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Changes only the audio file path of the matching row.
         */
        void updateAudioFilePath(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m.idx == item.idx)
                {
                    m.filePath = item.filePath;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Stores the raw progress value; the bound label shows it unchanged.
         */
        void updateAudioProgress(int idx, int p)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == idx))
                {
                    m.progress = p;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Queued clears downloaded and downloading so the binder's priority shows the queued
         * state.
         */
        void markAudioQueued(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.isQueued = true;
                    m.isDownloaded = false;
                    m.isDownloading = false;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Besides the state flags, copies the link, converter and file size fields from the given
         * Track.
         */
        void markAudioDownloading(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.isDownloading = true;
                    m.isQueued = false;
                    m.isDownloaded = false;
                    m.filePath = item.filePath;
                    m.directLinkToMp3 = item.directLinkToMp3;
                    m.convertedAt = item.convertedAt;
                    m.convertingWith = item.convertingWith;
                    m.succeedWithConverter = item.succeedWithConverter;
                    m.failedWithConverter = item.failedWithConverter;
                    m.convertingSucceeded = item.convertingSucceeded;
                    m.convertedWith = item.convertedWith;
                    m.forcedConverter = item.forcedConverter;
                    m.filesize = item.filesize;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Video failure resets progressVideo to 0, the reverse of the audio pair, where only the
         * broken case resets progress.
         */
        void markVideoFailed(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {

                    m.progressVideo = 0;
                    m.isBroken = true;
                    m.isDownloadingVideo = false;
                    m.isDownloadedVideo = false;
                    m.isQueuedVideo = false;
                    m.filePathVideo = item.filePathVideo;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Keeps progressVideo and sets the shared isBroken flag.
         */
        void markVideoBroken(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m.idx == item.idx)
                {
                    m.isBroken = true;
                    m.isDownloadingVideo = false;
                    m.isDownloadedVideo = false;
                    m.isQueuedVideo = false;
                    m.filePathVideo = item.filePathVideo;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Sets progressVideo to 100 and the downloaded flag, which binds the row to its video play
         * button.
         */
        void markVideoDone(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {

                    m.progressVideo = 100;
                    m.isDownloadingVideo = false;
                    m.isDownloadedVideo = true;
                    m.isQueuedVideo = false;
                    m.filePathVideo = item.filePathVideo;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Changes only the video file path of the matching row.
         */
        void updateVideoFilePath(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m.idx == item.idx)
                {
                    m.filePathVideo = item.filePathVideo;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Stores the raw video progress value for the downloading label.
         */
        void updateVideoProgress(int idx, int p)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == idx))
                {

                    m.progressVideo = p;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Queued clears the downloaded and downloading video flags.
         */
        void markVideoQueued(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.isQueuedVideo = true;
                    m.isDownloadedVideo = false;
                    m.isDownloadingVideo = false;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Copies only the video file path along with the flags; no converter fields are taken.
         */
        void markVideoDownloading(Track item)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Track m = items.get(i);
                if (m != null && (m.idx == item.idx))
                {
                    m.isDownloadingVideo = true;
                    m.isQueuedVideo = false;
                    m.isDownloadedVideo = false;
                    m.filePathVideo = item.filePathVideo;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }

    /**
     * Finds a card's views, styles its buttons and wires each button to a handler that acts on
     * getLayoutPosition(), mostly through the fragment's download, preview and player methods.
     */
    class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Context given at creation; inside this class, bare context means this field, while
         * SearchResultsFragment.this.context is the fragment's current one.
         */
        final Context context;
        final ImageView thumbnail;
        final TextView viewCountText;
        final TextView durationText;
        final TextView titleText;
        final TextView publishedText;
        final ProgressBar ratingBar;
        final AppCompatButton previewButton;
        final ProgressBar previewProgress;
        final AppCompatButton audioDownloadButton;
        final AppCompatButton videoDownloadButton;
        final AppCompatButton audioPlayButton;
        final AppCompatButton videoPlayButton;
        final AppCompatButton audioConvertButton;
        final AppCompatButton videoConvertButton;
        final CardView card;
        final LinearLayout infoLayout;

        ViewHolderRecycler(View view, Context ctx, View.OnClickListener listener, View.OnLongClickListener longListener)
        {
            super(view);
            context = ctx;
            card = (CardView) view;
            // The adapter's own click handler does nothing, so card taps matter only where this is
            // replaced below.
            card.setOnClickListener(listener);
            card.setOnLongClickListener(longListener);

            thumbnail = view.findViewById(2131362342);
            audioDownloadButton = view.findViewById(2131362071);
            audioDownloadButton.setClickable(true);
            audioDownloadButton.setLongClickable(true);
            // This listener lets onLongClick offer the audio choice dialog; the video button gets
            // the same listener below.
            audioDownloadButton.setOnLongClickListener(longListener);

            audioConvertButton = view.findViewById(2131362763);

            audioPlayButton = view.findViewById(2131362774);
            videoDownloadButton = view.findViewById(2131362773);
            videoDownloadButton.setOnLongClickListener(longListener);

            videoConvertButton = view.findViewById(2131362609);

            videoPlayButton = view.findViewById(2131362807);
            previewButton = view.findViewById(2131362678);
            previewProgress = view.findViewById(2131362778);

            previewButton.setClickable(true);
            previewButton.setLongClickable(true);
            previewButton.setOnLongClickListener(longListener);
            audioDownloadButton.setAllCaps(false);
            audioConvertButton.setAllCaps(false);
            audioPlayButton.setAllCaps(false);
            videoDownloadButton.setAllCaps(false);
            videoConvertButton.setAllCaps(false);
            videoPlayButton.setAllCaps(false);
            previewButton.setAllCaps(false);

            audioDownloadButton.setTypeface(AppGlobals.typeface);
            audioConvertButton.setTypeface(AppGlobals.typeface);
            audioPlayButton.setTypeface(AppGlobals.typeface);
            videoDownloadButton.setTypeface(AppGlobals.typeface);
            videoConvertButton.setTypeface(AppGlobals.typeface);
            videoPlayButton.setTypeface(AppGlobals.typeface);
            previewButton.setTypeface(AppGlobals.typeface);
            viewCountText = view.findViewById(2131361883);
            viewCountText.setTypeface(AppGlobals.typeface);
            // Play labels are built from a format resource filled with the kind's resource and a
            // second resource.
            audioPlayButton.setText(String.format(StringResources.getString(context, 2131951926),
                    StringResources.getString(context, 2131952436), StringResources.getString(context, 2131952058)));
            videoPlayButton.setText(String.format(StringResources.getString(context, 2131951926),
                    StringResources.getString(context, 2131952478), StringResources.getString(context, 2131952058)));
            audioConvertButton.setText(String.valueOf(StringResources.getString(context, 2131951653)));
            videoConvertButton.setText(String.valueOf(StringResources.getString(context, 2131951653)));
            audioDownloadButton.setText(String.valueOf(StringResources.getString(context, 2131952436)));
            videoDownloadButton.setText(String.valueOf(StringResources.getString(context, 2131952478)));
            // System-locale mode hides download and preview buttons; audio-only mode hides just
            // the video download button.
            if (AppConfig.getInstance(ctx).isSystemLocale)
            {
                audioDownloadButton.setVisibility(View.GONE);
                videoDownloadButton.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                // Replaces the adapter's click listener set on the card above, since view is the
                // card.
                view.setOnClickListener(this::onPreviewTitleClick);
            }
            else if (AppGlobals.audioOnly)
            {
                videoDownloadButton.setVisibility(View.GONE);
            }
            audioPlayButton.setOnClickListener(this::onPlayAudioClick);
            audioConvertButton.setOnClickListener(this::onDownloadAudioClick);
            audioDownloadButton.setOnClickListener(this::onAudioDownloadClick);
            videoPlayButton.setOnClickListener(this::onPlayVideoClick);
            videoConvertButton.setOnClickListener(this::onConvertVideoClick);
            videoDownloadButton.setOnClickListener(this::onVideoDownloadClick);
            previewButton.setOnClickListener(this::onPreviewClick);
            // A view holds a single long-click listener, so this replaces the adapter listener set
            // on previewButton earlier.
            previewButton.setOnLongClickListener(this::onPreviewLongClick);
            thumbnail.setOnClickListener(this::onThumbnailClick);

            durationText = view.findViewById(2131362863);
            titleText = view.findViewById(2131361946);
            ratingBar = view.findViewById(2131362100);
            ratingBar.setProgressDrawable(Utils.getProgressDrawable(ctx, AppGlobals.themeIndex));
            publishedText = view.findViewById(2131362667);
            infoLayout = view.findViewById(2131362628);
        }

        private void onPreviewTitleClick(View view)
        {
            shareTrackTitle(getLayoutPosition());
        }

        /**
         * Plays a finished audio download. A new Track with only id, title and file path becomes
         * the whole PlayerService queue, and streaming is turned off.
         */
        private void onPlayAudioClick(View view)
        {
            // completed download
            Track item = adapter.getItem(getLayoutPosition());
            Track instance = new Track(item.id);
            instance.title = item.title;
            instance.filePath = item.filePath;
            PlayerService.streaming = false;
            // PlayerService's queue is static shared state, so this replaces whatever was queued
            // before.
            PlayerService.queue = new ArrayList<>();
            PlayerService.queue.add(instance);
            PlayerService.setCurrentTitle(SearchResultsFragment.this.context, instance.title);
            PlayerService.queueIndex = 0;
            Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
            intent.putExtra(StringResources.getString(SearchResultsFragment.this.context, 2131951741),
                    PlayerService.TYPE_AUDIO);
            // Index 0 is also sent as an extra, matching the single-item queue.
            intent.putExtra(StringResources.getString(SearchResultsFragment.this.context, 2131951984), 0);
            SearchResultsFragment.this.context.startService(intent);
        }

        /**
         * Tapping the audio convert button sends the row with the value 9.
         */
        private void onDownloadAudioClick(View view)
        {
            startConvertService(getLayoutPosition(), SearchResultsFragment.this.context);
        }

        private void onAudioDownloadClick(View view)
        {
            maybeShowAd();
            startAudioDownloadFlow(getLayoutPosition(), SearchResultsFragment.this.context);
        }

        /**
         * Video counterpart of onPlayAudioClick; it copies filePathVideo and sends no index extra.
         */
        private void onPlayVideoClick(View view)
        {
            // completed download
            Track item = adapter.getItem(getLayoutPosition());
            Track instance = new Track(item.id);
            instance.title = item.title;
            instance.filePathVideo = item.filePathVideo;
            PlayerService.streaming = false;
            PlayerService.queue = new ArrayList<>();
            PlayerService.queue.add(instance);
            PlayerService.setCurrentTitle(SearchResultsFragment.this.context, instance.title);
            PlayerService.queueIndex = 0;
            Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
            intent.putExtra(StringResources.getString(SearchResultsFragment.this.context, 2131951741),
                    PlayerService.TYPE_VIDEO);
            SearchResultsFragment.this.context.startService(intent);
        }

        /**
         * Tapping the video convert button sends the row with the value 10.
         */
        private void onConvertVideoClick(View view)
        {
            startUploadService(getLayoutPosition(), SearchResultsFragment.this.context);
        }

        private void onVideoDownloadClick(View view)
        {
            maybeShowAd();
            startVideoDownloadFlow(getLayoutPosition(), SearchResultsFragment.this.context);
        }

        /**
         * Short tap previews with listen=true; failures are printed rather than crashing the
         * click.
         */
        private void onPreviewClick(View view)
        {
            try
            {
                togglePreview(getLayoutPosition(), true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Long press previews with listen=false. It first writes 11 to the preview counter
         * preference, so togglePreview's check for 4 is not met by later increments.
         */
        private boolean onPreviewLongClick(View view)
        {
            try
            {
                if (AppConfig.getInstance(view.getContext()).isSystemLocale)
                {
                    return false;
                }
                if (AppGlobals.audioOnly)
                {
                    return false;
                }
                // Example: with the counter at 11, the next short preview reads 11 and writes 12,
                // never 4.
                PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit()
                        .putInt(StringResources
                                .getString(SearchResultsFragment.this.context, 2131952152), 11).apply();
                togglePreview(getLayoutPosition(), false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return true;
        }

        private void onThumbnailClick(View view)
        {
            shareTrackTitle(getLayoutPosition());
        }

        /**
         * Opens the activity's playlist dialog for the row's title. Nothing happens without a
         * context, in system-locale or audio-only mode, or when the position has no item.
         */
        private void shareTrackTitle(int adapterPosition)
        {
            if (SearchResultsFragment.this.context == null)
            {
                return;
            }
            if (AppConfig.getInstance(SearchResultsFragment.this.context).isSystemLocale ||
                    (AppGlobals.audioOnly))
            {
                return;
            }
            // The title is split with String.split, which reads the separator as a regular
            // expression; a title with one or two parts gets the separator and the channel title
            // appended before the dialog opens.
            if (adapter.getItem(adapterPosition) == null)
            {
                return;
            }
            // short titles get the channel title appended
            if (adapter.getItem(adapterPosition).title.split(AppGlobals.separator).length <= 2)
            {
                ((MainActivity) context).showPlaylistDialog(adapter.getItem(adapterPosition).title
                        + AppGlobals.separator + adapter.getItem(adapterPosition).channelTitle);
            }
            else
            {
                ((MainActivity) context).showPlaylistDialog(adapter.getItem(adapterPosition).title);
            }
        }

        @Override
        public void onClick(View v)
        {

        }

        @Override
        public boolean onLongClick(View v)
        {
            return false;
        }

        /**
         * Starts or stops a preview. Tapping the row already previewing stops playback and clears
         * the marker. Tapping another row stops the current one, counts short previews and starts
         * PlayerService with the new row's item.
         */
        void togglePreview(int position, boolean listen)
        {
            // This branch only clears previewingPosition; the item's preview flags are cleared by
            // stopPreview or resetPreviewState.
            if (previewingPosition == position)
            {
                // stop!
                if (PlayerService.player != null)
                {
                    PlayerService.stop();
                }
                if (SearchResultsFragment.this.context instanceof MainActivity)
                {
                    ((MainActivity) SearchResultsFragment.this.context).stopPlayback();
                }
                previewingPosition = -1;
                return;
            }
            // A preview on another row is stopped before the new one starts; its flags remain
            // until reset elsewhere.
            if (previewingPosition > -1)
            {
                if (SearchResultsFragment.this.context instanceof MainActivity)
                {
                    ((MainActivity) SearchResultsFragment.this.context).stopPlayback();
                }
            }
            if (!AppConfig.getInstance(SearchResultsFragment.this.context).isSystemLocale)
            {
                if (!AppGlobals.audioOnly)
                {
                    // Counts short previews in a preference outside system-locale and audio-only
                    // modes; long previews do not increment it.
                    int c = PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context)
                            .getInt(StringResources
                                    .getString(SearchResultsFragment.this.context, 2131952152), 0);
                    if (listen)
                    {
                        PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit()
                                .putInt(StringResources
                                        .getString(SearchResultsFragment.this.context, 2131952152), c + 1).apply();
                        // c is the value before the increment, so the snackbar appears on the
                        // fifth short preview (stored 4 becomes 5) for 10000 ms.
                        if (c == 4)
                        {
                            Utils.showSnackbar(getView(),
                                    String.format(StringResources.getString(SearchResultsFragment.this.context, 2131952006),
                                            StringResources.getString(SearchResultsFragment.this.context, 2131952331)), 10000,
                                    StringResources.getString(SearchResultsFragment.this.context, 2131951919), null);
                        }
                    }
                }
            }
            // Set before the Intent is sent, so a second tap on the same row stops this preview
            // even if starting the service failed.
            previewingPosition = position;
            Track item = adapter.getItem(position);
            if (listen)
            {
                // play audio
                try
                {
                    // The row shows the previewing state immediately rather than a preparing
                    // state.
                    item.isPreviewingMp3 = true;
                    item.isPreparingMp3 = false;
                    Utils.notifyItemChanged(adapter, position);
                    PlayerService.streaming = true;
                    PlayerService.queue = new ArrayList<>();
                    Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    // Local rows queue the whole list and pass this holder's position as the start
                    // index; queueIndex is not set on this path.
                    if (item.isLocal)
                    {
                        // local items: queue the whole list
                        PlayerService.streaming = false;
                        intent.putExtra(StringResources
                                .getString(SearchResultsFragment.this.context, 2131951984), getLayoutPosition());
                        for (int i = 0; i < adapter.getItemCount(); i++)
                        {
                            PlayerService.queue.add(adapter.getItem(i));
                        }

                    }
                    else
                    {
                        // Remote rows stream a single-item queue starting at index 0.
                        PlayerService.queue.add(item);
                        PlayerService.queueIndex = 0;
                        PlayerService.setCurrentTitle(SearchResultsFragment.this.context, item.title);
                    }
                    intent.putExtra(StringResources.getString(SearchResultsFragment.this.context, 2131951741),
                            PlayerService.TYPE_AUDIO);
                    SearchResultsFragment.this.context.startService(intent);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    item.isPreparingMp3 = false;
                    item.isPreviewingMp3 = false;
                    Utils.notifyItemChanged(adapter, position);
                }
            }
            else
            {
                // The listen=false path streams the single item but starts PlayerService with
                // TYPE_VIDEO.
                try
                {
                    // preview audio
                    item.isPreviewingMp3 = true;
                    item.isPreparingMp3 = false;
                    Utils.notifyItemChanged(adapter, position);
                    PlayerService.streaming = true;
                    PlayerService.queue = new ArrayList<>();
                    PlayerService.queue.add(item);
                    PlayerService.queueIndex = 0;
                    PlayerService.setCurrentTitle(SearchResultsFragment.this.context, item.title);
                    Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    intent.putExtra(StringResources.getString(SearchResultsFragment.this.context, 2131951741),
                            PlayerService.TYPE_VIDEO);
                    SearchResultsFragment.this.context.startService(intent);
                }
                catch (Exception ex)
                {
                    // On failure the flags are cleared and the row rebound, but previewingPosition
                    // still points at this row.
                    ex.printStackTrace();
                    item.isPreparingMp3 = false;
                    item.isPreviewingMp3 = false;
                    Utils.notifyItemChanged(adapter, position);
                }
            }
        }
    }
}
