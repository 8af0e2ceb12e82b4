package com.raltalin.music;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.transition.TransitionInflater;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.android.CASBannerView;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.tabs.TabLayout;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.Objects;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.codechimp.apprater.AppRater;
import org.json.JSONException;
import org.json.JSONObject;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeJava;

public class MainActivity extends AppCompatActivity {

	private boolean mExoPlayerFullscreen = false;
	static FormatPreferences adManager = FormatPreferences.getInstance();
	public PlayerControlView mExoPlayerView;
	public StyledPlayerView mExoPlayerViewVideo;
	public static ConstraintLayout mCustomPlayerControlsLayout;
	public TextView txtPlayerTitle;
	private Dialog mFullScreenDialog;
	private ConcatenatingMediaSource mConcatenatingMediaSource;
	private ImageView mFullScreenIcon;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	public LinearLayout mPlayerLayout;
	private static int myTheme = -1;

	private boolean mIsStateAlreadySaved = false;

	private static final int AD_FREE_TIME_HOURS = 2 * 60 * 60; // 2 hours, in seconds
	private static final int INTERSTITIAL_EVERY_SECONDS = 200;

	private SettingsFragment mPreferences;
	private FragmentManager mFragmentManager;

	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private static final String[] storage_permissions_33 = {
		Manifest.permission.READ_MEDIA_AUDIO,
		Manifest.permission.READ_MEDIA_VIDEO
	};
	
	private static final String[] storage_permissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	private static String[] permissions() {
		String[] p;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			p = storage_permissions_33;
		else
			p = storage_permissions;
		return p;
	}

	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppSettings.getInstance(this).debugEnabled) {
			return true;
		}

		ArrayList<String> permissionsToRequest = new ArrayList<>();
		boolean shouldShowDialog = false;

		for (String s : permissions()) {
			int permission = ContextCompat.checkSelfPermission(this, s);
			if (permission == PackageManager.PERMISSION_DENIED) {
				permissionsToRequest.add(s);
				shouldShowDialog = true;
			}
		}

		if (shouldShowDialog) {
			// Show dialog explaining why we need all permissions
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceStrings.get(MainActivity.this, 2131952084));
			builder.setMessage(ResourceStrings.get(MainActivity.this, 2131952471));
			builder.setPositiveButton(ResourceStrings.get(MainActivity.this, 2131951630), (dialogInterface, i) -> {
				// Request permissions
				ActivityCompat.requestPermissions(MainActivity.this, permissionsToRequest.toArray(new String[0]), 1);
				dialogInterface.dismiss();
			});
			builder.setNeutralButton(ResourceStrings.get(MainActivity.this, 2131952548), (dialogInterface, i) -> {
				dialogInterface.dismiss();
				MainActivity.this.finish();
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		return true;
	}

	private void askForDownloadLocation() {
		if (MusicApplication.isScopedStorageForced()) {
			List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
			Uri selectUri = Uri.parse(MusicApplication.getPathForDownloads(this));
			for (int i = 0; i < uriPermissions.size(); i++) {
				if (uriPermissions.get(i).getUri() == selectUri && uriPermissions.get(i).isWritePermission() && selectUri.toString().startsWith(ResourceStrings.get(this, 2131951782))) {
					adaptFilePathsToUris();
					return;
				}
			}
			adaptFilePathsToUris();
		}
	}

	private void adaptFilePathsToUris() {
		List<MediaItem> items = PathsDatabaseHelper.getInstance(this).getPendingLinks();
		List<MediaItem> selectedList = new ArrayList<>();
		String prefix = ResourceStrings.get(this, 2131951782);
		for (MediaItem item : items) {
			boolean filePathNeedsAdapted = !item.isVideoItem;
			if (filePathNeedsAdapted && !item.filePath.startsWith(prefix)) {
				selectedList.add(item);
			} else if (item.isVideoItem && !item.filePathVideo.startsWith(prefix)) {
				selectedList.add(item);
			}
		}

		if (selectedList.size() > 0) {
			final int[] index = {0};
			String downloadsPath = MusicApplication.getPathForDownloads(this);
			if (downloadsPath.startsWith(ResourceStrings.get(this, 2131951782))) {
				DocumentFile directory = DocumentFile.fromTreeUri(this, Uri.parse(downloadsPath));
				if (directory != null && directory.canRead() && directory.canWrite()) {
					(new Thread(() -> {
						do {
							MediaItem item = selectedList.get(index[0]);
							File file;
							if (item.isVideoItem)
								file = new File(item.filePathVideo);
							else
								file = new File(item.filePath);
							DocumentFile childDocument = directory.findFile(file.getName());
							if (childDocument != null) {
								PathsDatabaseHelper.getInstance(this).setFilePath(item, childDocument.getUri().toString());
							}
							index[0] = index[0] + 1;
						} while (index[0] < selectedList.size());

						mHandler.post(() -> {
							getDownloadFragment().initAdapter(true);
						});
					})).start();
				}
			} else {
				for (MediaItem item : selectedList) {
					if (item.isVideoItem)
						continue;
					try (Cursor cursor = getContentResolver().query(MusicApplication.getMediastoreCollection(true),
						new String[]{MediaStore.Audio.Media._ID},
						MediaStore.Audio.Media.DATA + ResourceStrings.get(this, 2131952469) + ResourceStrings.get(this, 2131952006),
						new String[]{item.filePath},
						null)) {
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String id = cursor.getString(0);
								Uri uri = Uri.withAppendedPath(MusicApplication.getMediastoreCollection(true), id);
								PathsDatabaseHelper.getInstance(this).setFilePath(item, uri.toString());
							}
						}
					}
				}

				for (MediaItem item : selectedList) {
					if (!item.isVideoItem)
						continue;
					try (Cursor cursor = getContentResolver().query(MusicApplication.getMediastoreCollection(false),
						new String[]{MediaStore.Video.Media._ID},
						MediaStore.Video.Media.DATA + ResourceStrings.get(this, 2131952469) + ResourceStrings.get(this, 2131952006),
						new String[]{item.filePathVideo},
						null)) {
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String id = cursor.getString(0);
								Uri uri = Uri.withAppendedPath(MusicApplication.getMediastoreCollection(false), id);
								PathsDatabaseHelper.getInstance(this).setFilePath(item, uri.toString());
							}
						}
					}
				}
			}
		}
	}

	private DownloadBroadcastReceiver mDownloadBroadcastReceiver = null;

	public SearchFragment getSearchFragment() {
		SearchFragment searchFragment = null;
		if (mViewPagerAdapter != null) {
			try {
				Fragment fragment = MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0);
				if (fragment instanceof SearchFragment) {
					searchFragment = (SearchFragment) MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return searchFragment;
	}

	public DownloadsFragment getDownloadFragment() {
		if (AppSettings.getInstance(this).debugEnabled && !Globals.isLoading) {
			return null;
		}
		DownloadsFragment df = null;
		if (mViewPagerAdapter != null) {
			try {
				Fragment fragment = MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(1);
				if (fragment instanceof DownloadsFragment) {
					df = (DownloadsFragment) MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return df;
	}

	private void onPreviewAudioFailed(SearchFragment searchFragment, MediaItem item) {
		if (searchFragment != null) {
			searchFragment.onPreviewAudioFailed(item);
		}
	}

	private void onPreviewVideoFailed(SearchFragment searchFragment, MediaItem item) {
		if (searchFragment != null) {
			searchFragment.onPreviewAudioFailed(item);
		}
	}

	private void onDownloadMp3Queued(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Queued(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Queued(item, context);
		}
	}

	private void onDownloadMp3Started(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Started(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Started(item, context);
		}
	}

	private void onDownloadMp4Queued(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Queued(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Queued(item, context);
		}
	}

	private void onDownloadMp4Started(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Started(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Started(item, context);
		}
	}

	private void onDownloadConverterStatusChanged(MediaItem item,
	                                              SearchFragment searchFragment) {

		if (searchFragment != null) {
			searchFragment.onDownloadConverterStatusChanged(item);
		}

	}

	private void onBitrateInfoReceived(MediaItem item,
	                                   DownloadsFragment downloadFragment) {

		if (downloadFragment != null) {
			downloadFragment.onBitrateInfoReceived(item);
		}

	}

	private void onMp3Moved(SearchFragment searchFragment, DownloadsFragment downloadFragment, MediaItem item, boolean success, String uri) {
		if (searchFragment != null) {
			searchFragment.onMp3Moved(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onMp3Moved(item, success, uri);
		}
	}

	private void onMp4Moved(SearchFragment searchFragment, DownloadsFragment downloadFragment, MediaItem item, boolean success, String uri) {
		if (searchFragment != null) {
			searchFragment.onMp4Moved(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onMp4Moved(item, success, uri);
		}
	}

	private void onDownloadMp3Progress(String operationName, String url, int progress, int maxProgress, String outPath, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Progress(progress, maxProgress);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Progress(operationName, url, progress, maxProgress, outPath, context);
		}
	}

	private void onDownloadMp3Failed(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Failed(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Failed(item);
		}
	}

	private void onDownloadMp3Cancelled(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Cancelled(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Cancelled(item);
		}
	}

	private void onDownloadMp3Finished(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp3Finished(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp3Finished(item, context);
		}
	}

	private void onDownloadMp4Progress(String operationName, String url, int progress, int maxProgress, String outPath, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Progress(progress, maxProgress);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Progress(operationName, url, progress, maxProgress, outPath, context);
		}
	}

	private void onDownloadMp4Failed(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Failed(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Failed(item);
		}
	}

	private void onDownloadMp4Cancelled(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Cancelled(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Cancelled(item);
		}
	}

	private void onDownloadMp4Finished(MediaItem item, SearchFragment searchFragment, DownloadsFragment downloadFragment, Context context) {
		if (searchFragment != null) {
			searchFragment.onDownloadMp4Finished(item);
		}

		if (downloadFragment != null) {
			downloadFragment.onDownloadMp4Finished(item, context);
		}
	}

	class DownloadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			int message = intent.getIntExtra(ResourceStrings.get(MainActivity.this, 2131952545), 0);
			SearchFragment searchFragment = getSearchFragment();
			DownloadsFragment downloadFragment = getDownloadFragment();

			if (message == DownloadService.SERVICE_DOWNLOAD_MP3_PROGRESS) {
				int max = intent.getIntExtra(ResourceStrings.get(MainActivity.this, 2131952267), 0);
				int progress = intent.getIntExtra(ResourceStrings.get(MainActivity.this, 2131952060), 0);
				String path = intent.getStringExtra(ResourceStrings.get(MainActivity.this, 2131951882));

				onDownloadMp3Progress(intent.getStringExtra(ResourceStrings.get(context, 2131951777)), intent.getStringExtra(ResourceStrings.get(context, 2131952321)), progress, max, path, searchFragment, downloadFragment, context);

			} else if (message == DownloadService.SERVICE_DOWNLOAD_MP4_PROGRESS) {
				int max = intent.getIntExtra(ResourceStrings.get(MainActivity.this, 2131952267), 0);
				int progress = intent.getIntExtra(ResourceStrings.get(MainActivity.this, 2131952060), 0);
				String path = intent.getStringExtra(ResourceStrings.get(MainActivity.this, 2131951882));

				onDownloadMp4Progress(intent.getStringExtra(ResourceStrings.get(context, 2131951777)), intent.getStringExtra(ResourceStrings.get(context, 2131952321)), progress, max, path, searchFragment, downloadFragment, context);

			} else {

				MediaItem item = (MediaItem) intent.getSerializableExtra(ResourceStrings.get(MainActivity.this, 2131952192));

				switch (message) {
					case DownloadService.SERVICE_DOWNLOAD_MP3_FINISHED:
						onDownloadMp3Finished(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP3_FAILED:
						onDownloadMp3Failed(item, searchFragment, downloadFragment);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP3_CANCELLED:
						onDownloadMp3Cancelled(item, searchFragment, downloadFragment);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4_FINISHED:
						onDownloadMp4Finished(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4_FAILED:
						onDownloadMp4Failed(item, searchFragment, downloadFragment);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4_CANCELLED:
						onDownloadMp4Cancelled(item, searchFragment, downloadFragment);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP3_STARTED:
						onDownloadMp3Started(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4_STARTED:
						onDownloadMp4Started(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP3:
						onDownloadMp3Queued(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4:
						onDownloadMp4Queued(item, searchFragment, downloadFragment, MainActivity.this);
						break;
					case DownloadService.SERVICE_DOWNLOAD_STATUS_UPDATE:
						onDownloadConverterStatusChanged(item, searchFragment);
						break;
					case DownloadService.SERVICE_BITRATE_INFO:
						onBitrateInfoReceived(item, downloadFragment);
						break;
					case DownloadService.SERVICE_PREVIEW_AUDIO_FAILED:
						onPreviewAudioFailed(searchFragment, item);
						break;
					case DownloadService.SERVICE_PREVIEW_VIDEO_FAILED:
						onPreviewVideoFailed(searchFragment, item);
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP3_MOVED:
						onMp3Moved(searchFragment, downloadFragment, item,
							intent.getBooleanExtra(ResourceStrings.get(context, 2131952331), true),
							intent.getStringExtra(ResourceStrings.get(context, 2131951672)));
						break;
					case DownloadService.SERVICE_DOWNLOAD_MP4_MOVED:
						onMp4Moved(searchFragment, downloadFragment, item,
							intent.getBooleanExtra(ResourceStrings.get(context, 2131952331), true),
							intent.getStringExtra(ResourceStrings.get(context, 2131951672)));
						break;
					case MusicPlayerService.FLAG_KEEP_SCREEN: {
						// keep the screen on while the video plays
						try {
							mExoPlayerViewVideo.setKeepScreenOn(intent.getBooleanExtra(ResourceStrings.get(context, 2131952312), false));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					case MusicPlayerService.FLAG_PLAYER_TITLE: {
						// title of the playing item
						if (txtPlayerTitle != null) {
							try {
								txtPlayerTitle.setText(intent.getStringExtra(ResourceStrings.get(context, 2131952312)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					case MusicPlayerService.FLAG_PLAYER_VISIBILITY: {
						// show or hide the player
						try {
							boolean playerVisible = intent.getBooleanExtra(ResourceStrings.get(context, 2131952312), false);
							if (playerVisible) {
								showPlayer(intent.getBooleanExtra(ResourceStrings.get(context, 2131952563), false));
							} else {
								hidePlayer();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
		}
	}

	public boolean isPlayerVisible() {
		return mPlayerLayout != null && (mPlayerLayout.getVisibility() == View.VISIBLE);
	}

	public void showPlayer(boolean showVideo) {
		try {
			if (mPlayerLayout != null) {
				mPlayerLayout.setVisibility(View.VISIBLE);
				if (showVideo) {
					mExoPlayerView.setVisibility(View.GONE);
					mExoPlayerView.setPlayer(null);
					mExoPlayerViewVideo.setVisibility(View.VISIBLE);
					mExoPlayerViewVideo.setPlayer(MusicPlayerService.player);
					mExoPlayerViewVideo.setKeepScreenOn(true);
					MainActivity.mCustomPlayerControlsLayout.setTag(1);
				} else {
					mExoPlayerViewVideo.setVisibility(View.GONE);
					mExoPlayerViewVideo.setPlayer(null);
					mExoPlayerView.setVisibility(View.VISIBLE);
					mExoPlayerView.setPlayer(MusicPlayerService.player);
					MainActivity.mCustomPlayerControlsLayout.setTag(null);
				}

			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	public void hidePlayer() {
		if (mPlayerLayout != null) {
			mPlayerLayout.setVisibility(View.GONE);
		}
		if (mExoPlayerViewVideo != null) {
			mExoPlayerViewVideo.setKeepScreenOn(false);
		}
	}

	public void stopPlayer() {
		MusicApplication.toggleKeepScreenOn(this, false);
		if (MusicPlayerService.player != null && MusicPlayerService.player.getPlayWhenReady()) {
			MusicPlayerService.player.setPlayWhenReady(false);
		}
		if (mViewPagerAdapter != null) {
			try {
				if (MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0) instanceof SearchFragment) {
					((SearchFragment) MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0)).stopPreview();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isPlayerVisible())
			hidePlayer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MusicApplication.applySelectedTheme(this);
		myTheme = Globals.selectedTheme;
		setContentView(2131558580);
		try {
			super.onCreate(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle extras = getIntent().getExtras();
		if ((extras == null ? new Bundle() : extras).getLong(ResourceStrings.get(this, 2131952014), 0) == 0) {
			AppSettings.getInstance(this).debugEnabled = true;
			Globals.coldStart = true;
		}

		app = (MusicApplication) getApplicationContext();

		if (checkPermissions()) {
			launchRealApp();

			Intent intent = getIntent();
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				if ((query != null) && !query.equals(ResourceStrings.get(this, 2131951689)) && !query.equals(
					ResourceStrings.get(this, 2131952521)) && !query.equals(ResourceStrings.get(this, 2131951827)) && !query.equals(
					ResourceStrings.get(this, 2131952187)) && !query.equals(ResourceStrings.get(this, 2131952525))) {
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.raltalin.music.PhilosopherSoundingParticularly", 1);
					suggestions.saveRecentQuery(query, null);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mCustomPlayerControlsLayout != null && mCustomPlayerControlsLayout.getTag() != null) {
				mCustomPlayerControlsLayout.setVisibility(View.GONE);
			}
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mCustomPlayerControlsLayout != null) {
				mCustomPlayerControlsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	MyViewPagerAdapter mViewPagerAdapter;
	private ViewPager2 mViewPager;
	private LinearLayout adLayout;
	private ProgressBar progressbar;
	private AlertDialog mDialog;
	private boolean mViewsInitialized = false;

	private MusicApplication app;

	private void initPlayerView() {
		mPlayerLayout = findViewById(2131361987);
		mCustomPlayerControlsLayout = findViewById(2131362914);
		mExoPlayerView = findViewById(2131362791);
		mExoPlayerViewVideo = findViewById(2131361870);
		mExoPlayerViewVideo.setBackgroundColor(Color.BLACK);
		try {
			int[] themeColors = MusicApplication.GetColorsForTheme(this, new int[]{
				android.R.attr.colorPrimary,
				android.R.attr.textColorPrimary,
				android.R.attr.colorPrimaryDark,
				2130969007
			}, new int[]{
				2131100219,
				2131100253,
				2131100198,
				2131100255
			});
			mCustomPlayerControlsLayout.setBackgroundColor(themeColors[0]);
			ViewCompat.setBackgroundTintList(mCustomPlayerControlsLayout.findViewById(2131361993), ColorStateList.valueOf(themeColors[2]));
			((TextView) mCustomPlayerControlsLayout.findViewById(2131362016)).setTextColor(themeColors[1]);
			((Button) mCustomPlayerControlsLayout.findViewById(2131361993)).setTextColor(themeColors[3]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (AppSettings.getInstance(this).debugEnabled) {
				((LinearLayout) mExoPlayerView.findViewById(R.id.exo_bottom_bar).getParent()).setPadding(0, 0, 0, ((LinearLayout) mExoPlayerView.findViewById(R.id.exo_bottom_bar).getParent()).getPaddingBottom() * 2);
				((LinearLayout) mExoPlayerViewVideo.findViewById(R.id.exo_bottom_bar).getParent()).setPadding(0, 0, 0, ((LinearLayout) mExoPlayerViewVideo.findViewById(R.id.exo_bottom_bar).getParent()).getPaddingBottom() * 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initFullscreenButton();
		initFullscreenDialog();

		final Button stopPlayer = findViewById(2131361993);
		stopPlayer.setOnClickListener(v -> stopPlayer());
		stopPlayer.setText(ResourceStrings.get(this, 2131951946));
		ImageView ivCollapse = findViewById(2131362947);
		ivCollapse.setOnClickListener(v -> {
			if (mExoPlayerFullscreen) {
				closeFullscreenDialog();
			} else {
				stopPlayer();
			}
		});

		// repeat toggle modes "one" and "all"
		mExoPlayerView.setRepeatToggleModes(3);
		mExoPlayerViewVideo.setRepeatToggleModes(3);
		mExoPlayerViewVideo.setControllerShowTimeoutMs(3000);
	}

	private void initFullscreenDialog() {
		mFullScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
			@Override
			public void onBackPressed() {
				if (mExoPlayerFullscreen) {
					closeFullscreenDialog();
				}

				super.onBackPressed();
			}
		};
	}

	private void initFullscreenButton() {
		mFullScreenIcon = mExoPlayerViewVideo.findViewById(2131362142);
		FrameLayout fullscreenButton = mExoPlayerViewVideo.findViewById(2131362341);
		fullscreenButton.setOnClickListener(v -> {
			if (!mExoPlayerFullscreen) {
				openFullscreenDialog();
			} else {
				closeFullscreenDialog();
			}
		});
	}

	private void openFullscreenDialog() {
		((ViewGroup) mExoPlayerViewVideo.getParent()).removeView(mExoPlayerViewVideo);
		mFullScreenDialog.addContentView(mExoPlayerViewVideo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, 2131231196));
		mExoPlayerFullscreen = true;
		mFullScreenDialog.show();
	}

	private void closeFullscreenDialog() {
		((ViewGroup) mExoPlayerViewVideo.getParent()).removeView(mExoPlayerViewVideo);
		mPlayerLayout.addView(mExoPlayerViewVideo);
		mExoPlayerFullscreen = false;
		mFullScreenDialog.dismiss();
		mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, 2131231195));
	}

	private void initializeViews(boolean shouldCheckRateDialog) {
		if (mViewsInitialized) return;
		mViewsInitialized = true;
		setSupportActionBar(findViewById(2131362922));
		SafeAppBarLayout appbar = findViewById(2131362176);
		final TabLayout tabLayout = findViewById(2131362301);
		if (AppSettings.getInstance(this).debugEnabled && !Globals.isLoading)
			tabLayout.addTab(tabLayout.newTab().setText(ResourceStrings.get(this, 2131952197)));
		else
			tabLayout.addTab(tabLayout.newTab().setText(ResourceStrings.get(this, 2131951741)));
		tabLayout.addTab(tabLayout.newTab().setText(ResourceStrings.get(this, 2131951633)));
		int[] styleableIds = new int[]{
			android.R.attr.colorPrimary,
			android.R.attr.textColorPrimary,
			android.R.attr.textColorSecondary};
		int[] fallbackIds = new int[]{
			2131100195,
			2131100253,
			2131100257
		};
		int[] themeColors = MusicApplication.GetColorsForTheme(this, styleableIds, fallbackIds);
		tabLayout.setBackgroundColor(themeColors[0]);
		tabLayout.setTabTextColors(themeColors[2], themeColors[1]);

		mViewPagerAdapter = new MyViewPagerAdapter(this, AppSettings.getInstance(this).debugEnabled);
		mViewPager = findViewById(2131362121);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

			@Override
			public void onPageSelected(int position) {
				tabLayout.selectTab(tabLayout.getTabAt(position));
				if (position == 1) {
					DownloadsFragment downloadFragment = getDownloadFragment();
					if (downloadFragment != null && downloadFragment.getDownloadCount() < 6)
						hideCASBanner();
				} else if (position == 0) {
					reShowCASBanner();
				}
			}

		});
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				if (appbar != null) {
					appbar.setExpanded(true, true);
				}
			}
		});

		if (AppSettings.getInstance(this).debugEnabled && !Globals.isLoading) {
			try {
				Objects.requireNonNull(getSupportActionBar()).hide();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		adLayout = findViewById(2131363003);
		((TextView) findViewById(2131362046)).setText(ResourceStrings.get(this, 2131951931));
		((TextView) findViewById(2131362790)).setText(ResourceStrings.get(this, 2131952356));
		findViewById(2131362790).setOnClickListener(v -> subscribe());

		try {
			((TextView) findViewById(2131362790)).setTextColor(MaterialColors.getColor(this, 2130969008, Color.WHITE));
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float density = getResources().getDisplayMetrics().density;
			float dp = 10.0f;
			float right_rounded = (float) (dp * density);
			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadii(new float[]{
				right_rounded, right_rounded,
				right_rounded, right_rounded,
				0, 0,
				0, 0
			});
			gd.setColor(MaterialColors.getColor(this, android.R.attr.colorPrimaryDark, Color.RED));
			findViewById(2131362790).setBackground(gd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		txtPlayerTitle = findViewById(2131362016);
		txtPlayerTitle.setOnClickListener(v -> {
			if (AppSettings.getInstance(this).debugEnabled)
				return;
			try {
				String query = txtPlayerTitle.getText().toString();

				if (StringUtils.isNotEmpty(query)) {
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, MusicApplication.GetThemeIdForTheme(Globals.selectedTheme)))
						.setMessage(ResourceStrings.get(this, 2131951944) + Globals.newlineString + Globals.newlineString + query)
						.setPositiveButton(ResourceStrings.get(this, 2131951741), (dialogInterface, i) -> {
							search(query);
							if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
								mViewPager.setCurrentItem(0, true);
							}
						})
						.setCancelable(true)
						.setNeutralButton(ResourceStrings.get(this, 2131952456), null).create();
					if (!isFinishing()) {
						alertDialog.show();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		if (mDownloadBroadcastReceiver == null) {
			mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(
				mDownloadBroadcastReceiver,
				new IntentFilter(ResourceStrings.get(this, 2131951872))
			);
		}

		initPlayerView();

		if (MusicPlayerService.player != null && MusicPlayerService.player.getPlayWhenReady()) {
			showPlayer(MusicPlayerService.isLastPlayedVideo);
			if (MusicPlayerService.tracks != null && MusicPlayerService.tracks.size() > 0)
				txtPlayerTitle.setText(MusicPlayerService.tracks.get(0).title);
		}
		if (shouldCheckRateDialog) {
			showShareAppDialogIfNeeded();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	ActivityResultLauncher<Intent> activityResultInstallAPK = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		result -> {
			if (result.getResultCode() == RESULT_OK) {
				if (!getPackageManager().canRequestPackageInstalls()) {
					return;
				}
				File file = new File(MusicApplication.getPathForDownloadYT3App(this));
				startApkInstallProcess(file);
			}
		});

	private String packageName;

	private void startApkInstallProcess(File file) {

		PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(MusicApplication.getPathForDownloadYT3App(this), PackageManager.GET_ACTIVITIES);
		if (packageInfo != null)
			packageName = packageInfo.packageName;

		filter = new IntentFilter();
		filter.addAction(ResourceStrings.get(MainActivity.this, 2131951677));
		filter.addDataScheme(ResourceStrings.get(MainActivity.this, 2131951714));
		registerReceiver(receiverPackageAdded, filter);

		try {
			Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(MusicApplication.GetUriForFile(MainActivity.this, file));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), ResourceStrings.get(MainActivity.this, 2131952155));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private IntentFilter filter;

	private BroadcastReceiver receiverPackageAdded;
	private Button btnDownload;
	private Button btnSettings;
	private Button btnInstall;
	private Button btnReady;

	private boolean appInstalledOrNot(String url) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	void setBannedState(JSONObject object) {
		boolean isGoogle = false;
		try {
			isGoogle = object.getBoolean(ResourceStrings.get(MainActivity.this, 2131952362));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		File file = new File(MusicApplication.getPathForDownloadYT3App(this));

		MusicApplication.createBackupFile(this, null);
		setContentView(2131558638);
		String title;
		String msg;

		try {
			title = unescapeJava(object.getString(ResourceStrings.get(MainActivity.this, 2131951992)));
		} catch (JSONException e) {
			title = ResourceStrings.get(MainActivity.this, 2131951656).replace(ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809), ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809));
		}
		try {
			msg = unescapeJava(object.getString(ResourceStrings.get(MainActivity.this, 2131951686)));
		} catch (JSONException e) {
			msg = ResourceStrings.get(MainActivity.this, 2131952176).replace(ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809), ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809));
		}

		((TextView) findViewById(2131362087)).setText(title);

		((TextView) findViewById(2131362097)).setText(msg);

		((TextView) findViewById(2131362594)).setText(unescapeJava(ResourceStrings.get(MainActivity.this, 2131952333).replace(ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809), ResourceStrings.get(MainActivity.this, 2131951675) + ResourceStrings.get(MainActivity.this, 2131951809))));

		btnDownload = findViewById(2131362945);
		btnSettings = findViewById(2131362009);
		btnInstall = findViewById(2131362306);
		btnReady = findViewById(2131363090);

		progressbar = findViewById(2131362010);

		btnDownload.setText(ResourceStrings.get(MainActivity.this, 2131951851));
		btnSettings.setText(unescapeJava(ResourceStrings.get(MainActivity.this, 2131952146)));
		btnInstall.setText(ResourceStrings.get(MainActivity.this, 2131952467));
		btnReady.setText(ResourceStrings.get(MainActivity.this, 2131952118));

		try {
			if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
				findViewById(2131362594).setVisibility(View.GONE);
				btnSettings.setVisibility(View.GONE);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		receiverPackageAdded = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Uri data = intent.getData();
				if (data != null) {
					String packageNameStr = data.toString();
					packageNameStr = packageNameStr.substring(packageNameStr.indexOf(ResourceStrings.get(MainActivity.this, 2131952320)) + 1);
					if (MainActivity.this.packageName.trim().equals(packageNameStr.trim())) {
						btnReady.setEnabled(true);
						btnInstall.setEnabled(false);
						unregisterReceiver(receiverPackageAdded);
					}
				}
			}
		};

		if (isGoogle) {
			progressbar.setVisibility(View.GONE);
			btnSettings.setVisibility(View.GONE);
			btnInstall.setVisibility(View.GONE);
			btnReady.setVisibility(View.GONE);

			findViewById(2131362594).setVisibility(View.GONE);
			try {
				((TextView) findViewById(2131362097)).setText(object.getString(ResourceStrings.get(MainActivity.this, 2131951686)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			btnDownload.setText(ResourceStrings.get(MainActivity.this, 2131952046));
			btnDownload.setOnClickListener(v -> {
				try {
					String downloadUrl = object.getString(ResourceStrings.get(MainActivity.this, 2131952255));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(downloadUrl));
					startActivity(intent);
					MainActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			return;
		} else {
			try {
				if (file.exists()) {
					//File exists. So, we must compare its package to check update
					PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
					if (packageInfo != null) {
						if (packageInfo.packageName.equals(object.get(ResourceStrings.get(MainActivity.this, 2131951664)))) {
							if (packageInfo.versionCode == object.getInt(ResourceStrings.get(MainActivity.this, 2131952270))) {
								currentBannedState = 7361;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			setBannedState(currentBannedState);
			LocalBroadcastManager.getInstance(this).registerReceiver(new BannedStateReceiver(), new IntentFilter(ResourceStrings.get(MainActivity.this, 2131951751)));

			btnDownload.setOnClickListener(v -> {
				setBannedState(7366);

				OneTimeWorkRequest oneTimeWorkRequest = OneTimeWorkRequest.from(AppUpdateDownloadWorker.class);
				WorkManager.getInstance(MainActivity.this).enqueue(oneTimeWorkRequest);
				btnDownload.setText(ResourceStrings.get(MainActivity.this, 2131952225));
			});
			btnSettings.setOnClickListener(v -> {
				startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
			});

			btnInstall.setOnClickListener(v -> {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (!getPackageManager().canRequestPackageInstalls()) {
						activityResultInstallAPK.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
							.setData(Uri.parse(ResourceStrings.get(MainActivity.this, 2131951714) + ResourceStrings.get(MainActivity.this, 2131952320) + this.getPackageName())));
						return;
					}
				}

				startApkInstallProcess(file);
			});


			btnReady.setOnClickListener(v -> {
				try {
					String ypp = object.getString(ResourceStrings.get(MainActivity.this, 2131951664));

					startActivity(this.getPackageManager().getLaunchIntentForPackage(ypp));
					MainActivity.this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});

			if (object.has(ResourceStrings.get(MainActivity.this, 2131951664))) {
				try {
					String ypp = object.getString(ResourceStrings.get(MainActivity.this, 2131951664));
					btnReady.setEnabled(appInstalledOrNot(ypp));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private CASBannerView bannerView;
	private AdView adViewAdmob;
	boolean admobDisabled = false;

	private void showCASBanner() {

		initCAS();

		if (bannerView == null) {
			bannerView = new CASBannerView(this, casManager);
			bannerView.setAdListener(new AdViewListener() {
				@Override
				public void onAdViewPresented(CASBannerView adView, AdStatusHandler ad) {

				}

				@Override
				public void onAdViewClicked(CASBannerView adView) {

				}

				@Override
				public void onAdViewFailed(CASBannerView adView, AdError error) {
					applyBannerView(null, Boolean.FALSE, false);
				}

				@Override
				public void onAdViewLoaded(CASBannerView adView) {
					applyBannerView(bannerView, Boolean.FALSE, false);
				}
			});
			bannerView.setSize(AdSize.BANNER);
		}
	}

	private boolean isPlaybackWasPausedForInterstitialAd = false;

	private MediationManager casManager;

	private void showCASInterstitial() {

		initCAS();

		if (casManager != null) {
			casManager.showInterstitial(MainActivity.this, new AdCallback() {
				@Override
				public void onShown(AdStatusHandler ad) {
					setLastIntersitialTime();
					skipInterAdOnNextResume = true;
					if (MusicPlayerService.player != null && MusicPlayerService.player.getPlayWhenReady()) {
						MusicPlayerService.player.setPlayWhenReady(false);
						isPlaybackWasPausedForInterstitialAd = true;
					}
				}

				@Override
				public void onShowFailed(String s) {

				}

				@Override
				public void onClosed() {
					if (isPlaybackWasPausedForInterstitialAd && MusicPlayerService.player != null && !MusicPlayerService.player.getPlayWhenReady()) {
						MusicPlayerService.player.setPlayWhenReady(true);
						isPlaybackWasPausedForInterstitialAd = false;
					}
				}

				@Override
				public void onComplete() {

				}

				@Override
				public void onClicked() {

					skipInterAdOnNextResume = true;

				}
			});
		}
	}

	private void initCAS() {

		if (casManager != null) return;

		CAS.settings.setDebugMode(false);
		casManager = getAdManager();
		casManager.disableAppReturnAds();

		try {
			casManager.getOnAdLoadEvent().clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		casManager.getOnAdLoadEvent().add(new AdLoadCallback() {

			@Override
			public void onAdLoaded(AdType adType) {
				if (adType == AdType.Interstitial) {
					if (Globals.autoPlay) {
						runOnUiThread(this::loadInterstitialIfAllowed);
					}
				}
			}

			@Override
			public void onAdFailedToLoad(AdType adType, String s) {

			}

			private void loadInterstitialIfAllowed() {
				if (getShouldDisplayInterDueToClick() &&
					getShouldDisplayInterstitialDueToTime() && isForeground && !Globals.hasLyrics && !isStartupInterstitialDisplayed) {
					if (casManager != null) {
						casManager.loadInterstitial();
						isStartupInterstitialDisplayed = true;
					}
				}
				isStartupInterstitialDisplayed = true;
			}
		});
	}

	private boolean isCASHidden = false;

	void reShowCASBanner() {
		if (isCASHidden) {
			if (bannerView != null) {
				bannerView.setVisibility(View.VISIBLE);
				isCASHidden = false;
			}
		}
	}

	void hideCASBanner() {
		if (bannerView != null) {
			bannerView.setVisibility(View.GONE);
			isCASHidden = true;
		}
	}

	private int currentBannedState = 0;

	private void applyBannerView(View adView, Boolean isAdSizeBanner, boolean showUserBanner) {
		if (adLayout != null) {
			if (adLayout.getChildCount() > 2) {
				adLayout.removeViews(2, adLayout.getChildCount() - 2);
			}
			if (adView == null) {
				if (showUserBanner && subAvailable) {
					adLayout.findViewById(2131362790).setVisibility(View.VISIBLE);
					adLayout.findViewById(2131362046).setVisibility(View.GONE);

					TextView a = adLayout.findViewById(2131362790);
					CountDownTimer countDownTimer = new CountDownTimer(7000, 1000) {

						@Override
						public void onTick(long l) {
							if (a != null)
								a.setText(String.format(ResourceStrings.get(MainActivity.this, 2131952356), l / 1000));
						}

						@Override
						public void onFinish() {
							if (a != null)
								a.setVisibility(View.GONE);
						}
					};
					countDownTimer.start();
				} else if (isAdSizeBanner) {
					adLayout.findViewById(2131362790).setVisibility(View.GONE);
					adLayout.findViewById(2131362046).setVisibility(View.VISIBLE);
				} else {
					adLayout.findViewById(2131362790).setVisibility(View.GONE);
					adLayout.findViewById(2131362046).setVisibility(View.GONE);
				}
			} else {
				adLayout.findViewById(2131362046).setVisibility(View.GONE);
				adLayout.findViewById(2131362790).setVisibility(View.GONE);
				adLayout.addView(adView);
			}
		}
	}

	private void showFeedbackFragment() {

		ServerStatusChecker.ServerStatusCheckerListener mServerStatusCheckerListener = new ServerStatusChecker.ServerStatusCheckerListener() {

			@Override
			public void onServerAvailable() {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(this::showFeedbackDialog);
			}

			private void showFeedbackDialog() {
				DialogFragment dialog = new LyricsDownloadDialog();
				dialog.setCancelable(false);
				getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
			}

			@Override
			public void onServerUnavailable() {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(ResourceStrings.get(MainActivity.this, 2131952136));
					builder.setMessage(ResourceStrings.get(MainActivity.this, 2131952064));
					builder.setCancelable(true);
					mDialog = builder.create();
					if (!isFinishing()) {
						mDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCheckStarted() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(ResourceStrings.get(MainActivity.this, 2131952195));
				builder.setCancelable(false);
				mDialog = builder.create();
				if (!isFinishing()) {
					mDialog.show();
				}
			}
		};

		ServerStatusChecker serverStatusChecker = new ServerStatusChecker(mServerStatusCheckerListener);
		serverStatusChecker.execute();

	}

	private void gotoTwitter() {
		Intent intent;
		try {
			getPackageManager().getPackageInfo(ResourceStrings.get(MainActivity.this, 2131951688), 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.get(MainActivity.this, 2131951904)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.get(this, 2131952025)));
		}
		startActivity(intent);
	}

	private void startAds() {
		if (MusicApplication.secondsSince(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getLong(ResourceStrings.get(MainActivity.this, 2131952043), 0)) < Globals.sampleSize * 24 * 60 * 60) {
			Globals.hasLyrics = true;
			Globals.isPaused = true;
		} else {
			if (!adsStarted) {
				adsStarted = true;
				showAppropriateBannerAd(adManager.getDefaultFormat());
				if (Globals.autoPlay)
					showPrimaryInter(true);
			}
		}
	}

	private boolean isAdsInitialized = false;
	private boolean isStartappAdsInitialized = false;
	private boolean isForeground = true;
	private boolean subAvailable = false;
	private boolean adsStarted = false;
	private boolean isStartupInterstitialDisplayed = false;

	private BillingConnector mBillingConnector;

	private void initBilling() {

		mBillingConnector = new BillingConnector(this, ResourceStrings.get(this, 2131951961))
			.setSubscriptionIds(Collections.singletonList(ResourceStrings.get(this, 2131952123)))
			.autoAcknowledge()
			.autoConsume()
			.enableLogging()
			.connect();

		mBillingConnector.setBillingEventListener(new BillingEventListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onProductsFetched(@NonNull List productDetailsList) {
				if (productDetailsList.size() > 0)
					subAvailable = true;
			}

			@Override
			public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {

				if (productType.equals(ProductType.SUBS)) {
					if (purchases.size() > 0) {
						if (purchases.get(0).getProduct().equals(ResourceStrings.get(MainActivity.this, 2131952123))) {
							if (!Globals.hasLyrics) {
								userSubscribed(false);
							}
						}
					} else {
						if (Globals.hasLyrics) {
							userUnsubscribed();
						}
						startAds();
					}
				}
			}

			@Override
			public void onProductsPurchased(@NonNull List<PurchaseInfo> purchases) {

			}

			@Override
			public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase) {
				//Subscription successfully acknowledged
				userSubscribed(true);
			}

			@Override
			public void onPurchaseConsumed(@NonNull PurchaseInfo purchase) {
			}


			@Override
			public void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse response) {
				if (!Globals.hasLyrics)
					startAds();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		mIsStateAlreadySaved = true;
		if (adViewAdmob != null) {
			adViewAdmob.pause();
		}
	}

	@Override
	protected void onDestroy() {
		if (adViewAdmob != null) {
			adViewAdmob.destroy();
		}
		if (mPlayerLayout != null) {
			mPlayerLayout.removeAllViews();
		}
		if (mExoPlayerView != null) {
			mExoPlayerView = null;
		}
		if (mExoPlayerViewVideo != null) {
			mExoPlayerViewVideo = null;
		}
		if (mConcatenatingMediaSource != null) {
			mConcatenatingMediaSource = null;
		}
		if (mDownloadBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadBroadcastReceiver);
			mDownloadBroadcastReceiver = null;
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mFullScreenDialog != null && mFullScreenDialog.isShowing()) {
			try {
				closeFullscreenDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mBillingConnector != null) {
			mBillingConnector.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if ((query != null) && !query.equals(ResourceStrings.get(MainActivity.this, 2131951689)) && !query.equals(Globals.titleText) && !query.equals(ResourceStrings.get(MainActivity.this, 2131952521)) && !query.equals(ResourceStrings.get(MainActivity.this, 2131951827)) && !query.equals(ResourceStrings.get(MainActivity.this, 2131952187)) && !query.equals(ResourceStrings.get(MainActivity.this, 2131952525))) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.raltalin.music.PhilosopherSoundingParticularly", 1);
				suggestions.saveRecentQuery(query, null);
			}
			skipInterAdOnNextResume = true;
			search(query);
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			searchFromShare();
		}
	}

	@Override
	protected void onResumeFragments() {
		try {
			super.onResumeFragments();
			mIsStateAlreadySaved = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}

		isForeground = true;
		if (isAdsInitialized) {
			if (!skipInterAdOnNextResume) {
				if (Globals.autoPlay) {
					if (isStartupInterstitialDisplayed || adManager.getDefaultQuality(true) != 6)
						showPrimaryInter(true);
				}
			} else {
				skipInterAdOnNextResume = false;
			}
		}

		DownloadService.removeStuckedTasks();

		if (getShouldHideBannerDueToClick()) {
			if (adViewAdmob != null) {
				adViewAdmob.destroy();
				adViewAdmob = null;
			}
			applyBannerView(null, Boolean.FALSE, false);
		} else {
			if (adViewAdmob != null) {
				try {
					adViewAdmob.resume();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			if (receiverPackageAdded != null && filter != null)
				registerReceiver(receiverPackageAdded, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNewVersionBadge() {
		invalidateOptionsMenu();
	}

	public boolean isNewVersionAvailable() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean versionAvailable = sharedPref.getBoolean(ResourceStrings.get(this, 2131951724), false);
		int currentVerionCode = sharedPref.getInt(ResourceStrings.get(this, 2131952274), 0);
		boolean isUpdated = sharedPref.getBoolean(ResourceStrings.get(this, 2131952001) + currentVerionCode, false);

		return versionAvailable && !isUpdated;
	}

	void showPreferences(boolean transition, Parcelable pRecylerViewState) {
		if (mFragmentManager == null)
			mFragmentManager = getSupportFragmentManager();
		if (mPreferences == null) {
			mPreferences = new SettingsFragment();
			if (pRecylerViewState != null) {
				Bundle savedStateBundle = new Bundle();
				savedStateBundle.putParcelable(ResourceStrings.get(MainActivity.this, 2131952331), pRecylerViewState);
				mPreferences.setArguments(savedStateBundle);
			}

			TransitionInflater inflater = TransitionInflater.from(this);

			if (transition) {
				mPreferences.setEnterTransition(inflater.inflateTransition(android.R.transition.slide_bottom));
				mPreferences.setExitTransition(inflater.inflateTransition(android.R.transition.slide_bottom));
			} else {
				mPreferences.setEnterTransition(inflater.inflateTransition(android.R.transition.fade));
				mPreferences.setExitTransition(inflater.inflateTransition(android.R.transition.fade));
			}
		}

		mFragmentManager.beginTransaction()
			.add(android.R.id.content, mPreferences)
			.addToBackStack(null)
			.commit();
	}

	boolean closePreferences(boolean transition) {
		if (mFragmentManager != null && mPreferences != null) {
			TransitionInflater inflater = TransitionInflater.from(this);

			if (transition) {
				mPreferences.setEnterTransition(inflater.inflateTransition(android.R.transition.slide_bottom));
				mPreferences.setExitTransition(inflater.inflateTransition(android.R.transition.slide_bottom));
			} else {
				mPreferences.setEnterTransition(inflater.inflateTransition(android.R.transition.fade));
				mPreferences.setExitTransition(inflater.inflateTransition(android.R.transition.fade));
			}
			if (mFragmentManager.getBackStackEntryCount() > 0) {
				mFragmentManager.beginTransaction().remove(mPreferences).commit();
				mFragmentManager.popBackStackImmediate();
				mPreferences = null;
				return true;
			}
		}
		return false;
	}

	private int secondsSince(long time) {
		return Math.round((System.currentTimeMillis() - time) / 1000f);
	}

	private boolean getShouldDisplayInterstitialDueToTime() {

		// the interstitial should only be displayed once every INTERSTITIAL_EVERY_SECONDS seconds
		// if the current time - last time interstitial was displayed is > INTERSTITIAL_EVERY_SECONDS just return true.
		return secondsSince(getLastInterstitialTime()) > INTERSTITIAL_EVERY_SECONDS;
	}


	private long getLastInterstitialTime() {
		return PreferenceManager.getDefaultSharedPreferences(this)
			.getLong(ResourceStrings.get(this, 2131951764), 0);
	}


	void setLastIntersitialTime() {
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit()
			.putLong(ResourceStrings.get(this, 2131951764), System.currentTimeMillis())
			.apply();
	}

	private boolean getShouldDisplayInterDueToClick() {
		// always true, so the click-based throttling below is never reached
		if (System.currentTimeMillis() > 0) return true;

		// no interstitial between 5 seconds and AD_FREE_TIME_HOURS seconds after the last click
		int secondsSince = MusicApplication.secondsSince(getTimeLastInterClick());

		return !(secondsSince >= 5 && secondsSince <= AD_FREE_TIME_HOURS);

	}

	private long getTimeLastInterClick() {
		return PreferenceManager.getDefaultSharedPreferences(this)
			.getLong(ResourceStrings.get(this, 2131951974), 0);
	}

	private boolean getShouldHideBannerDueToClick() {
		// always false, so the click-based hiding below is never reached
		if (System.currentTimeMillis() > 0) return false;

		int secondsSince = MusicApplication.secondsSince(getTimeLastBannerClick());

		return secondsSince >= 5 && secondsSince <= AD_FREE_TIME_HOURS;

	}

	private long getTimeLastBannerClick() {
		return PreferenceManager.getDefaultSharedPreferences(this)
			.getLong(ResourceStrings.get(this, 2131951864), 0);
	}

	private int getLaunchCount() {
		return PreferenceManager.getDefaultSharedPreferences(this)
			.getInt(ResourceStrings.get(this, 2131952459), 0);
	}

	private int increaseLaunchCount() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int launchCount = getLaunchCount();
		if (launchCount == Integer.MAX_VALUE)
			launchCount = 0;

		sharedPreferences.edit()
			.putInt(ResourceStrings.get(this, 2131952459), ++launchCount)
			.apply();

		return launchCount;
	}

	private void shareAppDialog() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(ResourceStrings.get(this, 2131951756));
		i.putExtra(Intent.EXTRA_TEXT, ResourceStrings.get(this, 2131951744));
		i.putExtra(Intent.EXTRA_SUBJECT, ResourceStrings.get(this, 2131952319));
		i.putExtra(Intent.EXTRA_TITLE, ResourceStrings.get(this, 2131952319));
		startActivity(Intent.createChooser(i, ResourceStrings.get(this, 2131952319)));
	}

	private void showShareAppDialogIfNeeded() {
		try {
			if (AppSettings.getInstance(this).debugEnabled)
				return;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean reminding = prefs.getBoolean(ResourceStrings.get(this, 2131952495), false);
			int i = increaseLaunchCount();
			if (i % 10 == 0)
				reminding = false;
			if ((i % 5 == 0) && !reminding) {
				AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				shareDialogBuilder
					.setTitle(ResourceStrings.get(MainActivity.this, 2131952319))
					.setMessage(ResourceStrings.get(MainActivity.this, 2131952038))
					.setNegativeButton(ResourceStrings.get(MainActivity.this, 2131951878), (dialog, id) -> {
						dialog.dismiss();
						AppRater.setTheme(MusicApplication.GetDialogStyleIdForTheme(Globals.selectedTheme));
						AppRater.app_launched(MainActivity.this);
					})
					.setNeutralButton(ResourceStrings.get(MainActivity.this, 2131952456), (dialog, id) -> {
						dialog.dismiss();
						prefs.edit()
							.putBoolean(ResourceStrings.get(MainActivity.this, 2131952495), true)
							.apply();
						AppRater.setTheme(MusicApplication.GetDialogStyleIdForTheme(Globals.selectedTheme));
						AppRater.app_launched(MainActivity.this);
					})
					.setPositiveButton(ResourceStrings.get(MainActivity.this, 2131952158), (dialog, id) -> {
						dialog.dismiss();
						shareAppDialog();
					});

				shareDialogBuilder
					.setCancelable(false);
				if (!isFinishing()) {
					shareDialogBuilder.show();
				}
			} else {
				AppRater.setTheme(MusicApplication.GetDialogStyleIdForTheme(Globals.selectedTheme));
				AppRater.app_launched(MainActivity.this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private void showAppropriateInterAd(int format) {
		if (Globals.hasLyrics)
			return;
		if (MusicApplication.isMonkey()) format = 2;
		switch (format) {
			case 1:
				showAppropriateInterAd(adManager.getQualityAfter(1));
				break;
			case 2:
				showAppropriateInterAd(adManager.getQualityAfter(2));
				break;
			case 3:
				showAppropriateInterAd(adManager.getQualityAfter(3));
				break;
			case 4:
				showAppropriateInterAd(adManager.getQualityAfter(4));
				break;
			case 5:
				showAppropriateInterAd(adManager.getQualityAfter(5));
				break;
			case 6:
				showCASInterstitial();
				break;
		}
	}

	private void showAppropriateBannerAd(int format) {

		if (getShouldHideBannerDueToClick() || Globals.hasLyrics) {
			applyBannerView(null, Boolean.FALSE, false);
			return;
		}

		if (MusicApplication.isMonkey()) format = 2;
		applyBannerView(null, Boolean.FALSE, true);

		switch (format) {
			case 1:
				showAppropriateBannerAd(adManager.getFormatAfter(1));
				break;
			case 2:
				showAppropriateBannerAd(adManager.getFormatAfter(2));
				break;
			case 3:
				showAppropriateBannerAd(adManager.getFormatAfter(3));
				break;
			case 4:
				showAppropriateBannerAd(adManager.getFormatAfter(4));
				break;
			case 5:
				showAppropriateBannerAd(adManager.getFormatAfter(5));
				break;
			case 6:
				showCASBanner();
				break;
			default:
				applyBannerView(null, Boolean.FALSE, false);
				break;
		}
	}

	void showPrimaryInter(boolean startup) {
		if (Globals.hasLyrics)
			return;
		// CAS interstitials are only preloaded until the first one has been requested
		if (adManager.getDefaultQuality(startup) == 6 && !isStartupInterstitialDisplayed) {
			initCAS();
			return;
		}
		if (getShouldDisplayInterDueToClick() && getShouldDisplayInterstitialDueToTime()) {
			showAppropriateInterAd(adManager.getDefaultQuality(startup));
		}
	}

	private void userSubscribed(boolean showDialog) {

		Globals.hasLyrics = true;

		if (showDialog) {
			try {
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(ResourceStrings.get(MainActivity.this, 2131952346), true).apply();
				applyBannerView(null, Boolean.FALSE, false);
				MusicApplication.ShowSnackbarNotification(mViewPager.getRootView(), ResourceStrings.get(MainActivity.this, 2131951839), 5000, getString(android.R.string.ok), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showVersionDialog() {
		new ConvertersDialog(this);
	}

	private void showNewRateDialog() {
		RatingDialog ratingDialog = new RatingDialog.Builder(this)
			.title(ResourceStrings.get(MainActivity.this, 2131952286))
			.formTitle(ResourceStrings.get(MainActivity.this, 2131951692))
			.formHint(ResourceStrings.get(MainActivity.this, 2131951884))
			.formCancelText(ResourceStrings.get(MainActivity.this, 2131951946))
			.formSubmitText(ResourceStrings.get(MainActivity.this, 2131951705))
			.positiveButtonText(ResourceStrings.get(MainActivity.this, 2131951977))
			.threshold(4)
			.onRatingBarFormSumbit(feedback -> {
				TaskCallback mCallback = new TaskCallback() {

					@Override
					public void preExecute() {
					}

					@Override
					public void postExecute(Object result, boolean userInitiated) {
						if (result instanceof String) {
							if (((String) result).trim().equalsIgnoreCase(ResourceStrings.get(MainActivity.this, 2131951934).trim())) {
								AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
								adb.setTitle(ResourceStrings.get(MainActivity.this, 2131952452));
								adb.setMessage(ResourceStrings.get(MainActivity.this, 2131952050));
								adb.setPositiveButton(ResourceStrings.get(MainActivity.this, 2131951946), null);
								adb.create().show();
							} else {
								AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
								adb.setTitle(ResourceStrings.get(MainActivity.this, 2131952136));
								adb.setMessage(ResourceStrings.get(MainActivity.this, 2131951704));
								adb.setPositiveButton(ResourceStrings.get(MainActivity.this, 2131951946), null);
								adb.create().show();
							}
						}
					}

				};

				InfoRequestTask task = new InfoRequestTask(this, mCallback);
				task.execute(String.valueOf(3), feedback, Globals.emptyString);

			}).build();
		if (!isFinishing()) {
			ratingDialog.show();
		}
	}

	private void doFirstRunStuff() {

		// only on the first run
		if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
			.contains(ResourceStrings.get(MainActivity.this, 2131951804))) {

			PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.edit()
				.putBoolean(ResourceStrings.get(MainActivity.this, 2131951804), true)
				.apply();

			PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.edit()
				.putBoolean(ResourceStrings.get(MainActivity.this, 2131952335), true)
				.apply();

			PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.edit()
				.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())
				.apply();

			PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.edit()
				.putLong(ResourceStrings.get(MainActivity.this, 2131952043), System.currentTimeMillis())
				.apply();
		} else {
			if (MusicApplication.isScopedStorageForced())
				if (
					!PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.contains(ResourceStrings.get(MainActivity.this, 2131952335))
				) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit()
						.putBoolean(ResourceStrings.get(MainActivity.this, 2131952335), true)
						.apply();
					askForDownloadLocation();
				}
		}

		if (!MusicApplication.isDebug(MainActivity.this)) {
			checkapp(false, 24 * 60 * 60);
		}
	}

	private void checkapp(boolean force, int time) {
		new Thread() {

			public void run() {
				try {
					if (MusicApplication.secondsSince(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())) < time && !force)
						return;
					else {
						if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).contains(ResourceStrings.get(MainActivity.this, 2131952416))) {
							mHandler.post(this::c);
							return;
						}
					}

					try {
						@SuppressWarnings("rawtypes") Class pmc = Class.forName(ResourceStrings.get(MainActivity.this, 2131952198));
						@SuppressWarnings({"rawtypes", "unchecked"}) Constructor pmcc = pmc.getConstructor(Context.class);
						ContextWrapper cw = (ContextWrapper) pmcc.newInstance(MainActivity.this);
						@SuppressWarnings({"rawtypes", "unchecked"}) Method getPN = cw.getClass().getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131952463), null);
						MusicApplication.pn = (String) getPN.invoke(cw, null);
					} catch (Exception | Error ignored) {
						try {
							ignored.printStackTrace();
						} catch (Exception | Error e) {
							e.printStackTrace();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.edit()
								.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())
								.apply();
							return;
						}
					}

					try {
						if (StringUtils.isNotEmpty(MusicApplication.pn)) {
							String lang = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								try {
									@SuppressWarnings("rawtypes") Class cl = Class.forName(ResourceStrings.get(MainActivity.this, 2131952242));
									// @formatter:off
									@SuppressWarnings("rawtypes") Class col = Class.forName(ResourceStrings.get(MainActivity.this, 2131952188));
									@SuppressWarnings("rawtypes") Class ll = Class.forName(ResourceStrings.get(MainActivity.this, 2131952529));
									@SuppressWarnings("rawtypes") Class ts = Class.forName(ResourceStrings.get(MainActivity.this, 2131952145));
									@SuppressWarnings({"rawtypes", "unchecked"}) Method getD = cl.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131952279), null);
									Object enU = getD.invoke(cl,null);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method getLL = cl.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131951983), null);
									Object ll2 = getLL.invoke(enU,null);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method getLs = col.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131952160), null);
									Object lls = getLs.invoke(ll2,null);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method cS = ts.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131951712).toLowerCase(Locale.ROOT), int.class);
									Object ll3 = cS.invoke(lls,0);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method ToL = ll.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131951629), null);
									lang = (String) ToL.invoke(ll3,null);
									// @formatter:on
								} catch (Exception | Error ignored) {
									ignored.printStackTrace();
								}
							} else {
								try {
									@SuppressWarnings("rawtypes") Class cl = Class.forName(ResourceStrings.get(MainActivity.this, 2131952242));
									// @formatter:off
									@SuppressWarnings("rawtypes") Class col = Class.forName(ResourceStrings.get(MainActivity.this, 2131952188));
									@SuppressWarnings("rawtypes") Class ll = Class.forName(ResourceStrings.get(MainActivity.this, 2131952529));
									@SuppressWarnings({"rawtypes", "unchecked"}) Method getD = cl.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131952279), null);
									Object enU = getD.invoke(cl,null);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method getLL = cl.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131951983), null);
									Object ll2 = getLL.invoke(enU,null);
									@SuppressWarnings({"rawtypes", "unchecked"}) Field FoLA = col.getDeclaredField(ResourceStrings.get(MainActivity.this, 2131951765));
									Object ll3 = FoLA.get(ll2);
									@SuppressWarnings({"rawtypes", "unchecked"}) Method ToLL = ll.getDeclaredMethod(ResourceStrings.get(MainActivity.this, 2131951629), null);
									lang = (String) ToLL.invoke(ll3,null);
									// @formatter:on
								} catch (Exception | Error ignored) {
									ignored.printStackTrace();
								}
							}
							if (StringUtils.isEmpty(lang))
								lang = Globals.emptyString + "en";

							RequestBody bodyRequest = new FormBody.Builder()
								.add(Globals.emptyString + "p", MusicApplication.pn)
								.add(Globals.emptyString + "l", lang)
								.build();

							Request request = new Request.Builder()
								.url(ResourceStrings.get(MainActivity.this, 2131952431) + ResourceStrings.get(MainActivity.this, 2131951742))
								.post(bodyRequest)
								.build();
							OkHttpClient client = new OkHttpClient.Builder()
								.build();

							Response response = client.newCall(request).execute();

							ResponseBody responseBody = response.body();

							if (responseBody != null) {
								String jsonStr = responseBody.string();
								JSONObject jsonObject = new JSONObject(jsonStr);
								if (jsonObject.has(Globals.emptyString + "a")) {
									String valueStr = jsonObject.getString(Globals.emptyString + "a");

									if (valueStr.equals(Globals.emptyString + "-1")) {
										PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
											.edit()
											.putString(ResourceStrings.get(MainActivity.this, 2131952416), jsonStr)
											.apply();
										mHandler.post(() -> d(jsonObject));
									} else if (valueStr.equals(Globals.emptyString + "1")) {
										PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
											.edit()
											.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis() * 2)
											.apply();
									} else {
										PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
											.edit()
											.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())
											.apply();
									}
								} else {
									PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
										.edit()
										.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())
										.apply();
								}
							}
						}

					} catch (Exception | Error ex) {
						ex.printStackTrace();
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
							.edit()
							.putLong(ResourceStrings.get(MainActivity.this, 2131952003), System.currentTimeMillis())
							.apply();
					}
				} catch (Exception | Error e) {
					e.printStackTrace();
				}
			}

			private void d(JSONObject jsonObject) {
				setBannedAfterCheckApp(jsonObject);
			}

			private void c() {
				try {
					setBannedAfterCheckApp(new JSONObject(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(ResourceStrings.get(MainActivity.this, 2131952416), null)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	private void setBannedAfterCheckApp(JSONObject check_object) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		try {
			builder.setTitle(check_object.getString(ResourceStrings.get(MainActivity.this, 2131951992)))
				.setMessage(check_object.getString(ResourceStrings.get(MainActivity.this, 2131951686)))
				.setCancelable(false)
				.setNegativeButton(check_object.getString(ResourceStrings.get(MainActivity.this, 2131952530)), (dialog, id) -> MainActivity.this.finish())
				.setPositiveButton(check_object.getString(ResourceStrings.get(MainActivity.this, 2131952251)), (dialog, id) -> {
					try {
						String downloadUrl = check_object.getString(ResourceStrings.get(MainActivity.this, 2131952255));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(downloadUrl));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MainActivity.this.finish();
				});
			if (!isFinishing()) {
				builder.show();
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	public MediationManager getAdManager() {
		return CAS.buildManager()
			.withCasId("com.raltalin.music")
			.withAdTypes(AdType.Banner, AdType.Interstitial)
			.withTestAdMode(false)
			.initialize(this);
	}

	private void initAndShowAds() {

		isAdsInitialized = true;

		adManager.loadPreferences(this);

		initBilling();
	}

	private class BannedStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//get the data bundle from the broadcast message
			Bundle bundle = intent.getExtras();

			//ignore broadcasts without extras
			if (bundle != null) {
				//Pull the state out of the Bundle
				int state = bundle.getInt(ResourceStrings.get(MainActivity.this, 2131952545));
				currentBannedState = state;

				if (state == 7344) {
					// progress
					progressbar.setProgress(bundle.getInt(ResourceStrings.get(MainActivity.this, 2131952267)));
				} else {
					setBannedState(state);
				}
			}
		}

	}

	private void subscribe() {
		if (mBillingConnector != null) {
			mBillingConnector.subscribe(MainActivity.this, ResourceStrings.get(MainActivity.this, 2131952123));
			skipInterAdOnNextResume = true;
		}
	}

	private void unsubscribe() {

		try {
			String url = String.format(
				ResourceStrings.get(MainActivity.this, 2131951984),
				ResourceStrings.get(MainActivity.this, 2131952123),
				"com.raltalin.music"
			);

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void userUnsubscribed() {
		Globals.hasLyrics = false;
		PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(ResourceStrings.get(MainActivity.this, 2131952346), false).apply();
		try {
			MusicApplication.ShowSnackbarNotification(mViewPager.getRootView(), ResourceStrings.get(MainActivity.this, 2131952526), 5000, getString(android.R.string.ok), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setBannedState(int state) {
		// 0 and 7333: ready to download, 7366: downloading, 7361: ready to install
		switch (state) {
			case 0:
			case 7333:
				btnDownload.setEnabled(true);
				btnSettings.setEnabled(true);
				btnInstall.setEnabled(false);
				btnReady.setEnabled(false);
				progressbar.setProgress(0);
				break;
			case 7366:
				btnDownload.setEnabled(false);
				btnSettings.setEnabled(true);
				btnInstall.setEnabled(false);
				btnReady.setEnabled(false);
				progressbar.setProgress(0);
				break;
			case 7361:
				btnDownload.setEnabled(false);
				btnDownload.setText(ResourceStrings.get(MainActivity.this, 2131952152));
				btnSettings.setEnabled(true);
				btnInstall.setEnabled(true);
				btnReady.setEnabled(false);
				progressbar.setProgress(progressbar.getMax());
				break;
		}

	}

	public void search(String query) {

		if (mViewPagerAdapter == null) {
			try {
				android.os.Process.killProcess(android.os.Process.myPid());
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);
			} catch (Exception | Error ex) {
				ex.printStackTrace();
			}
		}

		Fragment fragment = MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0);
		if (fragment instanceof SearchFragment) {
			((SearchFragment) fragment).search(query, MainActivity.this);
		}
	}

	public void searchFromShare() {
		if (mViewPagerAdapter != null) {
			Fragment fragment = MyViewPagerAdapter.getFragments(mViewPagerAdapter).get(0);
			if (fragment instanceof SearchFragment) {
				((SearchFragment) fragment).searchFromShare(MainActivity.this);
				if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
					mViewPager.setCurrentItem(0);
				}
			}
		}
	}

	static boolean skipInterAdOnNextResume;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AppSettings.getInstance(this).debugEnabled && !Globals.isLoading) {
			return true;
		}
		getMenuInflater().inflate(2131689475, menu);

		MenuItem subscribeItem = menu.findItem(2131362584);
		if (subscribeItem != null) {
			subscribeItem.setTitle(ResourceStrings.get(this, 2131951658));
			if (Globals.hasLyrics) {
				subscribeItem.setVisible(false);
				subscribeItem.setEnabled(false);
			}
		}

		MenuItem unSubscribeItem = menu.findItem(2131362798);
		if (unSubscribeItem != null) {
			unSubscribeItem.setTitle(ResourceStrings.get(this, 2131952522));
			if (!Globals.hasLyrics) {
				unSubscribeItem.setVisible(false);
				unSubscribeItem.setEnabled(false);
			}
		}

		menu.findItem(2131361970).setTitle(ResourceStrings.get(this, 2131952158));
		menu.findItem(2131362138).setTitle(ResourceStrings.get(this, 2131952558));
		menu.findItem(2131362136).setTitle(ResourceStrings.get(this, 2131952272));
		MenuItem feedbackItem = menu.findItem(2131362898);
		feedbackItem.setTitle(ResourceStrings.get(this, 2131951830));
		feedbackItem.setVisible(false);
		menu.findItem(2131362293).setTitle(ResourceStrings.get(this, 2131952234));

		MenuItem versionItem = menu.findItem(2131362553);
		versionItem.setTitle(ResourceStrings.get(this, 2131952433) + Globals.spaceString + "4.9.98"
			+ ResourceStrings.get(this, 2131952277) + "513" + ResourceStrings.get(this, 2131952486));
		if (isNewVersionAvailable()) {
			versionItem.setIcon(android.R.drawable.ic_menu_info_details);
			versionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (AppSettings.getInstance(this).debugEnabled) {
			return true;
		}
		try {
			if (item.getItemId() == 2131362584) {
				subscribe();
				return true;
			}
			if (item.getItemId() == 2131362798) {
				unsubscribe();
				return true;
			}
			if (item.getItemId() == 2131361970) {
				skipInterAdOnNextResume = true;
				shareAppDialog();
				return true;
			}
			if (item.getItemId() == 2131362138) {
				showNewRateDialog();
				return true;
			}
			if (item.getItemId() == 2131362136) {
				gotoTwitter();
				return true;
			}
			if (item.getItemId() == 2131362898) {
				showFeedbackFragment();
				return true;
			}
			if (item.getItemId() == 2131362293) {
				showPreferences(true, null);
				return true;
			}
			if (item.getItemId() == 2131362553) {
				showVersionDialog();
				return true;
			}
			return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			e.printStackTrace();
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subscribeItem = menu.findItem(2131362584);
		if (subscribeItem != null) {
			subscribeItem.setVisible(subAvailable && !Globals.hasLyrics);
			subscribeItem.setEnabled(subAvailable && !Globals.hasLyrics);
		}

		MenuItem unSubscribeItem = menu.findItem(2131362798);
		if (unSubscribeItem != null) {
			unSubscribeItem.setVisible(subAvailable && Globals.hasLyrics);
			unSubscribeItem.setEnabled(subAvailable && Globals.hasLyrics);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {


		if (grantResults.length == 0) {
			return;
		}

		if (requestCode == 1) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						//Permission denied

						checkPermissions();
						return;
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		launchRealApp();
	}

	private void launchRealApp() {
		app.preloadAllVariables();
		app.createNotificationChannel();

		checkUpdate(new TaskCallback() {

			@Override
			public void preExecute() {
			}

			@Override
			public void postExecute(Object result, boolean showRateDialog) {
				// -1 starts the app without ads
				Integer noAdsResult = -1;
				if (AppSettings.getInstance(MainActivity.this).skipRemoteCheck)
					result = noAdsResult;

				if (result == null) {
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
						.setTitle(ResourceStrings.get(MainActivity.this, 2131952026))
						.setMessage(ResourceStrings.get(MainActivity.this, 2131951871))
						.setCancelable(false)
						.setPositiveButton(ResourceStrings.get(MainActivity.this, 2131951946), (dialog, id) -> {
							dialog.dismiss();
							MainActivity.this.finish();
						}).create();
					if (!isFinishing()) {
						alertDialog.show();
					}
				} else if (result.equals(noAdsResult)) {
					initializeViews(showRateDialog);
					doFirstRunStuff();
				} else {
					initializeViews(showRateDialog);
					doFirstRunStuff();
					initAndShowAds();
				}
			}
		});
	}

	void restartPrefFragment(Parcelable recyclerViewState) {
		closePreferences(false);
		showPreferences(false, recyclerViewState);
	}


	public void openSettings(String key) {
		if (!mIsStateAlreadySaved) {
			Bundle bundle = new Bundle();
			bundle.putString(ResourceStrings.get(MainActivity.this, 2131951777), key);

			DialogFragment dialog;
			try {
				FragmentFactory factory = new FragmentFactory();
				dialog = (DialogFragment) factory.instantiate(
					Objects.requireNonNull(BottomSheetHostFragment.class.getClassLoader()),
					BottomSheetHostFragment.class.getName()
				);
				dialog.setArguments(bundle);
			} catch (Exception e) {
				e.printStackTrace();
				dialog = (DialogFragment) Fragment.instantiate(this,
					BottomSheetHostFragment.class.getName(),
					bundle);
			}
			dialog.show(getSupportFragmentManager(), BottomSheetHostFragment.class.getName());

		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onBackPressed() {
		if (!mViewsInitialized) {
			super.onBackPressed();
			return;
		}

		if (closePreferences(true)) {
			if (myTheme != Globals.selectedTheme) {
				skipInterAdOnNextResume = true;
				Bundle bundle = new Bundle();
				bundle.putLong(ResourceStrings.get(this, 2131952014), System.currentTimeMillis());
				MusicApplication.restartActivity(this, bundle);
			}
			return;
		}

		try {
			if (mExoPlayerViewVideo != null) {
				if (mExoPlayerViewVideo.getPlayer() == MusicPlayerService.player) {
					if (MusicPlayerService.player != null && MusicPlayerService.player.getPlayWhenReady()) {
						MusicPlayerService.player.setPlayWhenReady(false);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			moveTaskToBack(true);
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkUpdate(TaskCallback mCallback) {
		SoloistsIntentGapChoiceIgor task = new SoloistsIntentGapChoiceIgor(this, mCallback);
		task.execute();
	}

	static class MyViewPagerAdapter extends FragmentStateAdapter {

		private final ArrayList<Fragment> fragments = new ArrayList<>();

		MyViewPagerAdapter(FragmentActivity fa, boolean devmode) {
			super(fa);
			Fragment fragment;
			fragment = new SearchFragment();
			fragment.setHasOptionsMenu(true);
			fragments.add(fragment);
			fragment = new DownloadsFragment();
			fragment.setHasOptionsMenu(true);
			fragments.add(fragment);
			Log.e("ContentValues", "fragment adapter created");
		}

		static ArrayList<Fragment> getFragments(MyViewPagerAdapter pagerAdapter) {
			return pagerAdapter.fragments;
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			return fragments.get(position);
		}

		@Override
		public int getItemCount() {
			return fragments.size();
		}
	}
}
