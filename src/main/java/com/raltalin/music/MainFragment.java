/*
 * Shows search results as cards in a RecyclerView and lets each card start a download or a
 * playback preview. SearchLoader reports back through onFinish, onResult and onError: onFinish
 * shows the progress bar and, for a new query, empties the list; onResult appends the page and
 * caches the first successful page of a pending query in the default SharedPreferences, where the
 * next cold start can reuse it for five days. Preview state lives in previewingPosition and
 * previewingTrackId and is matched against the static fields of PlaybackService, so rows can be
 * re-marked after list changes, view recreation or a return to the screen. Download buttons send
 * intents to DownloadService, and that side reports progress back through the forwarding methods,
 * which find entries by their idx field.
 */
package com.raltalin.music;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/*
Fragment of the main screen listing search results.
A SearchView changes the search term, results are loaded into the RecyclerView.
The audio/video buttons start downloads through DownloadService,
the preview button starts PlaybackService.
Text shared from other apps is used as the search term.
 */

public class MainFragment extends Fragment implements SearchListener {

	/**
	 * Set to the host activity in onAttach and overwritten by every startSearch call; most methods
	 * cast it to MainActivity, so it is expected to be that activity.
	 */
	public Context context;
	// Adapter holding the search results.
	private MyRecyclerViewAdapter adapter;
	/**
	 * Recreated on each onCreateView; the scroll listener reads it to find out how far the list
	 * has been scrolled.
	 */
	private LinearLayoutManager layoutManager;
	// Scroll state: visible items, total items and the first visible position.
	private int visibleItemCount, totalItemCount, firstVisibleItem;
	/**
	 * Created lazily by whichever of onCreate, onCreateView or startSearch runs first; each
	 * instance reports back to this fragment.
	 */
	private SearchLoader searchLoader; // Loads the search results.
	private SearchManager searchManager;
	private SearchView searchView;
	/**
	 * Request code sent with the storage permission request, so its result can be told apart from
	 * the notification one.
	 */
	private final int storageRequestCode = 3;
	/**
	 * Request code sent with the POST_NOTIFICATIONS request.
	 */
	private final int notificationRequestCode = 4;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the fragment. It
	 * drives the countdown ticks and brings local metadata back to the views; onDestroy drops
	 * everything still queued on it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Grey until onAttach replaces it with two resolved theme colours. Index 0 tints NORMAL and
	 * DOWNLOADED buttons, index 1 tints QUEUED ones; no other index is read.
	 */
	private int[] buttonTints = new int[]{0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC};
	/**
	 * Background of a card that is neither preparing nor previewing; onAttach sets it from the
	 * theme.
	 */
	private int normalCardColor = 0xFFFFFFFF;
	/**
	 * Background of a card that is preparing or previewing; onAttach sets it from the theme.
	 */
	private int activeCardColor = 0xFFFFFFFF;
	/**
	 * Adapter position of the entry being prepared or previewed, or -1 when there is none. It is
	 * only trusted together with previewingTrackId, because inserts and clears can shift
	 * positions.
	 */
	private int previewingPosition = -1;
	// ID du track en preview courant, utilise pour resynchroniser l'UI quand la
	// position change (insertions dans la liste, recreation de vue).
	private String previewingTrackId = null;
	// Countdown of the confirm dialogue.
	private int countdownSeconds = 15;
	// Counters deciding when an interstitial is shown.
	private int loadedPages = 0;
	/**
	 * Raised by every queued audio or video mark; maybeShowAd sets it back to 0 once it reaches 5.
	 */
	private int interactionCount = 0;
	/**
	 * Set by the scroll listener before it asks for the next page and cleared by onResult or
	 * onError, so only one page request is ever in flight.
	 */
	private boolean isLoadingMore = false;
	// This string holds the search term.
	private String query = AppConfig.emptyText;
	/**
	 * True from startSearch until onResult caches the first non-empty page for that same query;
	 * later pages of the same search are never cached.
	 */
	private boolean queryPending = false;
	/**
	 * The query whose first results may be cached; onResult compares the loader's query with it,
	 * so results of an older search cannot overwrite the cache.
	 */
	private String pendingQuery = AppConfig.emptyText;

    /**
     * A null query keeps the previous search term and leaves the cache flags unchanged; the loader
     * still gets null with true as the second argument. The scroll listener calls the loader with
     * null and false instead, to fetch the next page.
     */
    void startSearch(String query, Context context) {
        this.context = context;
        // Only a real query arms caching; the next onResult whose query equals pendingQuery will
        // write the cache.
        if (query != null) {
            this.query = query;
            // Results are cached once the search has succeeded.
            queryPending = true;
            pendingQuery = query;
        }
        // Covers calls that come before any lifecycle method has built the loader.
        if (searchLoader == null) searchLoader = new SearchLoader(this, context);
        searchLoader.load(query, true);
    }

    // Uses text shared from other apps (ACTION_SEND) as the search term.
    void handleSharedText(Context context) {
        // getActivity is null before attach and after detach, in which case shared text is
        // ignored.
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            // Only an ACTION_SEND launch intent counts; any other intent leaves the list alone.
            if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    // One resource string is swapped for another across the whole shared text, and
                    // the text is then cut at the first ampersand.
                    sharedText = sharedText.replace(ResourceStrings.getResourceString(context, R.string.AbbreviatedFirmChristophExploredDrummer),
                            ResourceStrings.getResourceString(context, R.string.PrintworldArnoldWhereasVirtualSupported));
                    // Example: "abc&t=5" becomes "abc"; text without '&' is kept whole.
                    if (sharedText.contains(String.valueOf('&'))) {
                        sharedText = sharedText.substring(0, sharedText.indexOf('&'));
                    }
                }
                // sharedText may be null when the intent has no EXTRA_TEXT; startSearch then keeps
                // the previous query.
                startSearch(sharedText, context);
            }
        }
    }

    /**
     * Builds a new view each time, but the adapter survives view recreation, so the loaded items
     * and their states stay across configuration changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // This gets the default/empty View of the Fragment.
        View view = inflater.inflate(R.layout.relationshipsfunctionedrock, container, false);
        // This gets the RecyclerView to use.
        RecyclerView recyclerView = view.findViewById(R.id.instanceslyreculturalaestheticextent);
        // Setting to false enables the RecyclerView to change dynamically when new Items are added.
        recyclerView.setHasFixedSize(false);
        //This disables blinking animation of the ViewHolders after notifyDataSetChanged();
        recyclerView.setItemAnimator(null);
        // Reused when it already exists, so a recreated view shows the old results without
        // reloading them.
        if (adapter == null) adapter = new MyRecyclerViewAdapter();
        // Uses the context field, which onAttach has already set because attach always comes
        // before view creation.
        layoutManager = new LinearLayoutManager(context);
        // Here the Manager is set to the RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Used to load more Entries when the RecyclerView has been scrolled down.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Detects and checks whether the User has scrolled down,
            // it then loads more results using the current query.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The amount of visible Items currently on screen.
                visibleItemCount = layoutManager.getChildCount();
                // The total amount of items shown.
                totalItemCount = layoutManager.getItemCount();
                // The current position of the first shown item.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // If the RecyclerView has been scrolled to the bottom
                if (!isLoadingMore && (visibleItemCount + firstVisibleItem >= totalItemCount)) {
                    // More is loaded only once the list holds more than 10 entries. Example: 6
                    // visible, first visible at 14, 20 total gives 6 + 14 >= 20, so the bottom is
                    // reached, and 20 > 10 starts the next page; a list of 8 never pages.
                    if (totalItemCount > 1 * 10) {
                        // The flag is set before the request is made and is cleared in onResult
                        // or onError. Until one arrives, scrolling at the bottom does not start
                        // another load.
                        isLoadingMore = true;
                        // No next-page request is made when AppMode reports initialized.
                        if (!AppMode.getInstance(getContext()).initialized) {
                            searchLoader.load(null, false);
                        }
                    }
                }
            }
        });
        // Creates the loader if it does not exist yet.
        if (searchLoader == null) searchLoader = new SearchLoader(this, context);
        // Handle intents from other apps (ACTION_SEND).
        handleSharedText(context);
        return view;
    }

    /**
     * Saves the preview position and id so onCreate can restore them after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (previewingTrackId != null) {
            outState.putString("currentPreviewingTrackId", previewingTrackId);
        }
        // -1 is saved as well, so a restored fragment knows that no preview was running.
        outState.putInt("currentPreviewingTrackPosition", previewingPosition);
    }

    /**
     * Playback may have changed while the screen was hidden, so the playing track is looked up
     * again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        restorePreviewState();
    }

    /**
     * Drops pending countdown ticks and metadata callbacks, which would otherwise touch dialogs
     * and views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        cleanup();
    }

    /**
     * Re-marks the row of the track PlaybackService is playing, but only when the service is
     * active or about to play, the fragment knows of no preview yet, and currentIndex lies inside
     * the playlist. It matches by id and stops at the first match; any failure, such as a playlist
     * entry that is not a TrackInfo, is caught and logged.
     */
    private void restorePreviewState() {
        try {
            if (PlaybackService.player == null || adapter == null) return;
            if (PlaybackService.playlist == null || PlaybackService.playlist.isEmpty()) return;
            boolean stillPlaying = PlaybackService.player.isPlaying()
                    || PlaybackService.player.getPlayWhenReady();
            // A paused player with playWhenReady false does not count, so no row is highlighted in
            // that case.
            if (!stillPlaying) return;
            // When a preview is already tracked, the current UI state wins and is not overwritten.
            if (previewingPosition != -1) return;
            int idx = PlaybackService.currentIndex;
            // Guards against a currentIndex left stale by another playlist, for example 3 with a
            // one-entry playlist.
            if (idx < 0 || idx >= PlaybackService.playlist.size()) return;
            TrackInfo item = (TrackInfo) PlaybackService.playlist.get(idx);
            if (item == null) return;
            // On cherche par ID (fiable)
            for (int i = 0; i < adapter.getItemCount(); i++) {
                TrackInfo entry = adapter.getItem(i);
                if (entry != null && entry.id.equals(item.id)) {
                    entry.isPreviewingMp3 = true;
                    previewingPosition = i;
                    previewingTrackId = entry.id;
                    Utils.postNotifyItemChanged(adapter, i);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Called once the player has prepared. A row still shown as preparing is switched to
	 * previewing when either flag is true, and the row is redrawn in every case, so its play or
	 * pause label follows the player state read at bind time.
	 */
	void onPreviewPrepared(boolean playbackStarted, boolean playbackReady) {
		try {
			if (adapter != null && previewingPosition >= 0 && previewingPosition < adapter.getItemCount()) {
				TrackInfo item = adapter.getItem(previewingPosition);
				if (item != null) {
					// When both flags are false the row stays in the preparing state.
					if (item.isPreparingMp3 && (playbackStarted || playbackReady)) {
						item.isPreparingMp3 = false;
						item.isPreviewingMp3 = true;
					}
					Utils.postNotifyItemChanged(adapter, previewingPosition);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the entry up by id rather than by position, so it still works after the list has
	 * shifted. When the track is not in the list, the tracked preview position and id are left as
	 * they are.
	 */
	void clearPreviewFor(TrackInfo item) {
		if (adapter == null) return;
		// Recherche par ID
		TrackInfo entry = adapter.findById(item.id);
		if (entry != null) {
			entry.isPreparingMp3 = false;
			entry.isPreviewingMp3 = false;
			previewingPosition = -1;
			previewingTrackId = null;
			// Redraws the row by the entry's index field, not by a position in the list.
			Utils.postNotifyItemChanged(adapter, entry.index);
		}
	}

	/**
	 * Clears the flags of the tracked row and forgets the preview. The position and id are cleared
	 * even when the position is out of range.
	 */
	private void resetPreview() {
		try {
			if (adapter != null && previewingPosition >= 0 && previewingPosition < adapter.getItemCount()) {
				TrackInfo item = adapter.getItem(previewingPosition);
				if (item != null) {
					item.isPreviewingMp3 = false;
					item.isPreparingMp3 = false;
					Utils.postNotifyItemChanged(adapter, previewingPosition);
				}
			}
			// Runs after the range check, so a stale position never stays behind.
			previewingPosition = -1;
			previewingTrackId = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when playback is wanted and the player is buffering; used to label a previewing
	 * row.
	 */
	private boolean isBuffering() {
		try {
			Player player = PlaybackService.player;
			if (player != null) {
				// Reads the static player again instead of the local copy; both point to the same
				// object unless the service replaces it in between.
				return player.getPlayWhenReady() && PlaybackService.player.getPlaybackState() == Player.STATE_BUFFERING;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when playback is wanted but nothing is playing. Since media3's isPlaying also needs the
	 * ready state, this holds while buffering as well as when paused by the system.
	 */
	private boolean isPausedReady() {
		try {
			Player player = PlaybackService.player;
			if (player != null) {
				// A failure here also resets the preview, so a broken player cannot leave a row
				// stuck as previewing.
				return player.getPlayWhenReady() && !PlaybackService.player.isPlaying();
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetPreview();
		}
		return false;
	}

	/**
	 * Reports the media3 isPlaying flag; it is false when no player exists.
	 */
	private boolean isPlaying() {
		try {
			Player player = PlaybackService.player;
			if (player != null) {
				return player.isPlaying();
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetPreview();
		}
		return false;
	}

	private void cleanup() {
	}

	/**
	 * Does nothing unless a preview is tracked. It cancels the service's current request, resets
	 * the row's preview, progress and buffer values, and forgets the position and id.
	 */
	void stopPreview() {
		if (previewingPosition >= 0) {
			// Only marks the request as cancelled; the player object itself stays in
			// PlaybackService.
			if (PlaybackService.player != null) PlaybackService.markCurrentRequestCancelled();
			cleanup();
			if (adapter != null) {
				TrackInfo item = adapter.getItem(previewingPosition);
				if (item != null) {
					item.isPreparingMp3 = false;
					item.isPreviewingMp3 = false;
					// previewTime and bufferedPercentage go back to 0 so the row no longer shows
					// old playback progress.
					item.previewTime = 0;
					item.bufferedPercentage = 0;
					Utils.postNotifyItemChanged(adapter, previewingPosition);
				}
			}
			previewingPosition = -1;
			previewingTrackId = null;
		}
	}

	/**
	 * The parameter is ignored and getActivity is stored, so the context field is the host
	 * activity that the later MainActivity casts rely on.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = getActivity(); //Sets the Context of the current Fragment
		// Each call passes theme attributes and a parallel array of fallback colour resources; the
		// result is read by the same index.
		buttonTints = Utils.resolveThemeColors(this.context,
			new int[]{R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight},
			new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight}
		);
		int[] cardColors = Utils.resolveThemeColors(this.context,
			new int[]{R.attr.customAttrColorBackgrounds},
			new int[]{android.R.color.white});
		// Only the first resolved colour is used for plain cards.
		normalCardColor = cardColors[0];
		// Couleur de carte "actif" selon le thème
		int[] activeAndNormal = Utils.resolveThemeColors(this.context,
			new int[]{R.attr.customAttrColorPrimaryLight},
			new int[]{android.R.color.white}
		);
		// The highlight colour comes from the same attribute as buttonTints[1].
		activeCardColor = activeAndNormal[0];
	}

	/**
	 * Runs after onAttach, so context is set by the time the search service is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Errors from the base onCreate are logged and swallowed, so the set-up below still runs.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Restaurer l'état de preview après changement de config (ex: clavier)
		if (savedInstanceState != null) {
			// The saved id lets addItems and restorePreviewState find the track again even if it
			// now sits at another position.
			previewingTrackId = savedInstanceState.getString("currentPreviewingTrackId");
			// Defaults to -1 when the key is missing.
			previewingPosition = savedInstanceState.getInt("currentPreviewingTrackPosition", -1);
		}

		// Without this, onCreateOptionsMenu and its search set-up would never be called.
		setHasOptionsMenu(true);
		// Uses the activity stored by onAttach.
		searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		if (searchLoader == null) searchLoader = new SearchLoader(this, context);
	}

    // The following lines concern the Top SearchView and SearchBar.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // In initialized mode, when not busy, a search with empty text runs and the rest of the
        // menu set-up is skipped.
        if (AppMode.getInstance(getContext()).initialized && !AppConfig.isBusy) {
            startSearch(AppConfig.emptyText, getContext());
            return;
        }
		// Inflates only when the search item is missing, so rebuilding the menu does not add it
		// twice.
		if (menu.findItem(R.id.computationallystoicheiastolbaerabehavior) == null) menuInflater.inflate(R.menu.ethnomusicologistpuppetrycurrentmarie, menu);
		if (context instanceof MainActivity) {
			try {
				if (StringUtils.d(query)) {
					((MainActivity) context).setTitle(ResourceStrings.getResourceString(context, R.string.app_name));
				} else {
					((MainActivity) context).setTitle(query);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Fetched again when onCreate did not keep it.
		if (searchManager == null) searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.computationallystoicheiastolbaerabehavior);
		try {
			searchView = (SearchView) searchMenuItem.getActionView();
			if (searchView != null) {
				// Starts collapsed to an icon until the user taps it.
				searchView.setIconifiedByDefault(true);
				searchView.setFocusable(true);
				// Links the view to the activity's searchable configuration, so submitted text
				// goes through the activity's search intent handling.
				searchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) context).getComponentName()));
				searchView.setQueryRefinementEnabled(true);
				searchView.setQueryHint(ResourceStrings.getResourceString(context, R.string.UnabridgedSetupMatthew));
				// Default queries leave the box empty so the hint shows; any other query is put
				// back as text.
				if (isDefaultQuery(query)) {
					searchView.setQuery(AppConfig.emptyText, false);
				} else {
					searchView.setQuery(query, false);
				}
			}
		} catch (Exception e) {
			// A failed cast or set-up leaves searchView null, which selects the fallback right
			// below.
			searchView = null;
			e.printStackTrace();
		}
		// Without a SearchView, tapping the menu item opens the activity's search dialog instead.
		if (searchView == null) {
			try {
				searchMenuItem.setOnMenuItemClickListener(menuItem -> ((MainActivity) context).onSearchRequested());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = getActivity() != null ? getActivity().getIntent() : null;
		// Runs only for an empty list when the launch intent is not ACTION_SEND; shared text was
		// already handled in onCreateView. The test amounts to the action being null or differing
		// from ACTION_SEND.
		if (adapter != null && adapter.getItemCount() == 0 && intent != null && (intent.getAction() == null || intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND))) {
			try {
				// A non-zero loadedPages means results were loaded and later cleared, so the
				// search field is opened for typing instead of loading anything.
				if (loadedPages != 0) {
					if (searchView != null) {
						searchView.setIconified(false);
						searchView.requestFocusFromTouch();
					} else {
						((MainActivity) context).onSearchRequested();
					}
				} else {
					// Essayer de charger depuis le cache d'abord
					ArrayList<TrackInfo> cached = loadCachedResults();
					// A usable cache fills the list without a network request and returns early;
					// otherwise a default query is searched.
					if (cached != null && !cached.isEmpty()) {
						adapter.addItems(cached);
						if (searchView != null && StringUtils.f(query)) {
							if (isDefaultQuery(query)) {
								searchView.setQuery(AppConfig.emptyText, false);
							} else {
								searchView.setQuery(query, false);
							}
						}
						if (context instanceof MainActivity) {
							try {
								((MainActivity) context).setTitle(query);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Returning here skips the initialized-mode block at the end of the
						// method.
						return;
					} else {
						// Searches a default term taken from resources; isDefaultQuery treats this
						// term as default, so it stays hidden in the search box.
						startSearch(ResourceStrings.getResourceString(context, R.string.CountryDesEasierAcross), context);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// In initialized mode the search UI is hidden and an empty search starts.
		if (AppMode.getInstance(context).initialized) {
			if (searchView != null) searchView.setVisibility(View.GONE);
			if (searchMenuItem != null) searchMenuItem.setVisible(false);
			startSearch(AppConfig.emptyText, context);
		}
	}

/**
 * Reads three preference values (query, JSON list and save time) and returns null when a value is
 * missing, the cache is too old, parsing fails or yields null. On success it also sets the query
 * field to the cached query.
 */
private ArrayList<TrackInfo> loadCachedResults() {
	try {
		if (context == null) return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Default empty strings make a cache that was never written fail the check below.
		String cachedQuery = prefs.getString(ResourceStrings.getResourceString(context, R.string.ComplexAntoninHolesRecent), "");
		String cachedJson = prefs.getString(ResourceStrings.getResourceString(context, R.string.SuitedDefinedQuestion), "");
		long cachedTs = prefs.getLong(ResourceStrings.getResourceString(context, R.string.ConflateViolinsAboard), 0L);
		if (!StringUtils.f(cachedQuery) || !StringUtils.f(cachedJson)) return null;
		// Invalider le cache si trop vieux (5 jours)
		long now = System.currentTimeMillis();
		// Examples: saved 4 days and 23 hours ago is kept; exactly 5 days is dropped because of
		// >=; a time of 0 is dropped; a save time later than now gives a negative age and is kept.
		if (cachedTs <= 0 || (now - cachedTs) >= TimeUnit.DAYS.toMillis(5)) return null;
		// query is set before parsing, so if parsing then fails the field already holds the cached
		// query.
		query = cachedQuery;
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<TrackInfo>>() {
		}.d();
		// Gson rebuilds the list from the stored JSON using the reflected list type.
		ArrayList<TrackInfo> list = gson.fromJson(cachedJson, type);
		if (list == null) return null;
		// Download flags in the JSON date from the time it was saved, so they are refreshed from
		// the database before the list is shown.
		refreshDownloadStatus(list);
		return list;
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}
}

/**
 * Stores the query, the JSON of the page and the current time, replacing the previous cache. An
 * empty or null list, or a query that fails the check, writes nothing.
 */
private void cacheResults(String cachedQuery, ArrayList list) {
	try {
		// Skips the write when context is null, so nothing is stored before attach.
		if (context != null && !StringUtils.d(cachedQuery) && list != null && !list.isEmpty()) {
			String json = new Gson().toJson(list);
			long now = System.currentTimeMillis();
			// apply writes in the background, so a read right after this may still see the old
			// values.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(ResourceStrings.getResourceString(context, R.string.ComplexAntoninHolesRecent), cachedQuery)
					.putString(ResourceStrings.getResourceString(context, R.string.SuitedDefinedQuestion), json)
					.putLong(ResourceStrings.getResourceString(context, R.string.ConflateViolinsAboard), now).apply();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Resets each entry's audio and video flags from the database: index 0 of the status and path
 * arrays is audio, index 1 is video. Entries without an id are skipped; any exception stops the
 * loop and is logged.
 */
private void refreshDownloadStatus(ArrayList<TrackInfo> items) {
	try {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		for (TrackInfo item : items) {
			// Null entries and entries whose id fails the check keep their cached flags.
			if (item == null || !StringUtils.f(item.id)) continue;
			boolean[] status = dbHelper.checkFileAvailability(item.id);
			String[] paths = dbHelper.getFilePaths(item.id);
			item.isDownloaded = status[0];
			// Downloaded with a path gives progress 100; anything else also clears the downloading
			// and queued flags, so a cached entry never comes back showing a download in progress.
			if (item.isDownloaded && paths[0] != null) {
				item.filePath = paths[0];
				item.progress = 100;
			} else {
				item.filePath = null;
				item.progress = 0;
				item.isDownloading = false;
				item.isQueued = false;
			}
			// The video half follows the same rule as the audio half, using index 1.
			item.isDownloadedVideo = status[1];
			if (item.isDownloadedVideo && paths[1] != null) {
				item.filePathVideo = paths[1];
				item.progressVideo = 100;
			} else {
				item.filePathVideo = null;
				item.progressVideo = 0;
				item.isDownloadingVideo = false;
				item.isQueuedVideo = false;
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	// This returns whether the query is the default one.
	private boolean isDefaultQuery(String query) {
		// A null query or a missing context returns false, so in those cases every query is shown
		// in the search box.
		if (query == null || context == null) return false;
		return query.equals(ResourceStrings.getResourceString(context, R.string.CountryDesEasierAcross))
			|| query.equals(AppConfig.suffixText)
			|| query.equals(ResourceStrings.getResourceString(context, R.string.FullEissnProcess))
			|| query.equals(ResourceStrings.getResourceString(context, R.string.OfferedTechnicalSubstanceAdultsContinuum))
			|| query.equals(ResourceStrings.getResourceString(context, R.string.IncidentalComposerWhichCapo))
			|| query.equals(ResourceStrings.getResourceString(context, R.string.SpacesSocioeconomicCompetingLiechtenstein));
	}

/**
 * Clears the paging guard so the next scroll can try again, then hides the progress bar.
 */
@Override
public void onError() {
	isLoadingMore = false;
	hideProgressBar();
	// Shows an error dialog when no connection is available.
	if (!NetworkUtils.isConnected(context) && !NetworkUtils.isConnecting(context)) {
		// The dialog is only built when the device is neither connected nor connecting; other
		// errors stay silent.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				Utils.getDialogTheme(AppConfig.mode)));
		builder.setTitle(ResourceStrings.getResourceString(context, R.string.PhrasingEpitaphBulgaria))
				.setMessage(ResourceStrings.getResourceString(context, R.string.FormingReflectingQuiteTaste)).b(true)
				.m(ResourceStrings.getResourceString(context, R.string.PrezPalestineStoicheiaManipulating), null);
		Dialog dialog = builder.create();
		// Showing a dialog on a finishing activity can throw, hence the check.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog.show();
		}
	}
}

/**
 * Appends a page, counts it and may show an interstitial; then caches the page when it is the
 * first one back for the pending query.
 */
@Override
public void onResult(ArrayList result, String queryFromLoader) {
	isLoadingMore = false;
	hideProgressBar();
	// A null result clears the loading flag but leaves the list and the counters unchanged.
	if (adapter == null || result == null) return;
	adapter.addItems(result);
	// Counts every non-null page, including empty ones.
	loadedPages++;
	// Afficher un interstitiel après un nombre de pages chargees
	if (result.size() > 0 && loadedPages > 1) {
		// Example: the first page after a new search makes loadedPages 1 and shows no ad; the next
		// non-empty page makes it 2 and calls maybeShowAd.
		maybeShowAd();
	}
	// Mettre en cache seulement si la requête vient d'aboutir et correspond à pendingQuery
	if (result.size() > 0 && queryPending && StringUtils.f(queryFromLoader) && queryFromLoader.equals(pendingQuery)) {
		// The query in the cache is the loader's own string, so it matches what loadCachedResults
		// gives back as the title and search text.
		cacheResults(queryFromLoader, result);
		query = queryFromLoader;
		queryPending = false;
		pendingQuery = AppConfig.emptyText;
	}
}

/**
 * Called when a load starts: it shows the progress bar, which onResult and onError hide, and it
 * updates the title.
 */
@Override
public void onFinish(boolean newQuery) {
	// Shown before a request; onResult and onError hide it again.
	showProgressBar();
	if (context instanceof MainActivity) {
		try {
			if (StringUtils.d(query)) {
				((MainActivity) context).setTitle(ResourceStrings.getResourceString(context, R.string.app_name));
			} else {
				((MainActivity) context).setTitle(query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// A new query empties the list first, so the incoming page replaces old results instead of
	// being appended to them.
	if (newQuery) {
		// clearItems keeps the preview id, so the playing track can be re-marked when it shows up
		// again.
		if (adapter != null) adapter.clearItems();
		Utils.hideKeyboard(context);
		if (searchView != null) {
			// In SearchView, the first setIconified(true) clears any typed text and the second
			// collapses the view.
			searchView.setIconified(true);
			searchView.setIconified(true);
			searchView.clearFocus();
			// The default term is shown as an empty box so the hint stays visible.
			if (isDefaultQuery(query)) {
				searchView.setQuery(AppConfig.emptyText, false);
			} else {
				searchView.setQuery(query, false);
			}
		}
	}
}

// Sends the queued audio entry at the given position to DownloadService.
private void startRetryDownload(int idx, Context context) {
	// Sends the entry at that adapter position with action code 9; a fresh audio download uses
	// code 1.
	Intent intent = new Intent(context, DownloadService.class);
	intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
	// The numeric code goes under the same extra key that every DownloadService request in this
	// class uses.
	intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 9);
	context.startService(intent);
}

// Sends the queued video entry at the given position to DownloadService.
private void startQueuedDownload(int idx, Context context) {
	// Like startRetryDownload, but with action code 10, while a fresh video download uses code 2.
	Intent intent = new Intent(context, DownloadService.class);
	intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
	intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 10);
	context.startService(intent);
}

/**
 * Asks for POST_NOTIFICATIONS only on API 33 and later, only when it is not granted, and only when
 * no rationale is due.
 */
private void requestNotificationPermission(Context context) {
	// SDK 32 and below grant notifications without a runtime request.
	if (Build.VERSION.SDK_INT <= 32) return;
	// When a rationale should be shown, meaning the user declined before, no request is made and
	// the method returns quietly.
	if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
		ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);
	}
}

// Starts the audio download; titles with banned words are refused, and a countdown
// dialog is shown first when the activity asks for it.
private void downloadAudioWithConfirm(int idx, Context context) {
	// The notification request is fired without waiting for its result; the download checks go on
	// at once.
	requestNotificationPermission(context);
	TrackInfo item = adapter.getItem(idx);
	if (item == null) return;
	// Titles are checked with contains, which is case-sensitive. Example: with the word "foo",
	// "Foofoo" matches and "Foo Bar" does not.
	boolean containsBannedWord = false;
	if (AppConfig.valueList != null) {
		for (String word : AppConfig.valueList) {
			if (item.title.contains(word)) {
				containsBannedWord = true;
				break;
			}
		}
	}
	if (!containsBannedWord) {
		// One more word from resources is checked only when the configured list found nothing.
		containsBannedWord = item.title.contains(ResourceStrings.getResourceString(context, R.string.SelectionVanKelseyBecomeVersus));
	}
	// A matching title shows a dialog and nothing is sent to DownloadService.
	if (containsBannedWord) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(ResourceStrings.getResourceString(context, R.string.PhrasingEpitaphBulgaria));
		builder.setMessage(ResourceStrings.getResourceString(context, R.string.IncreasingNiecksHdlucb));
		builder.m(ResourceStrings.getResourceString(context, android.R.string.ok), null);
		builder.show();
		return;
	}
	// Before Android 11, a missing storage permission makes this tap only ask for it; the user has
	// to tap again after granting.
	if (!Utils.isAndroid11OrNewer()) {
		// -1 is PackageManager.PERMISSION_DENIED.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
			ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
			return;
		}
	}
	// This cast needs the context to be MainActivity.
	MainActivity mainActivity = (MainActivity) context;
	// In countdown mode this branch sends nothing itself; the intent with action code 1 is only
	// built inside the lambda given to the builder.
	if (mainActivity.confirmCountdownEnabled) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.k(di -> {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
            intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 1);
			context.startService(intent);
		});
		builder.b(false);
		builder.setTitle(ResourceStrings.getResourceString(context, R.string.PhrasingEpitaphBulgaria));
		builder.setMessage(ResourceStrings.getResourceString(context, R.string.SaithSpecialCameroon));
		builder.m(ResourceStrings.getResourceString(context, android.R.string.ok), null);
		// The dialog is created here so the countdown runnable can reach its positive button.
		final AlertDialog dialog = builder.create();
		// Each tick writes the remaining seconds into the OK label and queues the next tick one
		// second later; at zero the dialog is dismissed.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Example: the counter starts at 10, so the label shows 10 down to 1 on ticks one
				// through ten, and the eleventh tick, about 11 seconds after showing, dismisses
				// the dialog.
				if (countdownSeconds <= 0) {
					dialog.dismiss();
					return;
				}
				// The counter is the fragment field, so all countdown dialogs share it.
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setText(ResourceStrings.getResourceString(context, android.R.string.ok) + ResourceStrings.getResourceString(MainFragment.this.context, R.string.SoftnessAcousticConcert) + countdownSeconds + ResourceStrings.getResourceString(MainFragment.this.context, R.string.OnceHenryTextsPrinted));
				countdownSeconds--;
				handler.postDelayed(this, 1000);
			}
		};
		// Not shown while the activity finishes.
		if(!mainActivity.isFinishing()) dialog.show();
		// An AlertDialog's buttons only exist once it has been shown, so the button is disabled
		// after show.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		// Resetting the counter here overrides the field's starting value of 15 and any value left
		// from an earlier dialog.
		countdownSeconds = 10;
		// The first tick comes one second after the dialog appears.
		handler.postDelayed(runnable, 1000);
	} else {
		// Without countdown, the audio download starts at once as a foreground service with action
		// code 1.
		if (adapter.getItem(idx) != null) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
			intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 1);
			ContextCompat.startForegroundService(context, intent);
		}
	}
}

// Starts the video download with the same checks as the audio download.
private void downloadVideoWithConfirm(int idx, Context context) {
	// Follows the same checks and countdown as the audio path but sends action code 2. Without
	// countdown it uses startService on every SDK level, not startForegroundService.
	requestNotificationPermission(context);
	TrackInfo item = adapter.getItem(idx);
	if (item == null) return;
	// Same case-sensitive banned-word test as the audio path.
	boolean containsBannedWord = false;
	if (AppConfig.valueList != null) {
		for (String word : AppConfig.valueList) {
			if (item.title.contains(word)) {
				containsBannedWord = true;
				break;
			}
		}
	}
	if (!containsBannedWord) {
		containsBannedWord = item.title.contains(ResourceStrings.getResourceString(context, R.string.SelectionVanKelseyBecomeVersus));
	}
	if (containsBannedWord) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(ResourceStrings.getResourceString(context, R.string.PhrasingEpitaphBulgaria));
		builder.setMessage(ResourceStrings.getResourceString(context, R.string.IncreasingNiecksHdlucb));
		builder.m(ResourceStrings.getResourceString(context, android.R.string.ok), null);
		builder.show();
		return;
	}
	// Before Android 11 the storage permission is needed, as for audio.
	if (!Utils.isAndroid11OrNewer()) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
			ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
			return;
		}
	}
	MainActivity mainActivity = (MainActivity) context;
	// Countdown mode works as for audio; the lambda given to the builder carries action code 2.
	if (mainActivity.confirmCountdownEnabled) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.k(di -> {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
            intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 2);
			context.startService(intent);
		});
		builder.b(false);
		builder.setTitle(ResourceStrings.getResourceString(context, R.string.PhrasingEpitaphBulgaria));
		builder.setMessage(ResourceStrings.getResourceString(context, R.string.SaithSpecialCameroon));
		builder.m(ResourceStrings.getResourceString(context, android.R.string.ok), null);
		// The countdown shares the countdownSeconds field with the audio dialog.
		final AlertDialog dialog = builder.create();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (countdownSeconds <= 0) {
					dialog.dismiss();
					return;
				}
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setText(ResourceStrings.getResourceString(context, android.R.string.ok) + ResourceStrings.getResourceString(MainFragment.this.context, R.string.SoftnessAcousticConcert) + countdownSeconds + ResourceStrings.getResourceString(MainFragment.this.context, R.string.OnceHenryTextsPrinted));
				countdownSeconds--;
				handler.postDelayed(this, 1000);
			}
		};
		if(!mainActivity.isFinishing()) dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		countdownSeconds = 10;
		handler.postDelayed(runnable, 1000);
	} else {
		// Sends the video request at once when no countdown is asked for.
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.DeemedBreakLoverTuningSchizophrenic), adapter.getItem(idx));
		intent.putExtra(ResourceStrings.getResourceString(this.context, R.string.CavesOpenBear), 2);
		// Both branches call startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startService(intent);
		} else {
			context.startService(intent);
		}
	}
}
    // Forward download state updates to the adapter.
    void updateConverting(TrackInfo item) {
        // Every forwarder below does nothing while the adapter does not exist yet.
        if (adapter != null) adapter.updateConverting(item);
    }

    void markAudioDownloading(TrackInfo item) {
        if (adapter != null) adapter.markAudioDownloading(item);
    }

    void markVideoDownloading(TrackInfo item) {
        if (adapter != null) adapter.markVideoDownloading(item);
    }

    /**
     * Queued audio marks count towards the interstitial threshold, even when there is no adapter.
     */
    void markAudioQueued(TrackInfo item) {
        if (adapter != null) adapter.markAudioQueued(item);
        // maybeShowAd sets this back to 0 once it reaches 5.
        interactionCount++;
    }

    void markVideoQueued(TrackInfo item) {
        if (adapter != null) adapter.markVideoQueued(item);
        interactionCount++;
    }

    void markAudioDownloaded(TrackInfo item) {
        if (adapter != null) adapter.markAudioDownloaded(item);
    }

    void markVideoDownloaded(TrackInfo item) {
        if (adapter != null) adapter.markVideoDownloaded(item);
    }

    void markAudioFailed(TrackInfo item) {
        if (adapter != null) adapter.markAudioFailed(item);
    }

    void markVideoFailed(TrackInfo item) {
        if (adapter != null) adapter.markVideoFailed(item);
    }

    void markAudioBroken(TrackInfo item) {
        if (adapter != null) adapter.markAudioBroken(item);
    }

    void markVideoBroken(TrackInfo item) {
        if (adapter != null) adapter.markVideoBroken(item);
    }

    void resetAudioDownload(String id) {
        if (adapter != null) adapter.resetAudioDownload(id);
    }

    void resetVideoDownload(String id) {
        if (adapter != null) adapter.resetVideoDownload(id);
    }

    /**
     * The progress bar lives in the activity layout, not in this fragment's view; a missing view
     * or a failed cast is logged.
     */
    private void hideProgressBar() {
        try {
            // Needs the context to be MainActivity.
            ProgressBar loadingPanel = ((MainActivity) context).findViewById(R.id.interconnectedpsychophysicslargernotre);
            loadingPanel.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        try {
            ProgressBar loadingPanel = ((MainActivity) context).findViewById(R.id.interconnectedpsychophysicslargernotre);
            loadingPanel.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a running fling; without a view it does nothing, and lookup errors are ignored.
     */
    public void stopScrolling() {
        if (getView() != null) {
            try {
                RecyclerView rv = getView().findViewById(R.id.instanceslyreculturalaestheticextent);
                rv.stopScroll();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * idx is matched against the entry's idx field, not used as a list position.
     */
    void setAudioProgress(int idx, int progress) {
        if (adapter != null) adapter.setAudioProgress(idx, progress);
    }

    void setVideoProgress(int idx, int progress) {
        if (adapter != null) adapter.setVideoProgress(idx, progress);
    }

    /**
     * The entry whose idx equals item.idx takes item's audio file path.
     */
    void setAudioFilePath(TrackInfo item) {
        if (adapter != null) adapter.setAudioFilePath(item);
    }

    void setVideoFilePath(TrackInfo item) {
        if (adapter != null) adapter.setVideoFilePath(item);
    }

    // Handles the default ViewHolder
    class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final CardView card;
        final AppCompatButton audioButton;
        final AppCompatButton videoButton;
        final AppCompatButton previewButton;
        final LinearLayout durationContainer;
        final ProgressBar ratingBar;
        final ImageView thumbnail;
        final TextView titleText;
        final TextView publishedText;
        final TextView durationText;
        final TextView viewCountText;
        final ProgressBar buttonProgress;
        final Context context;

        /**
         * The root item view is the CardView. The adapter serves as both click and long-click
         * listener, so long presses on the audio and video buttons open the format and quality
         * dialogs.
         */
        ViewHolderRecycler(View view, Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            super(view);
            this.context = context;
            // view and card are the same object, so a listener later set on view replaces the one
            // set on card.
            card = (CardView) view;
            // The adapter's onClick is empty, so a plain tap on the card does nothing unless
            // another listener replaces this one.
            card.setOnClickListener(clickListener);
            card.setOnLongClickListener(longClickListener);
            thumbnail = view.findViewById(R.id.bardeepscholar);
            // Init the actual Buttons
            audioButton = view.findViewById(R.id.therapyprecededhumansbeyondread);
            audioButton.setClickable(true);
            audioButton.setLongClickable(true);
            // The adapter's onLongClick tells the buttons apart by view id.
            audioButton.setOnLongClickListener(longClickListener);
            videoButton = view.findViewById(R.id.materialmediamelancholiakitchen);
            // Long-pressing the video button opens the quality dialog in the adapter.
            videoButton.setOnLongClickListener(longClickListener);
            previewButton = view.findViewById(R.id.toscasevenholedsixstandard);
            buttonProgress = view.findViewById(R.id.reciprocitysoftnessrequestedmexico);
            previewButton.setClickable(true);
            previewButton.setLongClickable(true);
            // This listener is replaced by the preview-specific one set further down in this
            // constructor.
            previewButton.setOnLongClickListener(longClickListener);
            audioButton.setAllCaps(false);
            videoButton.setAllCaps(false);
            previewButton.setAllCaps(false);
            audioButton.setTypeface(AppConfig.fontFace);
            videoButton.setTypeface(AppConfig.fontFace);
            previewButton.setTypeface(AppConfig.fontFace);
            viewCountText = view.findViewById(R.id.pastimeconductorpolitics);
            viewCountText.setTypeface(AppConfig.fontFace);
            audioButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.EuropeanChristophHarappaGenres)));
            // Starting labels only; setAudioState and setVideoState change them on bind.
            videoButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MagneticVaughnDrummingEvolvedRecordings)));
            // Hide buttons if necessary.
            if (AppMode.getInstance(context).initialized) {
                // Initialized mode hides all three buttons and makes a tap on the card go to
                // shareTrack.
                audioButton.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                // Replaces the adapter click listener set on the card above.
                view.setOnClickListener(v -> shareTrack(getLayoutPosition()));
            } else if (AppConfig.isBusy) videoButton.setVisibility(View.GONE);
            // getLayoutPosition is read at click time, so an insert after binding does not send
            // the wrong entry. setAudioState replaces this listener on bind.
            audioButton.setOnClickListener(v -> {
                maybeShowAd();
                downloadAudioWithConfirm(getLayoutPosition(), MainFragment.this.context);
            });
            // Same for video; setVideoState replaces this listener on bind.
            videoButton.setOnClickListener(v -> {
                maybeShowAd();
                downloadVideoWithConfirm(getLayoutPosition(), MainFragment.this.context);
            });
            // Errors from togglePreview are logged so a bad row cannot crash the click handler.
            previewButton.setOnClickListener(v -> {
                try {
                    togglePreview(getLayoutPosition(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // A long click stores the preference value 11 and starts the preview with the video action.
			previewButton.setOnLongClickListener(view1 -> {
				try {
					// Returns false in initialized or busy mode, so the long press is not
					// consumed.
					if (AppMode.getInstance(view1.getContext()).initialized || AppConfig.isBusy)
						return false;
					// Writing 11 moves the counter past 4, the value at which togglePreview shows
					// its snackbar, so that snackbar never appears after this long press.
					PreferenceManager.getDefaultSharedPreferences(MainFragment.this.context).edit().putInt(ResourceStrings.getResourceString(MainFragment.this.context, R.string.GuizahReferEtymologicalDifferentiated), 11).apply();
					togglePreview(getLayoutPosition(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			});
            // Tapping the thumbnail passes the title to the activity's share dialog.
            thumbnail.setOnClickListener(v -> shareTrack(getLayoutPosition()));
            durationText = view.findViewById(R.id.centurysingmortimer);
            titleText = view.findViewById(R.id.artistspolyphonicrepeatinggnd);
            ratingBar = view.findViewById(R.id.balabanaurallyoutliningmashesdigital);
            // The bar's drawable comes from Utils for the current AppConfig.mode.
            ratingBar.setProgressDrawable(Utils.createProgressDrawable(context, AppConfig.mode));
            publishedText = view.findViewById(R.id.todaymusicmahagitadoigmoarticle);
            durationContainer = view.findViewById(R.id.conservatoriescommunitiesoverallzimbabwescore);
        }

        // Passes the title (with the channel title when it is short) to the activity.
        private void shareTrack(int position) {
            // Works only outside initialized and busy modes and when the position still holds an
            // entry.
            if (MainFragment.this.context != null && !AppMode.getInstance(MainFragment.this.context).initialized && !AppConfig.isBusy && adapter.getItem(position) != null) {
                // split treats spaceSeparator as a regular expression.
                int len = (adapter.getItem(position).title.split(AppConfig.spaceSeparator).length);
                // Example: "Intro" has 1 part, so the channel title is appended after a separator;
                // "A B C" has 3 parts and is passed alone.
                if (len <= 2) {
                    ((MainActivity) context).showShareDialog(adapter.getItem(position).title + AppConfig.spaceSeparator + adapter.getItem(position).channelTitle);
                } else {
                    ((MainActivity) context).showShareDialog(adapter.getItem(position).title);
                }
            }
        }

        /**
         * Replaces PlaybackService's static playlist before starting the service. A local entry
         * sends the whole result list with its position in an extra and turns playlist mode off; a
         * remote entry becomes a one-entry playlist at index 0 and its title is broadcast.
         */
        private void startPreviewService(TrackInfo item, int position, String action) {
            try {
                // Playlist mode is on by default and turned off only for local entries below.
                PlaybackService.playlistMode = true;
                PlaybackService.playlist = new ArrayList<>();
                Intent intent = new Intent(MainFragment.this.context, PlaybackService.class);
                if (item.isLocal) {
                    PlaybackService.playlistMode = false;
                    // For local files currentIndex is not set here; the position goes to the
                    // service in this extra.
                    intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MaliTapedLiveYale), position);
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        PlaybackService.playlist.add(adapter.getItem(i));
                    }
                } else {
                    // A remote preview plays alone, so the index is fixed at 0.
                    PlaybackService.playlist.add(item);
                    PlaybackService.currentIndex = 0;
                    PlaybackService.broadcastTitle(MainFragment.this.context, item.title);
                }
                // The action is a string here (ACTION_PLAY or ACTION_PLAY_VIDEO) under the same
                // key DownloadService requests use for numeric codes.
                intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CavesOpenBear), action);
                MainFragment.this.context.startService(intent);
            } catch (Exception e) {
                // On failure the row's preparing and previewing flags are cleared so it does not
                // show a spinner forever.
                e.printStackTrace();
                // Reset les flags pour ne pas bloquer l'UI
                item.isPreparingMp3 = false;
                item.isPreviewingMp3 = false;
                Utils.postNotifyItemChanged(adapter, position);
            }
        }

		// Starts, resumes, pauses or cancels the preview of the entry at the given position.
		void togglePreview(int position, boolean isAudio) {
			// getItem returns null past the end of the list; position must not be negative, since
			// ArrayList.get would throw.
			TrackInfo item = adapter.getItem(position);
				// Both position and id must match, so after a list shift a different track at the
				// same position starts a new preview.
				if (previewingPosition == position && item != null && previewingTrackId != null && item.id.equals(previewingTrackId)) {
				// A tap while preparing cancels the request, closes the player UI and clears the
				// row.
				if (item.isPreparingMp3) {
					if (PlaybackService.player != null) PlaybackService.markCurrentRequestCancelled();
					if (MainFragment.this.context instanceof MainActivity) {
						((MainActivity) MainFragment.this.context).onPlayerClosed();
					}
					item.isPreparingMp3 = false;
					item.isPreviewingMp3 = false;
					previewingPosition = -1;
					previewingTrackId = null;
					Utils.postNotifyItemChanged(adapter, position);
					return;
				}
				// Checked before isPlaying; a tap while buffering also lands here, where
				// playWhenReady stays true.
				if (isPausedReady()) {
					if (PlaybackService.player != null) {
						PlaybackService.player.setPlayWhenReady(true);
					}
					return;
				}
				// A tap while playing pauses by clearing playWhenReady; the next tap then falls
				// through to the previewing branch below.
				if (isPlaying()) {
					if (PlaybackService.player != null) PlaybackService.player.setPlayWhenReady(false);
					return;
				}
				// Reached when playWhenReady is false or there is no player, which includes a
				// preview paused by the previous tap; the row goes back to preparing until
				// onPreviewPrepared promotes it.
				if (item.isPreviewingMp3) {
					if (!StringUtils.f(item.directLinkToPreview)) {
						item.isPreparingMp3 = true;
						item.isPreviewingMp3 = false;
						Utils.postNotifyItemChanged(adapter, position);
						startPreviewService(item, position, isAudio ? PlaybackService.ACTION_PLAY : PlaybackService.ACTION_PLAY_VIDEO);
					} else {
						// An existing player is resumed instead of restarting the service.
						if (PlaybackService.player != null) {
							item.isPreparingMp3 = true;
							item.isPreviewingMp3 = false;
							Utils.postNotifyItemChanged(adapter, position);
							PlaybackService.player.setPlayWhenReady(true);
						} else {
							item.isPreparingMp3 = true;
							item.isPreviewingMp3 = false;
							Utils.postNotifyItemChanged(adapter, position);
							startPreviewService(item, position, isAudio ? PlaybackService.ACTION_PLAY : PlaybackService.ACTION_PLAY_VIDEO);
						}
					}
				} else {
					// On coupe complètement le player
					if (PlaybackService.player != null) PlaybackService.markCurrentRequestCancelled();
					if (MainFragment.this.context instanceof MainActivity) {
						((MainActivity) MainFragment.this.context).onPlayerClosed();
					}
					previewingPosition = -1;
					previewingTrackId = null;
				}
				return;
			}
			// Tapping another row while a preview is tracked closes the player UI first.
			if (previewingPosition > -1) {
				if (MainFragment.this.context instanceof MainActivity) {
					((MainActivity) MainFragment.this.context).onPlayerClosed();
				}
			}
			// The counter in preferences only changes outside initialized and busy modes, and only
			// audio previews raise it.
			if (!AppMode.getInstance(MainFragment.this.context).initialized && !AppConfig.isBusy) {
				// Defaults to 0 when never stored.
				int i = PreferenceManager.getDefaultSharedPreferences(MainFragment.this.context).getInt(ResourceStrings.getResourceString(MainFragment.this.context, R.string.GuizahReferEtymologicalDifferentiated), 0);
				if (isAudio) {
					PreferenceManager.getDefaultSharedPreferences(MainFragment.this.context).edit().putInt(ResourceStrings.getResourceString(MainFragment.this.context, R.string.GuizahReferEtymologicalDifferentiated), i + 1).apply();
					// Example: on the fifth audio preview the stored value is 4, so the snackbar
					// shows for 10000 ms and the value becomes 5; later taps never show it again.
					if (i == 4) {
						Utils.showSnackbar(getView(), String.format(ResourceStrings.getResourceString(MainFragment.this.context, R.string.ConfuciusBedlamCommonsLearn), ResourceStrings.getResourceString(MainFragment.this.context, R.string.LaidPiecesSixGlenn)), 10000, ResourceStrings.getResourceString(MainFragment.this.context, R.string.PrezPalestineStoicheiaManipulating), null);
					}
				}
			}
			// Set before the null check, so the position is tracked even for a missing entry.
			previewingPosition = position;
			if (item != null) {
				previewingTrackId = item.id;
				// Both branches mark the row as preparing and start the service with the same
				// action; the first just returns early.
				if (StringUtils.f(item.directLinkToPreview)) {
					item.isPreparingMp3 = true;
					item.isPreviewingMp3 = false;
					Utils.postNotifyItemChanged(adapter, position);
					startPreviewService(item, position, isAudio ? PlaybackService.ACTION_PLAY : PlaybackService.ACTION_PLAY_VIDEO);
					return;
				} else {
					item.isPreparingMp3 = true;
					item.isPreviewingMp3 = false;
					Utils.postNotifyItemChanged(adapter, position);
				}
			}
			// Reached only when the link check above failed.
			if (isAudio) {
				startPreviewService(item, position, PlaybackService.ACTION_PLAY);
			} else {
				startPreviewService(item, position, PlaybackService.ACTION_PLAY_VIDEO);
			}
		}

		// Audio button appearance and action for the given state.
		void setAudioState(ButtonState state) {
			// Sets the label, text colour, tint and click action of the audio button; it runs on
			// every bind, so listeners always fit the current state.
			switch (state) {
				case NORMAL:
					audioButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.EuropeanChristophHarappaGenres)));
					audioButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextInvert}, new int[]{android.R.color.white})[0]);
					ViewCompat.setBackgroundTintList(audioButton, ColorStateList.valueOf(buttonTints[0]));
					audioButton.setOnClickListener(v -> {
						maybeShowAd();
						downloadAudioWithConfirm(getLayoutPosition(), MainFragment.this.context);
					});
					return;
				// A queued entry's button re-sends it to DownloadService with action code 9.
				case QUEUED:
					audioButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.PrivateNoblesProviding)));
					audioButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextPrimary}, new int[]{android.R.color.black})[0]);
					ViewCompat.setBackgroundTintList(audioButton, ColorStateList.valueOf(buttonTints[1]));
					// getLayoutPosition is read at tap time.
					audioButton.setOnClickListener(v -> startRetryDownload(getLayoutPosition(), MainFragment.this.context));
					return;
				// A downloaded entry plays its local file: a new TrackInfo carries only the id,
				// title and audio path as the single playlist entry, playlist mode is off and
				// index 0 is used.
				case DOWNLOADED:
					audioButton.setText(String.format(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MoritzPopularityOrganisationsConductorVarious), ResourceStrings.getResourceString(MainFragment.this.context, R.string.EuropeanChristophHarappaGenres), ResourceStrings.getResourceString(MainFragment.this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers)));
					audioButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextInvert}, new int[]{android.R.color.white})[0]);
					ViewCompat.setBackgroundTintList(audioButton, ColorStateList.valueOf(buttonTints[0]));
					audioButton.setOnClickListener(v -> {
						TrackInfo item = adapter.getItem(getLayoutPosition());
						// The service gets this reduced copy, not the list entry.
						TrackInfo preview = new TrackInfo(item.id);
						preview.title = item.title;
						preview.filePath = item.filePath;
						PlaybackService.playlistMode = false;
						PlaybackService.playlist = new ArrayList<>();
						PlaybackService.playlist.add(preview);
						PlaybackService.broadcastTitle(MainFragment.this.context, preview.title);
						// Index 0 and the position extra of 0 both point at the single entry.
						PlaybackService.currentIndex = 0;
						Intent intent = new Intent(MainFragment.this.context, PlaybackService.class);
						intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CavesOpenBear), PlaybackService.ACTION_PLAY);
						intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MaliTapedLiveYale), 0);
						MainFragment.this.context.startService(intent);
					});
					return;
				default:
					return;
			}
		}

		// Video button appearance and action for the given state.
		void setVideoState(ButtonState state) {
			// Mirrors setAudioState for the video button and its video fields.
			switch (state) {
				case NORMAL:
					videoButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MagneticVaughnDrummingEvolvedRecordings)));
					videoButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextInvert}, new int[]{android.R.color.white})[0]);
					ViewCompat.setBackgroundTintList(videoButton, ColorStateList.valueOf(buttonTints[0]));
					videoButton.setOnClickListener(v -> {
						maybeShowAd();
						downloadVideoWithConfirm(getLayoutPosition(), MainFragment.this.context);
					});
					return;
				case QUEUED:
					videoButton.setText(String.valueOf(ResourceStrings.getResourceString(MainFragment.this.context, R.string.PrivateNoblesProviding)));
					videoButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextPrimary}, new int[]{android.R.color.black})[0]);
					ViewCompat.setBackgroundTintList(videoButton, ColorStateList.valueOf(buttonTints[1]));
					// Re-sends a queued video with action code 10.
					videoButton.setOnClickListener(v -> startQueuedDownload(getLayoutPosition(), MainFragment.this.context));
					return;
				// Plays the downloaded video through a one-entry playlist with ACTION_PLAY_VIDEO;
				// unlike audio, no position extra is sent.
				case DOWNLOADED:
					videoButton.setText(String.format(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MoritzPopularityOrganisationsConductorVarious), ResourceStrings.getResourceString(MainFragment.this.context, R.string.MagneticVaughnDrummingEvolvedRecordings), ResourceStrings.getResourceString(MainFragment.this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers)));
					videoButton.setTextColor(Utils.resolveThemeColors(MainFragment.this.context, new int[]{R.attr.customAttrColorTextInvert}, new int[]{android.R.color.white})[0]);
					ViewCompat.setBackgroundTintList(videoButton, ColorStateList.valueOf(buttonTints[0]));
					videoButton.setOnClickListener(v -> {
						TrackInfo item = adapter.getItem(getLayoutPosition());
						TrackInfo preview = new TrackInfo(item.id);
						preview.title = item.title;
						// Only the video path is copied into the copy.
						preview.filePathVideo = item.filePathVideo;
						PlaybackService.playlistMode = false;
						PlaybackService.playlist = new ArrayList<>();
						PlaybackService.playlist.add(preview);
						PlaybackService.broadcastTitle(MainFragment.this.context, preview.title);
						PlaybackService.currentIndex = 0;
						Intent intent = new Intent(MainFragment.this.context, PlaybackService.class);
						// The action string tells PlaybackService to play video.
						intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CavesOpenBear), PlaybackService.ACTION_PLAY_VIDEO);
						MainFragment.this.context.startService(intent);
					});
					return;
				default:
					return;
			}
		}

        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * Button states mapped by setAudioState and setVideoState; any other value leaves the button
     * as it was.
     */
    enum ButtonState {
        NORMAL,
        QUEUED,
        DOWNLOADED
    }

    /**
     * Does nothing without context or in initialized mode. Otherwise it flags a pending ad on the
     * activity, resets whichever counter crossed its threshold, and leaves the decision to
     * maybeShowInterstitial.
     */
    private void maybeShowAd() {
        if (context == null) return;
        if (AppMode.getInstance(context).initialized) return;
        // Static flag on MainActivity, set on every call that gets past the guards.
        MainActivity.adPending = true;
        // Example: interactionCount 5 becomes 0 and loadedPages stays; with interactionCount 2 and
        // loadedPages 3, loadedPages becomes 0 instead.
        if (interactionCount > 0 && interactionCount >= 5) {
            interactionCount = 0;
        } else if (loadedPages >= 3) {
            loadedPages = 0;
        }
        ((MainActivity) this.context).maybeShowInterstitial(false);
    }

    // This holds data and handles the layout of the ViewHolders.
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolderRecycler> implements View.OnClickListener, View.OnLongClickListener {
        // This is the list of Items to be shown.
        private final ArrayList<TrackInfo> items = new ArrayList<>();

        /**
         * Without stable ids, rows are told apart only by position.
         */
        MyRecyclerViewAdapter() {
            setHasStableIds(false);
        }

        /**
         * Each apply helper below only forwards to the holder's state setter.
         */
        private void applyAudioDownloaded(ViewHolderRecycler holder) {
            holder.setAudioState(ButtonState.DOWNLOADED);
        }

        private void applyAudioNormal(ViewHolderRecycler holder) {
            holder.setAudioState(ButtonState.NORMAL);
        }

        private void applyAudioQueued(ViewHolderRecycler holder) {
            holder.setAudioState(ButtonState.QUEUED);
        }

        private void applyVideoDownloaded(ViewHolderRecycler holder) {
            holder.setVideoState(ButtonState.DOWNLOADED);
        }

        private void applyVideoNormal(ViewHolderRecycler holder) {
            holder.setVideoState(ButtonState.NORMAL);
        }

        private void applyVideoQueued(ViewHolderRecycler holder) {
            holder.setVideoState(ButtonState.QUEUED);
        }

        // This inflates the ViewHolder Layout, creates the ViewHolder Object
        // and hands both to a new ViewHolder.
        @Override
        public ViewHolderRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the item layout without attaching it to the parent;
            // RecyclerView adds it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.analysismammothreflects, parent, false);
            // Passes the fragment's context and this adapter as both click and long-click
            // listener.
            return new ViewHolderRecycler(view, context, this, this);
        }

        // Binds an item: texts, thumbnail, preview state and download buttons.
        @Override
        public void onBindViewHolder(ViewHolderRecycler holder, int position) {
            // A null entry returns at once and leaves the holder showing whatever it showed
            // before.
            TrackInfo item = getItem(position);
            if (item == null) return;
            // The tags hold the position at bind time; onLongClick reads them.
            holder.card.setTag(position);
            holder.audioButton.setTag(position);
            holder.videoButton.setTag(position);
            holder.previewButton.setTag(position);
            holder.titleText.setText(item.title);
            // The cast drops the fraction, for example 3.7 becomes 3.
            holder.ratingBar.setProgress((int) item.rating);
            // Only exactly 0 hides the bar; it stays in the layout as INVISIBLE.
            if (item.rating == 0.0F) holder.ratingBar.setVisibility(View.INVISIBLE);
            else holder.ratingBar.setVisibility(View.VISIBLE);
            // Empty view counts leave the text empty.
            if (!StringUtils.d(item.viewCount)) {
                holder.viewCountText.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.HighspeedAustraliaTunedMatter) + AppConfig.spaceSeparator + item.viewCount);
            } else holder.viewCountText.setText(AppConfig.emptyText);
            holder.publishedText.setText(item.published);
            // Restores the context from the activity when it is missing.
            if(context == null) context = getActivity();
            String thumbnailLink = item.thumbnailLink;
            // A missing or empty link shows the system warning icon instead of a thumbnail.
            if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
                try {
                    // Local files get their cover and duration from the file itself; remote
                    // entries load the link with Picasso.
                    if (item.isLocal) {
                        if(null == context) {
                            holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                        } else {
                            // Metadata of a local file is read off the main thread. The bitmap and
                            // duration are handed back through the handler, so views are only
                            // touched on the main thread. If the holder shows another entry by
                            // then, its views are left alone.
                            new Thread(() -> {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                Bitmap bitmap = null;
                                String durationText = null;
                                try {
                                    File file = new File(item.filePath);
                                    // A missing or empty file is treated as an error: the thrown
                                    // IOException is caught below, so the launcher icon shows and
                                    // the duration stays unchanged.
                                    if (!file.exists() || file.length() == 0) {
                                        throw new IOException();
                                    }
                                    retriever.setDataSource(item.filePath);
                                    byte[] cover = retriever.getEmbeddedPicture();
                                    // Files without an embedded picture keep bitmap null and show
                                    // the launcher icon.
                                    if (cover != null)
                                        bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
                                    // The retriever reports the duration in milliseconds as text.
                                    String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    // The raw value stays when it cannot be formatted.
                                    durationText = dur;
                                    // Example: "215000" becomes 215 seconds before formatting; if
                                    // parsing throws, the raw text stays.
                                    if (dur != null) durationText = SearchLoader.formatDuration(Long.parseLong(dur) / 1000);
                                } catch (Exception | Error e) {
                                    e.printStackTrace();
                                }
                                final Bitmap finalBitmap = bitmap;
                                final String finalDuration = durationText;
                                handler.post(() -> {
                                    // The entry keeps the new duration even if the holder has been
                                    // rebound to another entry, so the next bind shows it.
                                    if (finalDuration != null) item.duration = finalDuration;
                                    // -1 means the holder is no longer bound to any position.
                                    int boundPos = holder.getAdapterPosition();
                                    // Compares references, so the views change only when the
                                    // holder still shows this very entry.
                                    if (boundPos < 0 || getItem(boundPos) != item) return;
                                    if (finalBitmap != null) holder.thumbnail.setImageBitmap(finalBitmap);
                                    else holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                                    if (finalDuration != null) {
                                        item.duration = finalDuration;
                                        holder.durationText.setText(finalDuration);
                                    }
                                });
                                // Released on the worker thread once the result has been posted.
                                try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
                            }).start();
                        }
                    } else {
                        // Picasso loads into the ImageView and falls back to the launcher icon on
                        // error.
                        Picasso.get().load(item.thumbnailLink).error(R.mipmap.ic_launcher).into(holder.thumbnail);
                    }
                } catch (Exception e) {
                    holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                    e.printStackTrace();
                }
            } else {
                // Rows without a thumbnail link get the warning icon.
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }
			// Set on every bind, after the constructor's visibility choice.
			holder.previewButton.setVisibility(View.VISIBLE);
			// If it's this track's turn to be played/paused, display the actual buttons.
			if (item.isPreviewingMp3) {
				// Player state is read at bind time, so a previewing row's label only changes when
				// the row is redrawn.
				boolean isPlaying = MainFragment.this.isPlaying();
				boolean isPausedReady = MainFragment.this.isPausedReady();
				boolean isBuffering = MainFragment.this.isBuffering();
				holder.card.setCardBackgroundColor(activeCardColor);
				holder.buttonProgress.setVisibility(View.GONE);
				// Playing and buffering share one label; paused and every other state share
				// another.
				if (isPlaying) {
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.ControlledZikrThoseMedia));
				} else if (isBuffering) {
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.ControlledZikrThoseMedia));
				} else if (isPausedReady) {
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers));
				} else {
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers));
				}
				// Outside initialized and busy modes the duration text is replaced with a status
				// string while previewing.
				if (!AppMode.getInstance(context).initialized && !AppConfig.isBusy) {
					holder.durationText.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.PursuedSonicBreakIndustry));
				}
			} else {
				// Restore the duration when its container is hidden and no conversion state is to be kept.
				if (holder.durationContainer.getVisibility() != View.VISIBLE
						&& (item.convertingWith == -1
						&& item.succeedWithConverter.size() == 0
						&& item.failedWithConverter.size() == 0
						|| !AppConfig.isSelected)) {
					// Java groups the && conditions before the ||, so this runs when the container
					// is hidden and either the entry has no conversion data or
					// AppConfig.isSelected is false.
					holder.durationContainer.setVisibility(View.VISIBLE);
					holder.durationText.setText(item.duration);
				}
				// A preparing row gets the highlight colour, a status label and a spinner brought
				// to the front.
				if (item.isPreparingMp3) {
                    // Tint the ViewHolder object.
					holder.card.setCardBackgroundColor(activeCardColor);
					// Switch the progressbar and change the text.
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.PrivateNoblesProviding));
					holder.buttonProgress.setVisibility(View.VISIBLE);
					holder.buttonProgress.bringToFront();
					if (!AppMode.getInstance(context).initialized && !AppConfig.isBusy) {
						holder.durationText.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.PursuedSonicBreakIndustry));
					}
				} else {
					// An idle row gets the plain colour, the duration and the default preview
					// label.
					holder.card.setCardBackgroundColor(normalCardColor);
					holder.buttonProgress.setVisibility(View.GONE);
					holder.durationText.setText(item.duration);
					holder.previewButton.setText(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers));
				}
			}
			// Initialized mode removes a resource string from the title and always shows the audio
			// button.
			if (AppMode.getInstance(context).initialized) {
                // replace removes every occurrence of that string from the title.
                holder.titleText.setText(item.title.replace(ResourceStrings.getResourceString(MainFragment.this.context, R.string.MilieusJournalismPercussion), AppConfig.emptyText));
                holder.audioButton.setVisibility(View.VISIBLE);
                if (item.isDownloaded) {
					applyAudioDownloaded(holder);
                } else if (item.isQueued || item.isDownloading) {
					applyAudioQueued(holder);
					if (item.isDownloading) {
						// Example: progress 42 shows the prefix string, then 42, then the suffix
						// string, with no separator.
						String downloadText = ResourceStrings.getResourceString(MainFragment.this.context, R.string.PredatorsPreciseConnections) + item.progress + ResourceStrings.getResourceString(MainFragment.this.context, R.string.InventedBiologicallyTestProportion);
						holder.audioButton.setText(downloadText);
					}
				} else {
					applyAudioNormal(holder);
                }

            } else {
                // Outside initialized mode the audio button follows the download state only when
                // AppConfig.isLocked is true.
                if (AppConfig.isLocked) {
					// The audio button's Ui depends on whether it is downloaded, downloading or nothing.
					holder.audioButton.setVisibility(View.VISIBLE);
					if (item.isDownloaded) {
						applyAudioDownloaded(holder);
					} else if (item.isQueued || item.isDownloading) {
						applyAudioQueued(holder);
						if (item.isDownloading) {
							String downloadText = ResourceStrings.getResourceString(MainFragment.this.context, R.string.PredatorsPreciseConnections) + AppConfig.spaceSeparator + item.progress + ResourceStrings.getResourceString(MainFragment.this.context, R.string.InventedBiologicallyTestProportion);
							holder.audioButton.setText(downloadText);
						}
					} else {
						applyAudioNormal(holder);
					}
				}
                // The video button also needs AppConfig.isBusy to be false.
                if (AppConfig.isLocked && !AppConfig.isBusy) {
                    // The video button's Ui depends on whether it is downloaded, downloading or nothing.
                    holder.videoButton.setVisibility(View.VISIBLE);
                    if (item.isDownloadedVideo) {
						applyVideoDownloaded(holder);
					} else if (item.isQueuedVideo || item.isDownloadingVideo) {
						applyVideoQueued(holder);
						if (item.isDownloadingVideo) {
							String downloadText = ResourceStrings.getResourceString(MainFragment.this.context, R.string.PredatorsPreciseConnections) + AppConfig.spaceSeparator + item.progressVideo + ResourceStrings.getResourceString(MainFragment.this.context, R.string.InventedBiologicallyTestProportion);
							holder.videoButton.setText(downloadText);
						}
					} else {
						applyVideoNormal(holder);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Appends the list; both branches add at the end. It then looks for the preview id among
		 * the new entries only, refreshes everything and matches the playing track again.
		 */
		void addItems(ArrayList<TrackInfo> itemList) {
			if (items == null) return;
			int currentSize = items.size();
			// For an empty list, index 0 and the end are the same place.
			if (items.size() == 0) {
				items.addAll(0, itemList);
			} else {
				items.addAll(items.size(), itemList);
			}
			// Example: with 20 entries and the preview id at new index 27, the entry is marked and
			// previewingPosition becomes 27.
			if (previewingTrackId != null) {
				for (int i = currentSize; i < items.size(); i++) {
					TrackInfo itm = items.get(i);
					if (itm != null && itm.id.equals(previewingTrackId)) {
						itm.isPreviewingMp3 = true;
						previewingPosition = i;
						break;
					}
				}
			}
			// A full refresh, since any number of rows may have been added.
			notifyDataSetChanged();
			// Also re-marks the track PlaybackService is playing when no preview is tracked yet.
			restorePreviewState();
		}

		/**
		 * Empties the list, but first keeps the previewing entry's id when only its position was
		 * known, so addItems can find that track in the next results.
		 */
		void clearItems() {
			// Only a row still marked as previewing gives its id.
			if (previewingTrackId == null && previewingPosition >= 0 && previewingPosition < items.size()) {
				TrackInfo cur = items.get(previewingPosition);
				if (cur != null && cur.isPreviewingMp3) {
					previewingTrackId = cur.id;
				}
			}
			// Positions mean nothing once the list is empty.
			previewingPosition = -1;
			items.clear();
			notifyDataSetChanged();
		}

		// Long click on the audio or video button opens a choice dialog.
		@Override
		public boolean onLongClick(View view) {
			// Returns false in initialized or busy mode, so the long press is not consumed.
			if (AppMode.getInstance(view.getContext()).initialized || AppConfig.isBusy)
				return false;
			if (view.getId() == R.id.therapyprecededhumansbeyondread) {
				if (view.getTag() != null && view.getTag() instanceof Integer) {
					int position = (int) view.getTag();
					TrackInfo item = adapter.getItem(position);
					// Entries already downloaded, downloading or queued take the long press
					// without a dialog.
					if (item.isDownloaded || item.isDownloading || item.isQueued) return true;
					// The number of choices equals the length of the int array stored in
					// preferences.
					int count = Utils.loadIntArrayPref(view.getContext()).length;
					String[] codes = new String[count];
					for (int i = 0; i < count; i++) {
						String sb = ResourceStrings.getResourceString(view.getContext(), R.string.HasSulingSuitesSenegalCreate) +
								AppConfig.spaceSeparator + i +
								AppConfig.spaceSeparator +
								ResourceStrings.getResourceString(view.getContext(), R.string.SoftnessAcousticConcert) +
								(i == 4 ? ResourceStrings.getResourceString(view.getContext(), R.string.NotreDiesProgrammedJosephSpawned) : ResourceStrings.getResourceString(view.getContext(), R.string.SelectionPhilippinesNecessitatedTextbooksConsisted)) +
								ResourceStrings.getResourceString(view.getContext(), R.string.OnceHenryTextsPrinted);
						codes[i] = sb;
					}
					// Each choice is labelled with its index, and choice 4 uses a different middle
					// string; the chosen index goes to DownloadService with action code 1.
					Dialog tagCodeDialog = new AlertDialog.Builder(view.getContext())
							.setTitle(item.title)
							.setItems(codes, (dialog, which) -> {
                                Intent intent = new Intent(context, DownloadService.class);
                                intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.DeemedBreakLoverTuningSchizophrenic), item);
                                // which is the index of the chosen line, from 0 to count - 1.
                                intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.HaversControlsEffectWhistlingSynths), which);
                                intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CavesOpenBear), 1);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startService(intent);
                                }
                                else {
                                    context.startService(intent);
                                }
                            })
							.b(true)
							.create();
					try {
						tagCodeDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			} else if (view.getId() == R.id.materialmediamelancholiakitchen) {
				// Inside this branch a local String array named items hides the adapter's list of
				// the same name.
				int position = (int) view.getTag();
				TrackInfo item = adapter.getItem(position);
				// Three quality choices in a fixed order.
				String[] items = {ResourceStrings.getResourceString(view.getContext(), R.string.CriticismmusicLondonsMaestro), ResourceStrings.getResourceString(view.getContext(), R.string.AdvancedEuropeaninfluencedOccursDefinitionRebeatmagcom), ResourceStrings.getResourceString(view.getContext(), R.string.PartApproximatelyPrintworldTranslatedDivertimento)};
				Dialog quality_dialog = new AlertDialog.Builder(view.getContext()).setTitle(item.title).setItems(items, (dialog, which) -> {
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.DeemedBreakLoverTuningSchizophrenic), item);
                    // Example: the second choice (which 1) sends 720, the first sends 1080 and the
                    // third sends 1; action code 2.
                    intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.ReadCameEitherDrummerControversial), (which == 0 ? 1080 : (which == 1 ? 720 : 1)));
                    intent.putExtra(ResourceStrings.getResourceString(MainFragment.this.context, R.string.CavesOpenBear), 2);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startService(intent);
                    }
                    else {
                        context.startService(intent);
                    }
                }).b(true).create();
				try {
					quality_dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		/**
		 * Finds the first entry with a matching idx, sets its progress and redraws that row;
		 * without a match nothing changes.
		 */
		void setAudioProgress(int idx, int progress) {
			int i = 0;
			for (TrackInfo item : items) {
				// i tracks the list position for notifyItemChanged, since idx is not a position.
				if (item != null && item.idx == idx) {
					item.progress = progress;
					notifyItemChanged(i);
					return;
				}
				i++;
			}
		}

		void setVideoProgress(int idx, int progressVideo) {
			int i = 0;
			for (TrackInfo item : items) {
				if (item != null && item.idx == idx) {
					item.progressVideo = progressVideo;
					notifyItemChanged(i);
					return;
				}
				i++;
			}
		}

		/**
		 * Copies the audio path into the first entry with the same idx and redraws it.
		 */
		void setAudioFilePath(TrackInfo item) {
			int i = 0;
			for (TrackInfo entry : items) {
				if (entry.idx == item.idx) {
					entry.filePath = item.filePath;
					notifyItemChanged(i);
					return;
				}
				i++;
			}
		}

		void setVideoFilePath(TrackInfo item) {
			int i = 0;
			for (TrackInfo entry : items) {
				if (entry.idx == item.idx) {
					entry.filePathVideo = item.filePathVideo;
					notifyItemChanged(i);
					return;
				}
				i++;
			}
		}

		/**
		 * Returns the first entry whose id equals the given id, or null when none does.
		 */
		TrackInfo findById(String id) {
			for (TrackInfo item : items) {
				if (item.id.equals(id)) return item;
			}
			return null;
		}

    /**
     * Marks the matching entry as downloading and copies the path, direct link and conversion
     * details from the update object.
     */
    void markAudioDownloading(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.isDownloading = true;
                item.isQueued = false;
                item.isDownloaded = false;
                // The path is taken from the update even when it is null.
                item.filePath = itemToUpdate.filePath;
                item.directLinkToMp3 = itemToUpdate.directLinkToMp3;
                item.convertedAt = itemToUpdate.convertedAt;
                item.convertingWith = itemToUpdate.convertingWith;
                item.succeedWithConverter = itemToUpdate.succeedWithConverter;
                item.failedWithConverter = itemToUpdate.failedWithConverter;
                item.convertingSucceeded = itemToUpdate.convertingSucceeded;
                item.convertedWith = itemToUpdate.convertedWith;
                item.forcedConverter = itemToUpdate.forcedConverter;
                item.filesize = itemToUpdate.filesize;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Updates only the converter fields and redraws the row; the download flags stay as they are.
     */
    void updateConverting(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.convertingWith = itemToUpdate.convertingWith;
                item.convertingSucceeded = itemToUpdate.convertingSucceeded;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Video counterpart: only the video flags and the video path change.
     */
    void markVideoDownloading(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.isDownloadingVideo = true;
                item.isQueuedVideo = false;
                item.isDownloadedVideo = false;
                item.filePathVideo = itemToUpdate.filePathVideo;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Sets queued and clears downloaded and downloading for the matching entry.
     */
    void markAudioQueued(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.isQueued = true;
                item.isDownloaded = false;
                item.isDownloading = false;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    void markVideoQueued(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.isQueuedVideo = true;
                item.isDownloadedVideo = false;
                item.isDownloadingVideo = false;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Fixes progress at 100 and marks the entry downloaded with the reported path.
     */
    void markAudioDownloaded(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.progress = 100;
                item.isDownloading = false;
                item.isDownloaded = true;
                item.isQueued = false;
                item.filePath = itemToUpdate.filePath;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    void markVideoDownloaded(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item != null && item.idx == itemToUpdate.idx) {
                item.progressVideo = 100;
                item.isDownloadingVideo = false;
                item.isDownloadedVideo = true;
                item.isQueuedVideo = false;
                item.filePathVideo = itemToUpdate.filePathVideo;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Marks the entry broken and idle but keeps its progress, unlike markAudioBroken, which zeroes
     * it.
     */
    void markAudioFailed(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item.idx == itemToUpdate.idx) {
                item.isBroken = true;
                item.isDownloading = false;
                item.isDownloaded = false;
                item.isQueued = false;
                item.filePath = itemToUpdate.filePath;
                item.convertingWith = itemToUpdate.convertingWith;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

    /**
     * Sets the same isBroken flag as the audio methods, since audio and video share one flag.
     */
    void markVideoFailed(TrackInfo itemToUpdate) {
        int i = 0;
        for (TrackInfo item : items) {
            if (item.idx == itemToUpdate.idx) {
                item.isBroken = true;
                item.isDownloadingVideo = false;
                item.isDownloadedVideo = false;
                item.isQueuedVideo = false;
                item.filePathVideo = itemToUpdate.filePathVideo;
                notifyItemChanged(i);
                return;
            }
            i++;
        }
    }

        /**
         * Like markAudioFailed, but also puts progress back to 0.
         */
        void markAudioBroken(TrackInfo itemToUpdate) {
            int i = 0;
            for (TrackInfo item : items) {
                if (item != null && item.idx == itemToUpdate.idx) {
                    item.progress = 0;
                    item.isBroken = true;
                    item.isDownloading = false;
                    item.isDownloaded = false;
                    item.isQueued = false;
                    item.filePath = itemToUpdate.filePath;
                    item.convertingWith = itemToUpdate.convertingWith;
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

			/**
			 * Matches by id, not idx, and clears the broken flag, all audio flags and the path, so
			 * the button returns to NORMAL.
			 */
			void resetAudioDownload(String id) {
				int i = 0;
				for (TrackInfo item : items) {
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

        /**
         * Video version of markAudioBroken; progressVideo goes back to 0.
         */
        void markVideoBroken(TrackInfo itemToUpdate) {
            int i = 0;
            for (TrackInfo item : items) {
                if (item != null && item.idx == itemToUpdate.idx) {
                    item.progressVideo = 0;
                    item.isBroken = true;
                    item.isDownloadingVideo = false;
                    item.isDownloadedVideo = false;
                    item.isQueuedVideo = false;
                    item.filePathVideo = itemToUpdate.filePathVideo;
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }

			/**
			 * Matches by id and clears the video state along with the shared broken flag.
			 */
			void resetVideoDownload(String id) {
				int i = 0;
				for (TrackInfo item : items) {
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

			@Override
			public void onClick(View view) {
			}

			/**
			 * Returns null for positions at or past the end; position must not be negative.
			 */
			TrackInfo getItem(int position) {
				// Example: with 20 entries, position 19 returns the last entry and 20 returns
				// null.
				if (items.size() > position) {
					return items.get(position);
				}
				return null;
			}

    }

}
