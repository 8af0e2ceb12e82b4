/*
 * Builds a settings screen on top of three preference categories loaded from XML, adding check
 * boxes and action rows in code and filling in their titles and summaries from LocalizedStrings.
 * Check box changes are written to the default SharedPreferences, and onSharedPreferenceChanged
 * copies them into AppSettings2 fields or SixMultipleLandscapesCurrent setters. Choosing a storage
 * folder goes from the path row to openFilePicker, then onActivityResult, then setStoragePath,
 * which saves the path and calls updatePathPreference to redo the row's icon and click action.
 * savePosition and the end of onCreate work as a pair: one packs the list scroll state into the
 * restart extras and the other reads it back.
 */
package com.raltalin.music;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

public class CriticizedLoversHallshoweverOwn extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences prefs;
	private Preference pathPreference;
	private final ArrayList<String> selectedPaths = new ArrayList<String>();
	private int storageMode = AppSettings2.sortOrder;
	

    /**
     * Passes true as the force flag, so the attributes of the requested style replace any the
     * theme already has, on the first apply and on every later one.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        theme.applyStyle(resid, true);
    }
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
    	// Runs before super.onCreate so the chosen theme is already set when the preference list
    	// view is built.
    	SixMultipleLandscapesCurrent.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.estrellafallsentertainment);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		PreferenceScreen prefScreen = getPreferenceScreen();
		// The root adapter lists the whole hierarchy flattened, so positions 0, 1 and 2 are the
		// three categories only while the XML puts nothing inside them; a child declared there
		// would shift the positions and break these casts.
		PreferenceCategory downloading  = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(0);
		downloading.setTitle(LocalizedStrings.getString(this, R.string.LinkDoneWhether));
		PreferenceCategory pref = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(1);
		pref.setTitle(LocalizedStrings.getString(this, R.string.UnderpinningByzantineExplicitly));
		PreferenceCategory general = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(2);
		general.setTitle(LocalizedStrings.getString(this, R.string.PressCdsOutPreexistingCredited));

		// Each check box's key is the same string resource that onSharedPreferenceChanged compares
		// against, so a tick here reaches AppSettings2 or a helper setter through that listener.
		CheckBoxPreference shouldUseLivePlaylistAnalysis = new CheckBoxPreference(this);
		shouldUseLivePlaylistAnalysis.setTitle(LocalizedStrings.getString(this, R.string.JudgedSubsidiariesAusPipe));
		shouldUseLivePlaylistAnalysis.setSummary(LocalizedStrings.getString(this, R.string.AcceptedBeliefAllJessicaAccent));
		shouldUseLivePlaylistAnalysis.setKey(LocalizedStrings.getString(this, R.string.BerkleeMpsSchizophrenicAlfredBranch));
		shouldUseLivePlaylistAnalysis.setDefaultValue(true);
		
		CheckBoxPreference bubbleEnabled = new CheckBoxPreference(this);
		bubbleEnabled.setTitle(LocalizedStrings.getString(this, R.string.LeaderLeoninThemselvesContain));
		bubbleEnabled.setSummary(LocalizedStrings.getString(this, R.string.NonwesternBecomeJapanese));
		bubbleEnabled.setKey(LocalizedStrings.getString(this, R.string.ShowAaaamedleyPoesieReview));
		bubbleEnabled.setDefaultValue(true);

		final CheckBoxPreference notificationEnabled = new CheckBoxPreference(this);
		notificationEnabled.setTitle(LocalizedStrings.getString(this, R.string.ThereforeQuiteLonelinessVirtually));
		notificationEnabled.setSummary(LocalizedStrings.getString(this, R.string.CoursesThoroughlyPieces));
		notificationEnabled.setKey(LocalizedStrings.getString(this, R.string.VastlyHearFindings));
		notificationEnabled.setDefaultValue(false);
		
		CheckBoxPreference autoplayEnabled = new CheckBoxPreference(this);
		autoplayEnabled.setTitle(LocalizedStrings.getString(this, R.string.AccessSimpleParItalian));
		autoplayEnabled.setSummary(LocalizedStrings.getString(this, R.string.MythologySubjectivePlayingCourses));
		autoplayEnabled.setKey(LocalizedStrings.getString(this, R.string.RehearsalSpheresTheatricalTicketTechnology));
		autoplayEnabled.setDefaultValue(true);

		Preference p = new Preference(this);
		p.setTitle(LocalizedStrings.getString(this, R.string.SongUsaSimpler));
		p.setKey(LocalizedStrings.getString(this, R.string.CenturySometimesToprankedInciteStrong));
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Constructing the dialog is all the click does; the handler returns true so the
				// click counts as handled.
				new InfoDialog(CriticizedLoversHallshoweverOwn.this);
				return true;
			}
		});

		pathPreference = new Preference(this);
		pathPreference.setTitle(LocalizedStrings.getString(this, R.string.BalletCoachesIndicatePoem));
		// The summary shows the current storage path, and updatePathPreference then picks the
		// row's icon and click action from that same path.
		pathPreference.setSummary(SixMultipleLandscapesCurrent.getStoragePath(this));
		updatePathPreference();
		
		// Created but not added to any category.
		CheckBoxPreference importLocalFiles = new CheckBoxPreference(this);
		importLocalFiles.setTitle(LocalizedStrings.getString(this, R.string.KyleRichardStructureGreek));
		importLocalFiles.setSummary(LocalizedStrings.getString(this, R.string.EarlythcenturyArnoldWriterAnatomyHarappa));
		importLocalFiles.setKey(LocalizedStrings.getString(this, R.string.GreeceDiagramPierced));

		Preference clearSearchSuggestions = new Preference(this);
		clearSearchSuggestions.setTitle(LocalizedStrings.getString(this, R.string.CompleteDrummersinPunkProductionManhattan));
		clearSearchSuggestions.setKey(LocalizedStrings.getString(this, R.string.FusionrockStrophicSuggestsAccompanimentAcousmatic));
		clearSearchSuggestions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears the recent-query table behind the suggestions provider with this
				// authority; the authority and the mode argument must match the provider's own
				// setup, or a different table is addressed.
				new SearchRecentSuggestions(CriticizedLoversHallshoweverOwn.this, "com.raltalin.music.HarmonikaPeriodClassesRight", 1).clearHistory();
				// Any exception raised while showing the confirmation is only printed, so the
				// history has still been cleared and the click still returns true.
				try {
					SixMultipleLandscapesCurrent.showSnackbar(getListView(), LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PowerfulStreamingRegulatedWidening), -1, null, null);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		Preference clearSearchHistory = new Preference(this);
		clearSearchHistory.setTitle(LocalizedStrings.getString(this, R.string.GroupTalkParamountEmbodiedEvident));
		clearSearchHistory.setSummary(LocalizedStrings.getString(this, R.string.RomanticScarcityDeterminePerceivedImprovisational));
		clearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CriticizedLoversHallshoweverOwn.this).setTitle(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.GroupTalkParamountEmbodiedEvident))
						.setMessage(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.RomanticScarcityDeterminePerceivedImprovisational))
						.setPositiveButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.StylisticallyDvdArabia), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs only after the positive button is pressed; the negative
								// button has a null listener and just closes the dialog.
								SearchHistory.getInstance(CriticizedLoversHallshoweverOwn.this).clear();

								// The boolean is written asynchronously with apply(); its key is
								// none of those handled in onSharedPreferenceChanged, so that
								// listener ignores the change.
								PreferenceManager.getDefaultSharedPreferences(CriticizedLoversHallshoweverOwn.this).edit().putBoolean(
										LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.MatchCurrentTopicsOctave), true).apply();
							}
						}).setNegativeButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.JournalistsIdealsSecondary), null);

				// Guards against showing a dialog from an activity that is already finishing.
				if(!isFinishing()) {
					builder.show();
				}
				return true;
			}
		});

		Preference clearCache = new Preference(this);
		clearCache.setTitle(LocalizedStrings.getString(this, R.string.AdigalAntonioEtymologicalAtonalComplex));
		clearCache.setSummary(LocalizedStrings.getString(this, R.string.ShowAshaWaysColours));
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				File file = new File(SixMultipleLandscapesCurrent.getCachePath(CriticizedLoversHallshoweverOwn.this));
				// The confirmation appears only when the cache directory exists. Otherwise the
				// clear runs straight away and the same message is shown, with no dialog.
				if(file.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CriticizedLoversHallshoweverOwn.this);
					builder.setTitle(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.GeneralPointBinaryformedFiles));
					builder.setMessage(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PaidMajorminorHearing));
					builder.setNegativeButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.InstrumentplayingExtremeOnstageAssociation), null);
					builder.setPositiveButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.StylisticallyDvdArabia), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SixMultipleLandscapesCurrent.clearCache(CriticizedLoversHallshoweverOwn.this);
							SixMultipleLandscapesCurrent.showSnackbar(getListView(), LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PhotosLinksOmit), -1, null, null);
						}
					});
					builder.show();
				}
				else {
					SixMultipleLandscapesCurrent.clearCache(CriticizedLoversHallshoweverOwn.this);
					SixMultipleLandscapesCurrent.showSnackbar(getListView(), LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PhotosLinksOmit), -1, null, null);
				}
				return true;
			}
		});
		
		Preference offlineTracks = new Preference(this);
        offlineTracks.setTitle(LocalizedStrings.getString(this, R.string.EmotionGuaranteedMortimerEnjoyInstrument));
		offlineTracks.setSummary(LocalizedStrings.getString(this, R.string.ThoughtsPersonalGeneratedPhrasingCompeted));
        offlineTracks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                File file = new File(SixMultipleLandscapesCurrent.getCachePath(CriticizedLoversHallshoweverOwn.this));
                // The offline list is opened only when the cache directory exists on disk.
                // Otherwise a short toast is shown and nothing else happens.
                if(file.exists()) {
                    SixMultipleLandscapesCurrent.showOfflineTracks(CriticizedLoversHallshoweverOwn.this);
                }
                else {
                    Toast.makeText(CriticizedLoversHallshoweverOwn.this, LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PieceInventedNetherlandsBreezetheRefuge), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

		final CheckBoxPreference powerSavingHighQuality = new CheckBoxPreference(this);
		powerSavingHighQuality.setTitle(LocalizedStrings.getString(this, R.string.ChosenMoodStyleCriticOrganization));
		powerSavingHighQuality.setKey(LocalizedStrings.getString(this, R.string.GannAppearedUpper));
		powerSavingHighQuality.setDefaultValue(false);

		powerSavingHighQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(newValue instanceof Boolean) {
					Boolean val = (Boolean) newValue;
					if(val) {
						powerSavingHighQuality.setSummary(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.InstrumentimportanceRolesSoftnessTheatrical));
					}
					else {
						powerSavingHighQuality.setSummary(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.TherapeuticPsychoacousticsCourses));
					}

					// Keeps the in-memory setting in step straight away, because this key is not
					// handled in onSharedPreferenceChanged.
					AppSettings2.powerSavingHighQuality = val;
				}

				return true;
			}
		});

		// The starting summary comes from the in-memory AppSettings2 flag, not from the stored
		// preference, so it shows whatever that flag holds when the screen opens.
		if(AppSettings2.powerSavingHighQuality) {
			powerSavingHighQuality.setSummary(LocalizedStrings.getString(this, R.string.InstrumentimportanceRolesSoftnessTheatrical));
		}
		else {
			powerSavingHighQuality.setSummary(LocalizedStrings.getString(this, R.string.TherapeuticPsychoacousticsCourses));
		}
		
		// Order of the addPreference calls is the order the rows appear within each category.
		downloading.addPreference(shouldUseLivePlaylistAnalysis);
		pref.addPreference(pathPreference);
		pref.addPreference(powerSavingHighQuality);
        pref.addPreference(bubbleEnabled);
		pref.addPreference(notificationEnabled);
		pref.addPreference(autoplayEnabled);
		pref.addPreference(p);
		
		general.addPreference(clearCache);
		general.addPreference(offlineTracks);
        general.addPreference(clearSearchSuggestions);
        general.addPreference(clearSearchHistory);

		Preference sortDefault = new Preference(this);
		sortDefault.setTitle(LocalizedStrings.getString(this, R.string.FutureIndefinitelyWrote));
		// The summary is set once, from the sort order current when the screen is built. Nothing
		// in this file updates it after a choice is made in the dialog below.
		sortDefault.setSummary(SixMultipleLandscapesCurrent.getSortOrderName(this, AppSettings2.sortOrder));
		sortDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LinearLayout layout = new LinearLayout(CriticizedLoversHallshoweverOwn.this);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				ListView list = new ListView(CriticizedLoversHallshoweverOwn.this);
				list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// The choice list and its handling live in ListItemAdapter; the dialog only hosts
				// the list view. Returning false leaves the click unhandled as far as the
				// framework is concerned.
				list.setAdapter(new ListItemAdapter(CriticizedLoversHallshoweverOwn.this));

				AlertDialog dialog = new AlertDialog.Builder(CriticizedLoversHallshoweverOwn.this).create();
				dialog.setView(list);
				dialog.show();
				return false;
			}
		});
		general.addPreference(sortDefault);

		Preference p1 = new Preference(this);
		p1.setTitle(LocalizedStrings.getString(this, R.string.SeashoreHowtoCompositionssuchMakeRestricted));
		// Passes true to getConsentSummary only when the stored consent status is exactly
		// PERSONALIZED; any other status, including unknown, passes false.
		p1.setSummary(SixMultipleLandscapesCurrent.getConsentSummary(this, ConsentInformation.getInstance(this).getConsentStatus().equals(ConsentStatus.PERSONALIZED)));
		p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder consent = new AlertDialog.Builder(CriticizedLoversHallshoweverOwn.this);
				consent.setTitle(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.SeashoreHowtoCompositionssuchMakeRestricted));
				consent.setItems(new String[]{LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.AuthorTheaterRelatedDufay), LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.PersonElementaryPersiaProgrammeWebsters)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses first, then applies the choice: index 0 is the first item
						// offered (personalized) and index 1 the second (non-personalized).
						dialog.dismiss();
						switch(which) {
							case 0:
								// The status is written only when it differs from the current one,
								// so choosing the option already in effect changes nothing.
								if(!ConsentInformation.getInstance(CriticizedLoversHallshoweverOwn.this).getConsentStatus().equals(ConsentStatus.PERSONALIZED)) {
									ConsentInformation.getInstance(CriticizedLoversHallshoweverOwn.this).setConsentStatus(ConsentStatus.PERSONALIZED);
								}
								break;
							case 1:
								if(!ConsentInformation.getInstance(CriticizedLoversHallshoweverOwn.this).getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
									ConsentInformation.getInstance(CriticizedLoversHallshoweverOwn.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
								}
								break;
						}

						// Recomputes the summary from the status as stored after the switch, so
						// the row follows the choice made, with the same PERSONALIZED test as at
						// build time.
						p1.setSummary(SixMultipleLandscapesCurrent.getConsentSummary(CriticizedLoversHallshoweverOwn.this, ConsentInformation.getInstance(CriticizedLoversHallshoweverOwn.this).getConsentStatus().equals(ConsentStatus.PERSONALIZED)));
					}
				});

				consent.show();
				return false;
			}
		});

		general.addPreference(p1);

		setPreferenceScreen(prefScreen);

		// resolveColors is given the theme attribute plus a white fallback resource. The first
		// entry of its result becomes the list background.
		final int[] attrs = new int[] { R.attr.customAttrColorBackgrounds };
		final int[] colorResIds = new int[] {android.R.color.white};
		int[] resIds = SixMultipleLandscapesCurrent.resolveColors(this, attrs, colorResIds);
		getListView().setBackgroundColor(resIds[0]);

		// Restore the list scroll state passed in by savePosition
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			final Parcelable listState = extras.getParcelable(LocalizedStrings.getString(this, R.string.BeboperaPanReflecting));
			if(listState!=null) {
				// Posted to the list's message queue, so the saved state is applied after the
				// current setup pass rather than partway through onCreate.
				getListView().post(new Runnable(){
					@Override
					public void run() {
						getListView().onRestoreInstanceState(listState);
					}
				});
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    /**
     * Asks the picker for one directory with folder creation allowed, starting at the current
     * storage path. Request code 0 is the value onActivityResult checks for.
     */
    private void openFilePicker() {
		Intent i = new Intent(this, FilePickerActivity.class);

        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        i.putExtra("nononsense.intent.MODE", 1);

        i.putExtra("nononsense.intent.START_PATH", SixMultipleLandscapesCurrent.getStoragePath(this));

        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results with any other request code, or a cancelled picker, are ignored and leave the
    	// stored path unchanged.
    	if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            // When the result reports multiple selection, every returned path goes through
            // setStoragePath in turn. Each invalid one opens its own error dialog and the last
            // valid one ends up saved.
            if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
                // For JellyBean and above
            	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    // Newer platforms return the picks as ClipData items. The older branch reads a
                    // string list of URIs under the picker's path extra instead.
                    ClipData clip = data.getClipData();

                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();

                            setStoragePath(uri.getPath());
                        }
                    }
                    // For Ice Cream Sandwich
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");

                    if (paths != null) {
                        for (String path: paths) {
                            Uri uri = Uri.parse(path);
                            
                            setStoragePath(uri.getPath());
                        }
                    }
                }
            } else {
                // The single-selection result carries one URI in getData, and its path part is
                // what gets validated and saved.
                Uri uri = data.getData();
                
                setStoragePath(uri.getPath());
            }
        }
    }

    /**
     * A path containing the app's package name, such as
     * /storage/emulated/0/Android/data/com.raltalin.music/files, gets the alert icon and a warning
     * dialog before the picker. Any other path gets no icon and opens the picker directly. Each
     * call replaces the previous click listener, so the row's behaviour always follows the path
     * last checked.
     */
    private void updatePathPreference() {
    	if(SixMultipleLandscapesCurrent.getStoragePath(this).contains("com.raltalin.music")) {
    		pathPreference.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));

    		pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				new AlertDialog.Builder(CriticizedLoversHallshoweverOwn.this).setTitle(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.NeedsShiftedAnimalsFormatSheet))
    					.setMessage(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.BoneNoiseGrewSeesPresentday))
    					.setNeutralButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.FusionLettersThisSoul), null)
    					.setPositiveButton(LocalizedStrings.getString(CriticizedLoversHallshoweverOwn.this, R.string.DensityTechnologiesImpliedBelgium), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opening the picker from the dialog leads back through
								// onActivityResult, so a newly chosen path redoes this check.
								openFilePicker();
							}
						}).show();

    				return true;
    			}
    		});
    	}
    	else {
    		// Setting the icon to null clears a warning icon left from an earlier path.
    		pathPreference.setIcon(null);

    		pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openFilePicker();
					return true;
				}
			});
    	}
    }

    /**
     * The path is saved only if isValidStoragePath accepts it. The summary and the icon logic are
     * then refreshed from the new value. On rejection nothing is saved and only an error dialog is
     * shown.
     */
    private void setStoragePath(String path) {
    	if(SixMultipleLandscapesCurrent.isValidStoragePath(this, path)) {
    		SixMultipleLandscapesCurrent.saveStoragePath(this, path);
    		
    		pathPreference.setSummary(path);
    		updatePathPreference();
    	}
    	else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(LocalizedStrings.getString(this, R.string.WasntAttendingStarting));
			builder.setMessage(LocalizedStrings.getString(this, R.string.SoundingCreditedKorea));
			builder.setPositiveButton(LocalizedStrings.getString(this, android.R.string.ok), null);
			AlertDialog dialog = builder.create();
            dialog.show();
        }
	}

	/**
	 * Called for each change to a key in the default preferences while this activity is
	 * registered. Each branch compares the key with a string resource and copies the new boolean
	 * into AppSettings2 or a helper setter, and keys that match no branch are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals(LocalizedStrings.getString(this, R.string.BerkleeMpsSchizophrenicAlfredBranch))) {
			// The fallback value in getBoolean matters only if the key has no stored value; after
			// a change it normally does.
			AppSettings2.useLivePlaylistAnalysis = sharedPreferences.getBoolean(key, true);
		}
		else if(key.equals(LocalizedStrings.getString(this, R.string.ShowAaaamedleyPoesieReview))) {
			SixMultipleLandscapesCurrent.setBubbleEnabled(this, sharedPreferences.getBoolean(key, true));
		}
		else if(key.equals(LocalizedStrings.getString(this, R.string.VastlyHearFindings))) {
			SixMultipleLandscapesCurrent.setNotificationEnabled(this, sharedPreferences.getBoolean(key, true));
		}
		else if(key.equals(LocalizedStrings.getString(this, R.string.RehearsalSpheresTheatricalTicketTechnology))) {
			SixMultipleLandscapesCurrent.setAutoplayEnabled(this, sharedPreferences.getBoolean(key, true));
		}
		else if(key.equals(LocalizedStrings.getString(this, R.string.CelloFeatureTribute))) {
			AppSettings2.autoDeleteAfterPlay = sharedPreferences.getBoolean(key, true);
		}
		else if(key.equals(LocalizedStrings.getString(this, R.string.GreeceDiagramPierced))) {
			AppSettings2.importLocalFiles = sharedPreferences.getBoolean(key, false);
		}
	}

	/**
	 * Stores the position, saves the list's current scroll state under the same key onCreate reads
	 * back, and restarts the activity with those extras so the new instance opens at the same
	 * scroll offset.
	 */
	public void savePosition(int position) {
		SixMultipleLandscapesCurrent.storePosition(this, position);
		Bundle extras = new Bundle();
		extras.putParcelable(LocalizedStrings.getString(this, R.string.BeboperaPanReflecting), getListView().onSaveInstanceState());
		SixMultipleLandscapesCurrent.restartWithState(this, extras);
	}
}
