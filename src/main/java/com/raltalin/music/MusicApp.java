/*
 * Runs app-wide startup and holds a static toolbox of helpers used across the app. At launch,
 * onCreate stores the application context, briefly relaxes StrictMode for disk work, sets up the
 * Picasso and OkDownload singletons, and applies the saved theme. The helpers read and write
 * settings in the default SharedPreferences: tab order, a toggled id list, flags, the theme index
 * and storage paths, always using keys from ResourceStrings.get. They also probe for a writable
 * storage folder, move TrackStore entries to and from a JSON file, and build themed drawables and
 * styles. Shared runtime state lives in static AppState fields, so the order of calls matters:
 * loadSettings and loadThemePreference must fill those fields before the helpers that read them
 * run.
 */
package com.raltalin.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.liulishuo.okdownload.OkDownload;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MusicApp extends MultiDexApplication {

	static String defaultString;
	/**
	 * Set at the start of onCreate and null before that; getAppContext and sanitizeTitle depend on
	 * it being set.
	 */
	private static Context appContext;

	/**
	 * Returns the saved tab order as exactly five ints. Any missing, unparsable or wrong-length
	 * value is replaced on disk by defaultTabOrder and that default is returned, so callers always
	 * get a usable five-element array.
	 */
	public static int[] loadTabOrder(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String savedTabOrder = sharedPreferences.getString(ResourceStrings.get(context, R.string.TunedGamesMuseCountry), null);
			if (savedTabOrder == null) {
				resetTabOrder(context);
				return MusicApp.defaultTabOrder();
			}
			// Each piece is trimmed before parsing, so spaces left around the separator by
			// saveTabOrder do not cause a NumberFormatException.
			String[] split = savedTabOrder.split(ResourceStrings.get(context, R.string.ThemeCommunitiesOrchestras));
			int[] order = new int[split.length];
			for (int i = 0; i < split.length; i++) {
				order[i] = Integer.parseInt(split[i].trim());
			}
			// The length is checked only after parsing. A stored list of four valid numbers parses
			// cleanly but still triggers a reset.
			if (order.length != 5) {
				resetTabOrder(context);
				return MusicApp.defaultTabOrder();
			}
			return order;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			resetTabOrder(context);
			return MusicApp.defaultTabOrder();
		}

	}

	public static int[] defaultTabOrder() {
		return new int[]{4, 2, 3, 1, 0};
	}

	/**
	 * Reads the same id list that toggleIdInList maintains, keeping each piece that passes
	 * StringUtils.g. Returns an empty list when the key is absent.
	 */
	public static ArrayList loadIntList(Context context) {
		ArrayList<Integer> items = new ArrayList<>();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String itemsString = sharedPreferences.getString(ResourceStrings.get(context, R.string.PioneeringVocalistInternetMusicnhaClaimed), null);
		if (itemsString != null) {
			String[] itemsArray = itemsString.split(ResourceStrings.get(context, R.string.ThemeCommunitiesOrchestras));
			for (String itemId : itemsArray) {
				if (StringUtils.g(itemId))
					items.add(Integer.parseInt(itemId.trim()));
			}
		}
		return items;
	}

	/**
	 * Chooses the MediaStore collection for audio or video. From API 30 (SDK_INT > 29, the same
	 * test as isScopedStorageEra) it asks for the primary external volume explicitly; on older
	 * releases it uses the legacy EXTERNAL_CONTENT_URI constants.
	 */
	static Uri getMediaContentUri(boolean audio) {
		Uri contentUri;
		if (Build.VERSION.SDK_INT > 29) {
			if (audio)
				contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			else
				contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			if (audio) {
				contentUri
						= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				contentUri
						= (MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			}
		}
		return contentUri;
	}

	/**
	 * The three flag readers differ only in key and default: the first two default to true when
	 * unset, the third to false.
	 */
	public static boolean isFlagOneSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, R.string.AlternateOpenlibumneduPhilippines), true);
	}

	public static boolean isFlagTwoSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, R.string.ElectricTonicCzech), true);
	}

	public static boolean isFlagThreeSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, R.string.BachDiagramBrendaThisGiven), false);
	}

	/**
	 * Builds the path by probing storage on every call and never stores the result. Two calls can
	 * therefore return different folders if writability changes between them.
	 */
	public static String buildDataFilePath(Context context) {
		Object[] availableStorage = MusicApp.pickWritableStorageDir(context);
		return availableStorage[0] + ResourceStrings.get(context, R.string.LearnHireFactIntonationChordal) + ResourceStrings.get(context, R.string.DistinguishCassetteConsistReplacedAuthors);
	}

	/**
	 * Returns the stored storage path, or, when StringUtils.d accepts the stored value, probes for
	 * a writable folder, builds a path and persists it. It also records whether the fallback
	 * folder was internal: status 0 (app files dir) sets the SoftnessSriExistingSocietyUnreal
	 * flag, and any other status removes it.
	 */
	public static String getOrCreateStoragePath(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String storagePath = sharedPref.getString(ResourceStrings.get(context, R.string.ClarinetsLoveFacetsphysicalWebmedcentralRevised), null);
		if (StringUtils.d(storagePath)) {
			Object[] availableStorage = MusicApp.pickWritableStorageDir(context);
			storagePath = availableStorage[0] + ResourceStrings.get(context, R.string.LearnHireFactIntonationChordal) + ResourceStrings.get(context, R.string.PredatorsBerkleeModels);
			sharedPref.edit().putString(ResourceStrings.get(context, R.string.ClarinetsLoveFacetsphysicalWebmedcentralRevised), storagePath).apply();
			if (availableStorage[1] instanceof Integer && availableStorage[1].equals(0)) {
				sharedPref.edit().putBoolean(ResourceStrings.get(context, R.string.SoftnessSriExistingSocietyUnreal), true).apply();
			} else {
				sharedPref.edit().remove(ResourceStrings.get(context, R.string.SoftnessSriExistingSocietyUnreal)).apply();
			}
		}
		return storagePath;
	}

	/**
	 * Resolves the JSON import/export path the same way as getOrCreateStoragePath, with one
	 * difference: a computed fallback is returned but not saved.
	 */
	public static String getJsonFilePath(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String jsonFilePath = sharedPref.getString(ResourceStrings.get(context, R.string.RutherfordjohnsonChadRoyalEncouragePlainsong), null);
		if (StringUtils.d(jsonFilePath)) {
			Object[] availableStorage = MusicApp.pickWritableStorageDir(context);
			jsonFilePath = availableStorage[0] + ResourceStrings.get(context, R.string.LearnHireFactIntonationChordal) + ResourceStrings.get(context, R.string.ClientsHellomusictheoryTechneThirtytwobar);
		}
		return jsonFilePath;
	}

	/**
	 * ORs in FLAG_IMMUTABLE without touching the other bits. For example, FLAG_UPDATE_CURRENT
	 * becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
	 */
	static int addFlagBit(int currentFlags) {
		return currentFlags | PendingIntent.FLAG_IMMUTABLE;
	}

	/**
	 * Returns {path, status}. It tries the external storage root, then the public Downloads folder
	 * (both status 1), then the app's internal files dir (status 0). If all three fail the
	 * writability probe it returns AppState.emptyText with status 0. Callers read index 0 as the
	 * path and index 1 as the status.
	 */
	public static Object[] pickWritableStorageDir(Context context) {
		int storageStatus = 1;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (MusicApp.canWriteToDir(context, path))
			return new Object[]{path, storageStatus};
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		if (MusicApp.canWriteToDir(context, path))
			return new Object[]{path, storageStatus};
		// The status is lowered before the internal-storage attempt, so only the first two
		// candidates can report 1.
		storageStatus = 0;
		path = context.getFilesDir().getAbsolutePath();
		if (MusicApp.canWriteToDir(context, path))
			return new Object[]{path, storageStatus};
		return new Object[]{AppState.emptyText, storageStatus};
	}

	/**
	 * Acts only on an Activity that has a focused view, because the window token of that view is
	 * needed to dismiss the soft keyboard. Other contexts, and activities with nothing focused,
	 * are ignored.
	 */
	static void hideKeyboard(Context context) {
		if (context instanceof Activity) {
			View view = ((Activity) context).getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Builds the shared drawables stored in AppState. Every rectangle has its two top corners
	 * rounded by 2 px and square bottom corners; the corner array lists x/y radii in the order
	 * top-left, top-right, bottom-right, bottom-left.
	 */
	private void initDrawables() {
		GradientDrawable gradientDrawablePlaceholder = new GradientDrawable();
		//noinspection PointlessArithmeticExpression
		gradientDrawablePlaceholder.setShape(1 * GradientDrawable.RECTANGLE);
		gradientDrawablePlaceholder.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
		gradientDrawablePlaceholder.setColor(Color.argb(255, 224, 224, 224));

		AppState.placeholderIcon = gradientDrawablePlaceholder;

		GradientDrawable gradientDrawableError = new GradientDrawable();
		//noinspection PointlessArithmeticExpression
		gradientDrawableError.setShape(1 * GradientDrawable.RECTANGLE);
		gradientDrawableError.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
		gradientDrawableError.setColor(Color.argb(255, 239, 83, 80));

		AppState.defaultArtwork = gradientDrawableError;

		GradientDrawable gradientDrawableErrorQuestion = new GradientDrawable();
		//noinspection PointlessArithmeticExpression
		gradientDrawableErrorQuestion.setShape(1 * GradientDrawable.RECTANGLE);
		gradientDrawableErrorQuestion.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
		gradientDrawableErrorQuestion.setColor(Color.argb(255, 102, 187, 106));

		AppState.placeholderDrawable = gradientDrawableErrorQuestion;

		GradientDrawable gradientDrawableOn = new GradientDrawable();
		//noinspection PointlessArithmeticExpression
		gradientDrawableOn.setShape(1 * GradientDrawable.RECTANGLE);
		gradientDrawableOn.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
		gradientDrawableOn.setColor(Color.argb(255, 255, 196, 0));

		GradientDrawable gradientDrawableOff = new GradientDrawable();
		//noinspection PointlessArithmeticExpression
		gradientDrawableOff.setShape(1 * GradientDrawable.RECTANGLE);
		gradientDrawableOff.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
		gradientDrawableOff.setColor(Color.TRANSPARENT);

		// Blinking animation alternating between the two drawables
		AppState.loadingAnimation = new AnimationDrawable();
		// Each frame lasts 200 ms, so one on/off blink cycle takes 400 ms. The transparent frame
		// makes the shape disappear between flashes.
		AppState.loadingAnimation.addFrame(gradientDrawableOn, 200);
		AppState.loadingAnimation.addFrame(gradientDrawableOff, 200);
	}

	/**
	 * Reads the FLAG_DEBUGGABLE bit from the installed ApplicationInfo, so the result reflects how
	 * the package was built, not any runtime setting.
	 */
	public static boolean isDebuggable(Context context) {
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	// True only when the monkey setting is on and the UI is driven by a monkey test
	public static boolean isMonkeyTest() {
		return AppState.monkeyTestEnabled && ActivityManager.isUserAMonkey();
	}

	/**
	 * A plain string-prefix test against the absolute files-dir path. Paths under the cache dir or
	 * on external storage return false.
	 */
	public static boolean isInternalPath(Context context, String filePath) {
		return filePath.startsWith(context.getFilesDir().getAbsolutePath());
	}

	/**
	 * Tests writability by actually writing one byte rather than trusting permission flags. Paths
	 * starting with the DynastieSexCoast resource string go through DocumentFile and the
	 * ContentResolver; all others go through java.io. Any exception along the way ends in false.
	 */
	static boolean canWriteToDir(Context context, String dirPath) {
		try {
			if (dirPath.startsWith(ResourceStrings.get(context, R.string.DynastieSexCoast))) {
				DocumentFile pickedDir = DocumentFile.h(context, Uri.parse(dirPath));
				if (pickedDir != null) {
					DocumentFile file = pickedDir.c(ResourceStrings.get(context, R.string.BurmeseUniguitarExistedClassicWind), ResourceStrings.get(context, R.string.VeryLongerBasslineMaldives));
					if (file != null) {
						OutputStream os = context.getContentResolver().openOutputStream(file.j());
						if (os != null) {
							// Writes a single byte (value 40), then calls d() on the probe
							// document before reporting success.
							os.write(40);
							os.flush();
							os.close();
							file.d();
							return true;
						}
					}
				}
			} else {
				File testFile = new File(dirPath);
				//noinspection ResultOfMethodCallIgnored
				testFile.mkdirs();
				// canWrite alone can be true on storage that still refuses writes, so the real
				// write below decides the result. The probe file is then deleted.
				if (testFile.isDirectory() && testFile.canRead() && testFile.canWrite()) {
					File mediaFile = new File(dirPath + ResourceStrings.get(context, R.string.LearnHireFactIntonationChordal) + ResourceStrings.get(context, R.string.VeryLongerBasslineMaldives));
					FileOutputStream fos = new FileOutputStream(mediaFile);
					fos.write(40);
					fos.flush();
					fos.close();
					//noinspection ResultOfMethodCallIgnored
					mediaFile.delete();
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	static boolean isScopedStorageEra() {
		return Build.VERSION.SDK_INT > 29;
	}

	/**
	 * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES. If the
	 * configuration cannot be read, it reports day mode.
	 */
	static boolean isSystemNightMode(Context context) {
		int currentNightMode;
		try {
			currentNightMode = context.getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
	}

	/**
	 * Lowercases with the English locale so the result does not vary with the device language. It
	 * then replaces every punctuation character with AppState.spaceSeparator and collapses runs of
	 * spaces or tabs into one separator. For example, "Rock&Roll" gives "rock", the separator,
	 * then "roll".
	 */
	public static String normalizeName(String name) {
		name = name.toLowerCase(Locale.ENGLISH).replaceAll("\\p{Punct}", AppState.spaceSeparator).replaceAll("\\p{Blank}+", AppState.spaceSeparator);
		return name;
	}


	/**
	 * Turns a title or file name into a search-friendly key. The two cut markers are removed
	 * first, while the text still holds its original punctuation, so markers containing non-word
	 * characters can still match. The later \W+ pass would otherwise break those markers apart.
	 */
	public static String sanitizeTitle(String filename, boolean encode, boolean toLowerCase) {
		final String suffix = ResourceStrings.get(MusicApp.getAppContext(), R.string.ConsumesMissalRehearsedDefines);
		String adjusted;
		// The flag only picks the locale used for lowercasing: English when true, the device
		// default when false. Both branches lowercase the text.
		if (toLowerCase) {
			adjusted
					= filename.toLowerCase(Locale.ENGLISH);
		} else
			adjusted
					= filename.toLowerCase();
		// Drops everything from the first occurrence of the suffix onward, so a name with the
		// suffix in the middle loses its tail too.
		if (adjusted.contains(suffix))
			adjusted
					= adjusted.substring(0, adjusted.indexOf(suffix));

		final String ytqualifier = ResourceStrings.get(MusicApp.getAppContext(), R.string.TracksJavaSingable);
		if (adjusted.contains(ytqualifier))
			adjusted
					= adjusted.substring(0, adjusted.indexOf(ytqualifier));
		adjusted
				= adjusted.replace(ResourceStrings.get(MusicApp.getAppContext(), R.string.SaxophoneSomaliaPiccoloAllowed) + ResourceStrings.get(MusicApp.getAppContext(), R.string.TrinidadJstorWrittenLate), AppState.spaceSeparator);
		adjusted
				= adjusted.replace(ResourceStrings.get(MusicApp.getAppContext(), R.string.MesureMortimerEnvelopeMelancholyFocuses) + ResourceStrings.get(MusicApp.getAppContext(), R.string.TrinidadJstorWrittenLate), AppState.spaceSeparator);
		// Collapses each run of non-word characters into one separator. For example, "a -- b"
		// becomes "a", the separator, then "b".
		adjusted
				= adjusted.replaceAll("\\W+", AppState.spaceSeparator);
		adjusted
				= adjusted.replace(ResourceStrings.get(MusicApp.getAppContext(), R.string.PrecedenceMegServicesActive), AppState.spaceSeparator);
		// URL-encodes only when asked, using the charset named by the
		// EditionTabletsParticularlyMurray resource string. If that charset is unsupported, the
		// text is returned unencoded.
		if (encode)
			try {
				adjusted
						= URLEncoder.encode(adjusted, ResourceStrings.get(MusicApp.getAppContext(), R.string.EditionTabletsParticularlyMurray));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return adjusted;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. The notification runs on a later pass of that Looper rather than immediately, and a
	 * null adapter is ignored then.
	 */
	static void notifyAdapterChanged(RecyclerView.Adapter adapter) {
		Handler handler = new Handler();
		handler.post(() -> {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		});
	}

	/**
	 * Same deferral as notifyAdapterChanged, but it refreshes only the item at index.
	 */
	static void notifyAdapterItemChanged(RecyclerView.Adapter adapter, int index) {
		Handler handler = new Handler();
		handler.post(() -> {
			if (adapter != null)
				adapter.notifyItemChanged(index);
		});
	}

	/**
	 * Finishes the current activity and starts a new instance of the same class. The options
	 * bundle is passed both as intent extras and as the start-options bundle.
	 */
	public static void restartActivity(Activity activity, Bundle options) {
		activity.finish();
		Intent intent = new Intent(activity, activity.getClass());
		if (options != null) {
			intent.putExtras(options);
		}
		ContextCompat.startActivity(activity, intent, options);
	}

	/**
	 * Loads tracks from JSON into TrackStore. With no Uri it reads the local file at
	 * getJsonFilePath and fails when that file is absent. With a Uri it reads through the
	 * ContentResolver; if the DocumentFile wrapper is null, the local file is read instead.
	 * Returns true after a successful parse and loop.
	 */
	static boolean importJsonData(Context context, Uri jsonUri) {

		File jsonFile = new File(MusicApp.getJsonFilePath(context));
		DocumentFile jsonDocumentFile = null;
		if (jsonUri != null)
			jsonDocumentFile = DocumentFile.g(context, jsonUri);
		if (jsonUri == null) {
			if (!jsonFile.exists()) return false;
		} else if (jsonDocumentFile != null && !jsonDocumentFile.e()) return false;
		InputStream jsonStream;
		BufferedReader bufferedReader;
		try {
			jsonStream = jsonDocumentFile == null ? new FileInputStream(jsonFile) : context.getContentResolver()
					.openInputStream(jsonUri);
			bufferedReader = new BufferedReader(new InputStreamReader(jsonStream));
			StringBuilder data = new StringBuilder();
			String line;
			// Lines are joined with no newline between them. JSON tolerates this because line
			// breaks between tokens are just whitespace.
			while ((line = bufferedReader.readLine()) != null) {
				data.append(line);
			}
			bufferedReader.close();
			if (jsonStream != null)
				jsonStream.close();
			JSONObject jsonObject = new JSONObject(data.toString());
			JSONArray jsonArray = jsonObject.getJSONArray(ResourceStrings.get(context, R.string.WikilibraryEmbouchuresBoysSwung));

			int i = 0;
			// The counter is declared outside the loop so its final value, the array length, can
			// be checked afterwards.
			for (; i < jsonArray.length(); i++) {
				JSONObject json_data = (JSONObject) jsonArray.get(i);
				// An entry with a non-empty audio path goes to upsertTrack, even if it also has a
				// video path. Only entries without one fall through to the video check, and
				// entries with neither are skipped.
				if (json_data.has(ResourceStrings.get(context, R.string.ScratchingUruguayBurundiTableGregorian)) && !json_data.getString(ResourceStrings.get(context, R.string.ScratchingUruguayBurundiTableGregorian)).equals(AppState.emptyText)) {
					String filePath = json_data.getString(ResourceStrings.get(context, R.string.ScratchingUruguayBurundiTableGregorian));
					TrackStore.getInstance(context).upsertTrack(json_data.getString(ResourceStrings.get(context, R.string.ProceedingClientsBeginnerMixKelsey)), filePath, json_data.getString(ResourceStrings.get(context, R.string.DistinctivePlatformsMotifsEmployedDoijx)));
				} else if (json_data.has(ResourceStrings.get(context, R.string.WikilibraryParisParis)) && !json_data.getString(ResourceStrings.get(context, R.string.WikilibraryParisParis)).equals(AppState.emptyText)) {
					String filePath = json_data.getString(ResourceStrings.get(context, R.string.WikilibraryParisParis));
					TrackStore.getInstance(context).upsertVideoTrack(json_data.getString(ResourceStrings.get(context, R.string.ProceedingClientsBeginnerMixKelsey)), filePath, json_data.getString(ResourceStrings.get(context, R.string.DistinctivePlatformsMotifsEmployedDoijx)));
				}
			}
			// After the loop i equals the array length. The
			// ClientsHellomusictheoryTechneThirtytwobar flag is therefore set whenever the array
			// was non-empty, even if every entry was skipped.
			if (i > 0) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ResourceStrings.get(context, R.string.ClientsHellomusictheoryTechneThirtytwobar), true).apply();
			}
			// Toast.makeText needs a thread with a Looper, so this import is expected to run on
			// the main thread.
			Toast.makeText(context, ResourceStrings.get(context, R.string.ImagesEvenTernaryInstitutional), Toast.LENGTH_SHORT).show();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return false;
	}

	/**
	 * Rounds elapsed milliseconds to whole seconds, with halves rounding up. For example, 1499 ms
	 * gives 1 and 1500 ms gives 2.
	 */
	public static int secondsSince(long start) {
		return Math.round((System.currentTimeMillis() - start) / 1000f);
	}

	/**
	 * Adds prNumber to the stored id list if it is absent, or removes it if present. When late is
	 * true and the id already exists, the method returns without writing, so the call can only
	 * add.
	 */
	public static void toggleIdInList(Context context, int prNumber, boolean late) {
		ArrayList<Integer> items = new ArrayList<>();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to AppState.emptyText rather than null, so an unset key is parsed as an empty
		// string.
		String itemsString = sharedPref.getString(ResourceStrings.get(context, R.string.PioneeringVocalistInternetMusicnhaClaimed), AppState.emptyText);
		if (itemsString != null) {
			String[] itemsArray = itemsString.split(ResourceStrings.get(context, R.string.ThemeCommunitiesOrchestras));
			for (String anItemsArray : itemsArray) {
				if (StringUtils.g(anItemsArray))
					items.add(Integer.parseInt(anItemsArray.trim()));
			}
		}
		boolean entryFound = false;
		// Every matching occurrence is marked -1 rather than removed. This keeps the indexes
		// stable during the loop, and the marked entries are dropped when the list is rebuilt.
		for (int i = 0; i < items.size(); i++) {
			int item = items.get(i);
			if (item == prNumber) {
				if (late) {
					return;
				} else {
					//remove id from list
					items.set(i, -1);
					entryFound = true;
				}
			}
		}
		if (!entryFound) {
			//add id to list since it does not exist
			items.add(prNumber);
		}
		StringBuilder renewedList = new StringBuilder();
		String staticSeparator = ResourceStrings.get(context, R.string.ThemeCommunitiesOrchestras);
		// Only values above -1 are written back, so any negative id is dropped as well. Each kept
		// id is followed by the separator; for example, ids 3 and 7 with 5 toggled are saved as 3,
		// 7 and 5, each with a trailing separator.
		for (int item : items) {
			if (item > -1) {
				renewedList
						.append(item).append(staticSeparator);
			}
		}
		sharedPref.edit().
				putString(ResourceStrings.get(context, R.string.PioneeringVocalistInternetMusicnhaClaimed), renewedList.toString()).
				apply();
	}

	/**
	 * Writes to the same key that getOrCreateStoragePath reads. A later call there returns this
	 * path and skips the storage probe.
	 */
	public static void saveFilePath(Context context, String filePath) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().
				putString(ResourceStrings.get(context, R.string.ClarinetsLoveFacetsphysicalWebmedcentralRevised), filePath).
				apply();
	}

	/**
	 * When the text starts with the three marker strings that loadSettings sets ('<', '!', '['),
	 * the first 9 and last 3 characters are cut off. loadSettings must have run first, otherwise
	 * the prefix is built from unset fields.
	 */
	public static String stripMarkup(String text) {
		if (text.startsWith(AppState.lessThanSign + AppState.exclamationMark + AppState.openingBracket)) {
			text = text.substring(9, text.length() - 3);
		}
		return text;
	}

	public static void setKeepScreenOn(Activity activity, boolean isOn) {
		if (activity != null) {
			if (isOn) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Alpha 30 of 255 applies to every state, so the pressed color shows only faintly. It fades in
	 * over 100 ms and out over 300 ms. The empty state set matches everything, so it must be added
	 * last to act as the fallback after the pressed state.
	 */
	public static StateListDrawable createPressedDrawable(int color) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.setExitFadeDuration(300);
		drawable.setEnterFadeDuration(100);
		drawable.setAlpha(30);
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
		drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		return drawable;
	}

	/**
	 * The looked-up values are discarded, so these calls matter only for whatever side effects
	 * ResourceStrings.get has. The method runs on a background thread started in onCreate.
	 */
	private void warmUpStrings() {
		ResourceStrings.get(this, R.string.CarnovaliniSocietiesNiecksProduction);
		ResourceStrings.get(this, R.string.MusicalAskedAbilities);
		ResourceStrings.get(this, R.string.MauritaniaCommonsDocumentedCommonsCave);
		ResourceStrings.get(this, R.string.ExperimentalDensmoreRudimentsAndersonMurray);
		ResourceStrings.get(this, R.string.FrameCaribbeanSuchAsianEgyptian);
		ResourceStrings.get(this, R.string.PointedThemselvesSurpassed);
		ResourceStrings.get(this, R.string.TrinidadJstorWrittenLate);
		ResourceStrings.get(this, R.string.PostsecondaryTransformConsistingLearns);
		ResourceStrings.get(this, R.string.ComputerOnlineUses);
		ResourceStrings.get(this, R.string.PerformerBambooMicrophonesLostSoundtracks);
		ResourceStrings.get(this, R.string.RagaMesureShlomoSingle);
		ResourceStrings.get(this, R.string.StandingChartsCeremonies);
		ResourceStrings.get(this, R.string.InfluentialEuropeanIndia);
		ResourceStrings.get(this, R.string.AccentedProgressiveBarbudaKosovo);
		ResourceStrings.get(this, R.string.AbuseMunmedAffordSpeechHit);
		ResourceStrings.get(this, R.string.ProceedingClientsBeginnerMixKelsey);
		ResourceStrings.get(this, R.string.OrlandoHallsPmid);
		ResourceStrings.get(this, R.string.EachRespectivelySuccession);
		ResourceStrings.get(this, R.string.DistinctivePlatformsMotifsEmployedDoijx);
		ResourceStrings.get(this, R.string.WashingtonBrunoLeast);
		ResourceStrings.get(this, R.string.CohesionSpeedingBoundaries);
		ResourceStrings.get(this, R.string.SocioeconomicCoincidingSchwind);
		ResourceStrings.get(this, R.string.ComposedCollectedTalwar);
		ResourceStrings.get(this, R.string.StaccatoArrangementPost);
		ResourceStrings.get(this, R.string.BrahmsPrintSignificantlyNightFindings);
		ResourceStrings.get(this, R.string.ContinuoStoredNetworks);
		ResourceStrings.get(this, R.string.ContextsIntellectFlutesUnderlyingPrized);
		ResourceStrings.get(this, R.string.SufficientOmanDissonanceInternet);
	}

	/**
	 * Resolves colors against the theme for the current AppState.level, so loadThemePreference
	 * must have set that level first.
	 */
	public static int[] getThemeColors(Context context, int[] types, int[] defaultTypes) {
		return resolveColors(context, types, defaultTypes, AppState.level);
	}

	/**
	 * For each attribute in types, reads its color from the theme style mapped from theme by
	 * getThemeStyle. If the style does not define it, the color resource at the same index in
	 * defaultTypes is used. Both arrays must be the same length. Each TypedArray is recycled right
	 * after use, as the framework requires.
	 */
	public static int[] resolveColors(Context context, int[] types, int[] defaultTypes, int theme) {
		int[] result = new int[types.length];
		int styleOfTheme = MusicApp.getThemeStyle(theme);
		for (int i = 0; i < types.length; i++) {
			TypedArray currentStyle = context.obtainStyledAttributes(styleOfTheme, new int[]{types[i]});
			result[i] = currentStyle.getColor(0, ContextCompat.getColor(context, defaultTypes[i]));
			currentStyle.recycle();
		}
		return result;
	}

	/**
	 * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. For example, 10
	 * dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) ((dp * context.getResources().getDisplayMetrics().density)
				+ 0.5f);
	}

	/**
	 * Maps a theme level to the dialog style that matches getThemeStyle. Level 1 is dark mode,
	 * even levels 2 to 16 are light color variants, each following odd level is that color's dark
	 * variant, and 0 or any unknown value gets the default style.
	 */
	public static int getDialogStyle(int level) {
		int id;
		switch (level) {
			case 1:
				id = R.style.MyDialogStyleDefaultDarkMode;
				break;
			case 2:
				id = R.style.MyDialogStyleRed;
				break;
			case 3:
				id = R.style.MyDialogStyleRedDark;
				break;
			case 4:
				id = R.style.MyDialogStyleGreen;
				break;
			case 5:
				id = R.style.MyDialogStyleGreenDark;
				break;
			case 6:
				id = R.style.MyDialogStyleBlue;
				break;
			case 7:
				id = R.style.MyDialogStyleBlueDark;
				break;
			case 8:
				id = R.style.MyDialogStyleOrange;
				break;
			case 9:
				id = R.style.MyDialogStyleOrangeDark;
				break;
			case 10:
				id = R.style.MyDialogStyleYellow;
				break;
			case 11:
				id = R.style.MyDialogStyleYellowDark;
				break;
			case 12:
				id = R.style.MyDialogStyleTeal;
				break;
			case 13:
				id = R.style.MyDialogStyleTealDark;
				break;
			case 14:
				id = R.style.MyDialogStylePurple;
				break;
			case 15:
				id = R.style.MyDialogStylePurpleDark;
				break;
			case 16:
				id = R.style.MyDialogStylePink;
				break;
			case 17:
				id = R.style.MyDialogStylePinkDark;
				break;
			default:
				id = R.style.MyDialogStyleDefault;
				break;

		}
		return id;
	}

	public static String getSortLabel(Context context, boolean isAscending) {
		String text;
		if (isAscending) {
			text = ResourceStrings.get(context, R.string.SundaneseCalderDefinedAcceptablePedals);
		} else {
			text = ResourceStrings.get(context, R.string.ComprehensivePsychoacousticsSitting);
		}
		return text;
	}

	/**
	 * Same level numbering as getDialogStyle. loadThemePreference forces level 1 when the system
	 * is in night mode.
	 */
	public static int getThemeStyle(int level) {
		int id;
		switch (level) {
			case 1:
				id = R.style.AppThemeDarkMode;
				break;
			case 2:
				id = R.style.AppThemeRed;
				break;
			case 3:
				id = R.style.AppThemeRedDark;
				break;
			case 4:
				id = R.style.AppThemeGreen;
				break;
			case 5:
				id = R.style.AppThemeGreenDark;
				break;
			case 6:
				id = R.style.AppThemeBlue;
				break;
			case 7:
				id = R.style.AppThemeBlueDark;
				break;
			case 8:
				id = R.style.AppThemeOrange;
				break;
			case 9:
				id = R.style.AppThemeOrangeDark;
				break;
			case 10:
				id = R.style.AppThemeYellow;
				break;
			case 11:
				id = R.style.AppThemeYellowDark;
				break;
			case 12:
				id = R.style.AppThemeTeal;
				break;
			case 13:
				id = R.style.AppThemeTealDark;
				break;
			case 14:
				id = R.style.AppThemePurple;
				break;
			case 15:
				id = R.style.AppThemePurpleDark;
				break;
			case 16:
				id = R.style.AppThemePink;
				break;
			case 17:
				id = R.style.AppThemePinkDark;
				break;
			default:
				id = R.style.AppThemeDefault;
				break;

		}
		return id;
	}

	/**
	 * Positions 0 to 17 each map to their own label. Any other position falls back to the
	 * position-0 label.
	 */
	public static String getLabelForIndex(Context context, int position) {
		String text;
		switch (position) {
			case 0:
				text = ResourceStrings.get(context, R.string.DisputedContinuumCountingScientific);
				break;
			case 1:
				text = ResourceStrings.get(context, R.string.MatingNecessaryIsmeniasPeter);
				break;
			case 2:
				text = ResourceStrings.get(context, R.string.ViolaGiovanniCriticInfluenceSocieties);
				break;
			case 3:
				text = ResourceStrings.get(context, R.string.IndustryAndersonHigh);
				break;
			case 4:
				text = ResourceStrings.get(context, R.string.RevealPrintworldArtists);
				break;
			case 5:
				text = ResourceStrings.get(context, R.string.SubjectExchangeViolins);
				break;
			case 6:
				text = ResourceStrings.get(context, R.string.ProgrammedFreeSequence);
				break;
			case 7:
				text = ResourceStrings.get(context, R.string.ProfessorRichlyPerformances);
				break;
			case 8:
				text = ResourceStrings.get(context, R.string.DoimpEdwardSociomusicologyEvidentAims);
				break;
			case 9:
				text = ResourceStrings.get(context, R.string.AskedPercentageLimitedInfluential);
				break;
			case 10:
				text = ResourceStrings.get(context, R.string.DurationBrainVariations);
				break;
			case 11:
				text = ResourceStrings.get(context, R.string.SequencedTechnicalTheorizedEleonoraTablets);
				break;
			case 12:
				text = ResourceStrings.get(context, R.string.IncreasedCouldAdesteHer);
				break;
			case 13:
				text = ResourceStrings.get(context, R.string.PinkersSundaneseIntroduceImpactBallerinas);
				break;
			case 14:
				text = ResourceStrings.get(context, R.string.VocalistEnglandAgainstPhysical);
				break;
			case 15:
				text = ResourceStrings.get(context, R.string.ActaPrinciplesPalestineResultPhilosophy);
				break;
			case 16:
				text = ResourceStrings.get(context, R.string.ImmanuelLibraryConnected);
				break;
			case 17:
				text = ResourceStrings.get(context, R.string.SubscriptionScratchingGraphicMagicComputer);
				break;
			default:
				text = ResourceStrings.get(context, R.string.DisputedContinuumCountingScientific);
		}
		return text;
	}

	/**
	 * Asks FileProvider for a content Uri under an authority built from the package name plus two
	 * resource strings, allowing disk reads while it resolves the path. If that throws, it falls
	 * back to a plain file Uri, and returns null if that also fails. The caller's StrictMode
	 * policy is restored in finally on every path.
	 */
	public static Uri getFileUri(Context context, File file) {
		ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		Uri thumbUri = null;
		try {
			StrictMode.setThreadPolicy(new ThreadPolicy.Builder()
					.permitDiskReads()
					.build());
			thumbUri = FileProvider.getUriForFile(context, "com.raltalin.music" + ResourceStrings.get(context, R.string.TrinidadJstorWrittenLate) + ResourceStrings.get(context, R.string.InflectionVolAristoxenus), file);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				thumbUri = Uri.fromFile(file);
			} catch (Exception exx) {
				exx.printStackTrace();
			}
		} finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
		return thumbUri;
	}

	/**
	 * Rebuilds AppState.itemsList from seven built-in resource strings. Saved extra sources are
	 * placed in front of the built-ins. Their order follows the Set's iteration order. For
	 * example, two extras produce nine entries: extras at 0 and 1, built-ins at 2 to 8.
	 */
	public static void loadExtraSources(Context context) {
		AppState.itemsList = new String[]
				{
						ResourceStrings.get(context, R.string.IslandSocializedTranslated),
						ResourceStrings.get(context, R.string.AnthropologyMagnetoencephalographyHighness),
						ResourceStrings.get(context, R.string.WriterOctaveDecisions),
						ResourceStrings.get(context, R.string.LondonConsumerDoneThinkers),
						ResourceStrings.get(context, R.string.TheaterFindingsMaterialsNiecks),
						ResourceStrings.get(context, R.string.EthnomusicologistEasternTechnologyMuse),
						ResourceStrings.get(context, R.string.EtudeProfessorsStartedSometimesPleasure)
				};
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> extraSources
				= sharedPref.getStringSet(ResourceStrings.get(context, R.string.WellorderedHarpConcertosOverall), null);
		if (extraSources != null) {
			String[] mergedItemsList = new String[AppState.itemsList.length + extraSources.size()];
			int i = 0;
			String[] extras = extraSources.toArray(new String[0]);
			for (String str : extras) {
				mergedItemsList[i] = str;
				i++;
			}
			System.arraycopy(AppState.itemsList, 0, mergedItemsList, i, AppState.itemsList.length);
			AppState.itemsList = mergedItemsList.clone();
		}
	}

	/**
	 * Arrays.toString gives "[4, 2, 3, 1, 0]". Occurrences of AppState.spaceSeparator are removed,
	 * then substring drops the surrounding brackets. loadTabOrder later splits the result on the
	 * ThemeCommunitiesOrchestras separator.
	 */
	public static void saveTabOrder(Context context, int[] tabOrder) {
		String tabOrderString = Arrays.toString(tabOrder);
		tabOrderString = tabOrderString.replace(AppState.spaceSeparator, AppState.emptyText);
		tabOrderString = tabOrderString.substring(1, tabOrderString.length() - 1);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(ResourceStrings.get(context, R.string.TunedGamesMuseCountry), tabOrderString)
				.apply();
	}

	/**
	 * Writes nothing unless savePressed is true. Callers can pass the index while a theme is only
	 * being previewed without storing it.
	 */
	public static void saveThemeIndex(Context context, int currentThemeIndex, boolean savePressed) {
		if (savePressed)
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(ResourceStrings.get(context, R.string.UnitedPurposesKurdish), currentThemeIndex).apply();
	}

	public static void resetTabOrder(Context context) {
		MusicApp.saveTabOrder(context, MusicApp.defaultTabOrder());
	}

	/**
	 * Shows a themed Snackbar whose text may wrap to five lines. When actionText is given, tapping
	 * the action first calls x() on the snackbar, then forwards the click to the optional
	 * listener. Any failure while building or styling is caught, so a broken view just means no
	 * Snackbar.
	 */
	public static void showSnackbar(View view, String message, int length, String actionText, View.OnClickListener listener) {
		try {
			Snackbar snackbar = Snackbar
					.make(view, message, length);

			if (actionText != null)
				snackbar.setAction(actionText, vv -> {
					snackbar.x();
					if (listener != null)
						listener.onClick(vv);
				});
			Snackbar snackbar1 = snackbar;
			TextView snackbarTextView = snackbar1.G().findViewById(R.id.snackbar_text);
			snackbarTextView.setMaxLines(5);


			// Uses the app's primary color for the background and its text color for the message.
			// If the theme lacks these attributes, the customColorPrimary and
			// customColorTextPrimaryBlack resources are used.
			int[] colors = MusicApp.getThemeColors(view.getContext(), new int[]{R.attr.colorPrimary, android.R.attr.textColor}, new int[]{R.color.customColorPrimary, R.color.customColorTextPrimaryBlack});
			if (colors.length == 2) {
				snackbar1.G().setBackgroundColor(colors[0]);
				snackbarTextView.setTextColor(colors[1]);
			}
			snackbar1.W();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The level has to be loaded before setTheme is called. In an Activity this should also happen
	 * before any views are inflated, because setTheme does not restyle views that already exist.
	 */
	public static void applyTheme(Context context) {
		MusicApp.loadThemePreference(context);
		context.setTheme(MusicApp.getThemeStyle(AppState.level));
	}

	/**
	 * Sets AppState.level, permitting disk reads because the SharedPreferences read may hit
	 * storage on the calling thread. When the InterpretationsSerpentNafmeCrellin setting is on
	 * (the default), system night mode forces level 1. Otherwise, and always when that setting is
	 * off, the saved index is used, with 0 when none is stored.
	 */
	static void loadThemePreference(Context context) {
		ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		try {
			StrictMode.setThreadPolicy(new ThreadPolicy.Builder()
					.permitDiskReads()
					.build());
			boolean overrideTheme
					= PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ResourceStrings.get(context, R.string.InterpretationsSerpentNafmeCrellin), true);
			if (overrideTheme) {
				boolean isNightMode = isSystemNightMode(context);
				if (isNightMode) {
					AppState.level = 1;
				} else {
					AppState.level
							=
							PreferenceManager.getDefaultSharedPreferences(context)
									.getInt(ResourceStrings.get(context, R.string.UnitedPurposesKurdish), 0);
				}
			} else {
				AppState.level
						=
						PreferenceManager.getDefaultSharedPreferences(context)
								.getInt(ResourceStrings.get(context, R.string.UnitedPurposesKurdish), 0);
			}
		} finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
	}

	/**
	 * Writes every TrackStore item, with its id, title, audio path and video path, under the same
	 * keys importJsonData reads, so an export can be imported again. With no Uri, the local file
	 * is created if missing and overwritten, not appended to. With a Uri, the output goes through
	 * the ContentResolver, and a null stream yields false.
	 */
	static boolean exportJsonData(Context context, Uri jsonUri) {
		try {
			File jsonFile = new File(MusicApp.getJsonFilePath(context));
			if (jsonUri == null && !jsonFile.exists()) {
				//noinspection ResultOfMethodCallIgnored
				jsonFile.createNewFile();
			}
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			ArrayList<TrackItem> allItems = TrackStore.getInstance(context).getAllItems();
			for (TrackItem item : allItems) {
				JSONObject json_data = new JSONObject();
				json_data.put(ResourceStrings.get(context, R.string.ProceedingClientsBeginnerMixKelsey), item.id);
				json_data.put(ResourceStrings.get(context, R.string.DistinctivePlatformsMotifsEmployedDoijx), item.title);
				json_data.put(ResourceStrings.get(context, R.string.ScratchingUruguayBurundiTableGregorian), item.filePath);
				json_data.put(ResourceStrings.get(context, R.string.WikilibraryParisParis), item.filePathVideo);
				jsonArray.put(json_data);
			}
			jsonObject.put(ResourceStrings.get(context, R.string.WikilibraryEmbouchuresBoysSwung), jsonArray);
			OutputStream os = jsonUri == null ? new FileOutputStream(jsonFile, false) : context.getContentResolver().openOutputStream(jsonUri);
			if (os != null) {
				os.write(jsonObject.toString().getBytes(ResourceStrings.get(context, R.string.EditionTabletsParticularlyMurray)));
				os.flush();
				os.close();
				return true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Builds a horizontal progress drawable using the colors of the theme level given by position,
	 * not the current level. ProgressBar looks up the three layers by the background,
	 * secondaryProgress and progress ids. It drives the two ClipDrawables through their level,
	 * which reveals each bar from the start edge in proportion to progress.
	 */
	public static Drawable createProgressDrawable(Context context, int position) {
		// Get colors from theme
		final int[] colors
				=
				resolveColors(
						context,
						new int[]{R.attr.customAttrProgressBackgroundColor, R.attr.customAttrProgressForegroundColor},
						new int[]{R.color.customColorProgressBackground, R.color.customColorProgressForeground},
						position
				);
		final int backgroundColor = colors[0];
		final int foregroundColor = colors[1];

		// Background drawable
		final GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setColor(backgroundColor);
		backgroundDrawable.setCornerRadius(8F);

		// Foreground drawable
		final GradientDrawable foregroundDrawable = new GradientDrawable();
		foregroundDrawable.setColor(foregroundColor);
		foregroundDrawable.setCornerRadius(8F);
		final ClipDrawable clipForegroundDrawable = new ClipDrawable(foregroundDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

		// Secondary progress drawable
		final GradientDrawable secondaryProgressDrawable = new GradientDrawable();
		// A fixed ARGB gray with partial alpha, so the secondary bar does not follow the theme
		// colors.
		final int bgColor = 0x55CCCCCC;
		secondaryProgressDrawable.setColor(bgColor);
		secondaryProgressDrawable.setCornerRadius(8F);
		final ClipDrawable clipSecondaryProgressDrawable = new ClipDrawable(secondaryProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

		// Combine all drawables into a layer drawable
		final Drawable[] layers = {backgroundDrawable, clipSecondaryProgressDrawable, clipForegroundDrawable};
		final LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setId(0, android.R.id.background);
		layerDrawable.setId(1, android.R.id.secondaryProgress);
		layerDrawable.setId(2, android.R.id.progress);

		return layerDrawable;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Loads AppState from the default SharedPreferences. It sets the marker characters that
	 * stripMarkup relies on and picks the custom typeface, falling back to Typeface.DEFAULT if the
	 * asset cannot be loaded. It then builds the shared drawables, reads the flags, loads the
	 * theme level and merges the extra sources.
	 */
	public void loadSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		AppState.lessThanSign = String.valueOf('<');
		AppState.exclamationMark = String.valueOf('!');
		AppState.openingBracket = String.valueOf('[');
		AppState.greaterThanSign = String.valueOf('>');
		try {
			AppState.customTypeface = Typeface.createFromAsset(this.getAssets(), ResourceStrings.get(this, R.string.AntiguaWelltodoBiologicalElements));
		} catch (Exception ex) {
			ex.printStackTrace();
			AppState.customTypeface = Typeface.DEFAULT;
		}
		AppState.serviceName = ResourceStrings.get(this, R.string.BluesstyleFindSonataLocationsCreated);
		initDrawables();
		AppState.flagB = settings.getBoolean(ResourceStrings.get(this, R.string.CircusHaitiAdvancedNiger), false);
		AppState.flagP
				= settings.getBoolean(ResourceStrings.get(this, R.string.QatarContinuumDoi), true);
		AppState.flagU = settings.getBoolean(ResourceStrings.get(this, R.string.PhenomenaThoseLiveBalabanAristocratic), false);
		AppState.flagQ = settings.getBoolean(ResourceStrings.get(this, R.string.BeforeComplexProfessions), false);
		AppState.flagR = settings.getBoolean(ResourceStrings.get(this, R.string.GuaranteedDatingFirstrunViewMicrotonal), false);

		AppState.flagS = settings.getBoolean(ResourceStrings.get(this, R.string.WingStewartLimitedHowardBear), false);
		AppState.monkeyTestEnabled = settings.getBoolean(ResourceStrings.get(this, R.string.SynthesizerFocusResolves), true);
			AppState.flagE = settings.getBoolean(ResourceStrings.get(this, R.string.ContrapuntalMedicalNamelyParticularlyFunctional), false);
			AppState.flagF = settings.getBoolean(ResourceStrings.get(this, R.string.TechnePressureFantasia), true);
		// The current AppState values are passed as defaults, so an unset key keeps whatever value
		// AppState already holds.
		AppState.delayMs
				= settings.getInt(ResourceStrings.get(this, R.string.GroupsPromotionalElaborateTheory), AppState.delayMs);
		AppState.sampleCount = settings.getInt(ResourceStrings.get(this, R.string.SuggestsCareersPsychologyMicronesian), AppState.sampleCount);
		try {
			// AppState.itemsArray becomes null when the key is absent. When present, it is split
			// on the same separator used by the other list settings.
			if (settings.contains(ResourceStrings.get(this, R.string.BoysChangingFolkIdiosyncrasy))) {
				String sourcesString = settings.getString(ResourceStrings.get(this, R.string.BoysChangingFolkIdiosyncrasy), AppState.emptyText);
				if (sourcesString != null) {
					AppState.itemsArray = sourcesString.split(ResourceStrings.get(this, R.string.ThemeCommunitiesOrchestras));
				}
			} else
				AppState.itemsArray = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		MusicApp.loadThemePreference(this);
		AppState.flagL = settings.getBoolean(ResourceStrings.get(this, R.string.IntimateSurroundsUnitedPostsecondary), false);

		MusicApp.loadExtraSources(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install runs after super.attachBaseContext, because it needs the base context
		// that call attaches.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that the static helpers relying on getAppContext work during
		// the rest of startup.
		MusicApp.appContext = getApplicationContext();
		ThreadPolicy sslThreadPolicy = StrictMode.getThreadPolicy();
		try {
			// The first getDefaultSharedPreferences call loads the preferences file. Disk reads
			// and writes are allowed just for that call, and the previous policy is restored in
			// finally.
			StrictMode.setThreadPolicy(new ThreadPolicy.Builder()
					.permitDiskReads().permitDiskWrites()
					.build());
			PreferenceManager.getDefaultSharedPreferences(MusicApp.appContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			StrictMode.setThreadPolicy(sslThreadPolicy);
		}

		// The Picasso cache folder and instance are built off the main thread, but
		// setSingletonInstance is posted back to the main Looper. Picasso throws
		// IllegalStateException if a singleton already exists, for example after the default
		// instance was used first; that case is ignored and the existing instance stays.
		new Thread(() -> {
			// Use Context to create a cache directory with a custom name
			try {
				File cacheDir = new File(MusicApp.appContext.getCacheDir(), ResourceStrings.get(MusicApp.appContext, R.string.SingaporeTelemannFilms));
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				// Create a Picasso instance with a custom cache directory
				Picasso tempPicasso = new Picasso.Builder(MusicApp.appContext)
						.downloader(new OkHttp3Downloader(cacheDir))
						.build();
				// Set the global Picasso instance to use the tempPicasso instance
				// Post the action to the main thread
				new Handler(MusicApp.appContext.getMainLooper()).post(() -> {
					try {
						Picasso.setSingletonInstance(tempPicasso);
					} catch (IllegalStateException ignored) {
						// Picasso instance has already been set
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();

		// Runs the string lookups on a separate thread so they do not delay onCreate.
		new Thread(this::warmUpStrings).start();

		// From API 28, WebView does not allow two processes of one app to share a data directory.
		// Any process other than the main one, whose name equals the package name, gets its own
		// suffix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				@SuppressLint({"NewApi", "LocalSuppress"}) String processName = Application.getProcessName();
				if (!getPackageName().equals(processName)) {
					WebView.setDataDirectorySuffix(processName);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Initialize OkDownload.
		ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
		try {
			StrictMode.setThreadPolicy(new ThreadPolicy.Builder()
					.permitDiskReads().permitDiskWrites()
					.build());
			// OkDownload can only have its singleton set once, so this has to run before anything
			// uses OkDownload's default instance. Disk access is allowed while it builds.
			OkDownload.setSingletonInstance(new OkDownload.Builder(MusicApp.getAppContext()).build());
		} finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}

		// Loads the theme level and applies it to the application context last, after the other
		// setup is done.
		MusicApp.applyTheme(this);

	}

	/**
	 * Does nothing below API 26, where notification channels do not exist. On newer releases it
	 * registers a low-importance channel with no launcher badge and full content visible on the
	 * lock screen. The channel id is the ExperimentalDensmoreRudimentsAndersonMurray resource
	 * string, which notifications must use to post to this channel.
	 */
	public void createNotificationChannel() {
		// Create the NotificationChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = ResourceStrings.get(this, R.string.LullabyFromIncorporate);
			String description = ResourceStrings.get(this, R.string.TimorlesteJulyRhythmicExpressionCountered);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(ResourceStrings.get(this, R.string.ExperimentalDensmoreRudimentsAndersonMurray), name, importance);
			mChannel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// Registration happens only if the NotificationManager service is available.
			if (notificationManager != null)
				notificationManager.createNotificationChannel(mChannel);
		}
	}
}
