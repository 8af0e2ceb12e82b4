/*
 * Finds a playable link for a MediaItem by trying a chain of interchangeable engines. For audio
 * there are five mp3 engines, tried in a user-configured order that skips disabled ones; for video
 * there are two mp4 engines. Each mp3 attempt broadcasts the song's status, times itself and
 * records its result in ConverterStats. The position counters currentConverterIndex and
 * currentEngineIndex persist between calls, so a later convert or convertMp4 call resumes after
 * the last engine tried instead of starting over. convert and convertMp4 rethrow interruption, log
 * other failures and move on, and throw AppException when nothing succeeds.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

class SongConverter {

    /**
     * Ids of engines the user has disabled. The lookup passes an autoboxed int to contains, so
     * only Integer entries can match.
     */
    private final ArrayList disabledConverters;
    /**
     * Maps a position to an mp3 engine id. For example, with the order {2,0,1,3,4}, position 0
     * runs mp3Engines[2].
     */
    private final int[] converterOrder;
    private final MediaItem song;
    /**
     * A stored path row read at construction: row type 1 when the item is for download, 0
     * otherwise. It is only handed out through getLink.
     */
    private final MediaItem link;
    private final Context context;
    private final boolean forDownload;
    /**
     * Both entries here delegate tryMp3 to ConvertEngineDefaults and do their work in tryMp4.
     */
    private final ConvertEngine[] mp4Engines = new ConvertEngine[]{
            new ConvertEngine() {
                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) {
                    return ConvertEngineDefaults.tryMp3(this, lbm, context);
                }

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) throws IOException, InterruptedException, JSONException {
                    return ConverterHelper.getLinkToMp4FromEngine3(context, song);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) {
                    return ConvertEngineDefaults.tryMp3(this, lbm, context);
                }

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) throws IOException, InterruptedException, JSONException, ExtractionException {
                    // A ParsingException from the first lookup is printed and the alternative
                    // lookup is tried. The alternative also runs when the first lookup returns
                    // false. Any other exception propagates to convertMp4.
                    try {
                        if (ConverterHelper.getLinkToMp4FromNewPipe(context, song,
                                setCanBeBlocked, setIsAgeRestricted)) {
                            return true;
                        }


                    } catch (ParsingException e) {
                        e.printStackTrace();
                    }
                    return ConverterHelper.getLinkToMp4FromNewPipeAlternative(context, song, setCanBeBlocked, setIsAgeRestricted);

                }
            },
    };
    /**
     * The position in converterOrder of the mp3 engine tried last, or -1 before any attempt.
     * recordStat uses it to file results.
     */
    private int currentConverterIndex = -1;
    /**
     * The index into mp4Engines of the engine tried last, or -1.
     */
    private int currentEngineIndex = -1;
    /**
     * An engine's index in this array is also the id it passes to onEngineStarted and
     * onEngineFinished and stores in song.convertedWith. The stored converter order refers to
     * engines by this index, so reordering the array shifts every saved reference.
     */
    private final ConvertEngine[] mp3Engines = new ConvertEngine[]{
            new ConvertEngine() {

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) {
                    return ConvertEngineDefaults.tryMp4(this, lbm, context, setCanBeBlocked, setIsAgeRestricted);
                }

                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException {
                    // One broadcast goes out before the attempt and one after a normal return.
                    // When the helper throws, only the first is sent.
                    sendSongBroadcast(lbm);
                    onEngineStarted(0);
                    boolean converted;
                    try {
                        converted = ConverterHelper.getLinkToMp3FromEngine0(context, song);
                    } catch (Throwable e) {
                        onEngineFinished(false, 0);
                        throw e;
                    }
                    onEngineFinished(converted, 0);
                    sendSongBroadcast(lbm);
                    return converted;
                }
            },
            new ConvertEngine() {

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) {
                    return ConvertEngineDefaults.tryMp4(this, lbm, context, setCanBeBlocked, setIsAgeRestricted);
                }

                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException {
                    sendSongBroadcast(lbm);
                    onEngineStarted(1);
                    boolean converted;
                    try {
                        converted = ConverterHelper.getLinkToMp3FromEngine1(context, song);
                    } catch (Throwable e) {
                        onEngineFinished(false, 1);
                        throw e;
                    }
                    onEngineFinished(converted, 1);
                    sendSongBroadcast(lbm);
                    return converted;
                }
            },
            new ConvertEngine() {
                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) {
                    return ConvertEngineDefaults.tryMp4(this, lbm, context, setCanBeBlocked, setIsAgeRestricted);
                }

                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException {
                    sendSongBroadcast(lbm);
                    onEngineStarted(2);
                    boolean converted;
                    try {
                        converted = ConverterHelper.getLinkToMp3FromEngine2(context, song);
                    } catch (Throwable e) {
                        onEngineFinished(false, 2);
                        throw e;
                    }
                    onEngineFinished(converted, 2);
                    sendSongBroadcast(lbm);
                    return converted;
                }
            },
            new ConvertEngine() {

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) {
                    return ConvertEngineDefaults.tryMp4(this, lbm, context, setCanBeBlocked, setIsAgeRestricted);
                }

                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException {
                    sendSongBroadcast(lbm);

                    onEngineStarted(3);
                    boolean converted;
                    try {
                        converted = ConverterHelper.getLinkToMp3FromEngine3(context, song);
                    } catch (Throwable e) {
                        onEngineFinished(false, 3);
                        throw e;
                    }
                    onEngineFinished(converted, 3);
                    sendSongBroadcast(lbm);
                    return converted;
                }
            },
            new ConvertEngine() {

                @Override
                public boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                                      boolean setIsAgeRestricted) {
                    return ConvertEngineDefaults.tryMp4(this, lbm, context, setCanBeBlocked, setIsAgeRestricted);
                }

                @Override
                public boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, ExtractionException {
                    sendSongBroadcast(lbm);

                    onEngineStarted(4);
                    boolean converted;
                    try {
                        // This engine passes false to its helper, while retryMp3Engine4 passes
                        // true.
                        converted = ConverterHelper.getLinkToMp3FromEngine4(context, song, false);
                    } catch (Throwable e) {
                        onEngineFinished(false, 4);
                        throw e;
                    }
                    onEngineFinished(converted, 4);
                    sendSongBroadcast(lbm);
                    return converted;
                }
            }
    };
    /**
     * Set once convert has begun; isStarted reports it.
     */
    private boolean started = false;
    private boolean mp4Started = false;
    /**
     * Set by onEngineStarted and read by onEngineFinished to compute the duration of one attempt.
     */
    private long startTime = -1;
    private long elapsedTime = -1;

    /**
     * A saved order whose length differs from the number of mp3 engines is reset to the defaults
     * before it is read. This keeps the loop in convert at one position per engine.
     */
    SongConverter(MediaItem song, Context context, boolean forDownload) {
        this.song = song;
        this.context = context;
        this.forDownload = forDownload;
        link = PathsDatabaseHelper.getInstance(context).getItem(song.id, forDownload ? 1 : 0);
        if (MusicApplication.getConverterOrder(context).length != mp3Engines.length)
            MusicApplication.SetConverterOrderToDefaults(context);
        converterOrder = MusicApplication.getConverterOrder(context);
        disabledConverters = MusicApplication.getDisabledConverters(context);
    }

    /**
     * This must follow onEngineStarted for the same attempt, or the duration is measured from a
     * stale or -1 start. Example: a start at 10000 ms and a finish at 12500 ms give 2500 ms, which
     * recordStat files as 2 seconds.
     */
    private void onEngineFinished(boolean converted, int engineID) {
        if (converted) {
            song.convertedWith = engineID;
            song.convertingWith = -1;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        recordStat(converted);
    }

    private void onEngineStarted(int engineID) {
        startTime = System.currentTimeMillis();
    }

    /**
     * A null manager skips the broadcast; convertWithEngine passes null, so its test runs send
     * nothing.
     */
    private void sendSongBroadcast(LocalBroadcastManager lbm) {
        if (lbm != null) {
            Intent localIntent;
            localIntent = new Intent(ResourceStrings.get(MusicApplication.getAppContext(), R.string.broadcast_action));
            localIntent.putExtra(ResourceStrings.get(MusicApplication.getAppContext(), R.string.extra_title_type), DownloadService.SERVICE_DOWNLOAD_STATUS_UPDATE);
            localIntent.putExtra(ResourceStrings.get(MusicApplication.getAppContext(), R.string.extra_title), song);
            lbm.sendBroadcast(localIntent);
        }
    }

    /**
     * Speed is counted only for downloads, and only after some engine has succeeded (convertedWith
     * is 0 or more).
     */
    void recordSpeed(int byteRead, int delayTimeMs) {
        if (forDownload && song.convertedWith >= 0) {
            ConverterStats.getInstance().addDownloadSpeed(byteRead, delayTimeMs);
            ConverterStats.getInstance().save();
        }
    }

    /**
     * The result is filed under the engine id at the current position, not under the position
     * itself. Nothing is filed while the position is -1.
     */
    void recordStat(boolean converted) {
        if (currentConverterIndex >= 0) {
            ConverterStats.getInstance().
                    addStat(converterOrder[currentConverterIndex], converted, (int) (elapsedTime / 1000L));
            ConverterStats.getInstance().save();
        }
    }

    @SneakyThrows
    void convert(boolean needUpdateMp3Stream) throws AppException, InterruptedException, InterruptedIOException {
        started = true;
        // A forced engine bypasses the order and the disabled list. If it fails, no other engine
        // is tried and AppException is thrown.
        if (song.forcedConverter >= 0) {
            // The old direct link is dropped before the forced engine runs.
            song.directLinkToMp3 = null;
            try {
                // ArrayUtils.indexOf gives -1 when the forced id is not in the order, and
                // recordStat then files nothing for this attempt.
                currentConverterIndex = ArrayUtils.indexOf(converterOrder, song.forcedConverter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mp3Engines[song.forcedConverter].tryMp3(LocalBroadcastManager.getInstance(context), context)) {
                    return;
                }
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                song.debug.append(ResourceStrings.get(context, R.string.error_converting_with_forced_engine));
                song.debug.append(true);
                song.debug.append(e.getMessage());
                song.debug.append(Globals.spaceString);
            }
            // This is reached both when the forced engine returns false and when it fails with a
            // non-interrupt error.
            throw new AppException(String.format(ResourceStrings.get(context, R.string.forced_converter_error_message), song.forcedConverter));

        }

        // Without the flag, the search resumes after the last position tried. Example: if the
        // previous call succeeded at position 1, the next call starts at position 2.
        if (needUpdateMp3Stream) currentConverterIndex = -1;
        // The position is advanced before use, so from -1 this covers positions 0 to 4. A disabled
        // position uses up a step with converted left false.
        while (currentConverterIndex < mp3Engines.length - 1) {
            currentConverterIndex++;
            boolean converted = false;

            try {
                if (!disabledConverters.contains(converterOrder[currentConverterIndex]))
                    converted = mp3Engines[converterOrder[currentConverterIndex]].tryMp3(LocalBroadcastManager.getInstance(context), context);
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error e) {

                e.printStackTrace();
                song.debug.append(ResourceStrings.get(context, R.string.error_converting_with_engine));
                // This logs the position in the order, not the engine id.
                song.debug.append(currentConverterIndex);
                song.debug.append(e.getMessage());
                song.debug.append(Globals.spaceString);
            }

            if (converted) {
                return;
            }

        }
        throw new AppException(ResourceStrings.get(context, R.string.error_all_converting_engines_failed));
    }

    /**
     * Calls engine 4's helper up to three times with no timing, stats or broadcast. Every
     * exception is printed and the next try follows. It throws AppException after three misses.
     */
    boolean retryMp3Engine4() throws AppException {

        for (int i = 3; i > 0; --i) {
            try {
                if (ConverterHelper.getLinkToMp3FromEngine4(context, song, true)) {
                    return true;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        throw new AppException(ResourceStrings.get(context, R.string.error_no_converting_engine_found));
    }

    /**
     * Later calls resume from currentEngineIndex. When videoQualityDown is above 1, the engines
     * run 0 then 1. When it is 1 or less, engine 1 runs first, then the second loop runs engines 0
     * to length-2. Because that second loop restarts at -1, engine 0 is retried on every later
     * low-quality call.
     */
    @SneakyThrows
    void convertMp4(int videoQualityDown, boolean setCanBeBlocked, boolean setIsAgeRestricted) throws AppException, InterruptedException, InterruptedIOException, ExtractionException {
        // on the first call with a low quality level only the last engine is tried here; the others follow below
        if (!mp4Started) {
            mp4Started = true;
            if (videoQualityDown <= 1) {
                currentEngineIndex = mp4Engines.length - 2;
            } else currentEngineIndex = -1;
        }
        while (currentEngineIndex < mp4Engines.length - 1) {
            currentEngineIndex++;
            boolean converted = false;
            try {
                converted = mp4Engines[currentEngineIndex].tryMp4(LocalBroadcastManager.getInstance(context), context,
                        setCanBeBlocked, setIsAgeRestricted);
            } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            if (converted) {
                return;
            }

        }
        if (videoQualityDown <= 1) {
            currentEngineIndex = -1;
            while (currentEngineIndex < mp4Engines.length - 2) {
                currentEngineIndex++;
                boolean converted = false;
                try {
                    converted = mp4Engines[currentEngineIndex].tryMp4(LocalBroadcastManager.getInstance(context), context,
                            setCanBeBlocked, setIsAgeRestricted);
                } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                    throw e;
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

                if (converted) {
                    return;
                }
            }
        }
        throw new AppException(ResourceStrings.get(context, R.string.video_url_extraction_fail));
    }

    /**
     * Makes three tries with the main lookup, then one with the alternative. Exceptions are
     * printed and skipped, and AppException is thrown if all four attempts fail.
     */
    boolean convertWithNewPipe(boolean setCanBeBlocked, boolean setIsAgeRestricted) throws AppException {
        for (int i = 3; i > 0; --i) {
            try {
                if (ConverterHelper.getLinkToMp4FromNewPipe(context, song,
                        setCanBeBlocked, setIsAgeRestricted)) {
                    return true;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        try {
            if (ConverterHelper.getLinkToMp4FromNewPipeAlternative(context, song, setCanBeBlocked, setIsAgeRestricted)) {
                return true;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        throw new AppException(ResourceStrings.get(context, R.string.error_no_converting_engine_found));
    }

    boolean isStarted() {
        return started;
    }

    MediaItem getLink() {
        return link;
    }

    /**
     * Counts only the mp3 engines.
     */
    int getEngineCount() {
        return mp3Engines.length;
    }

    /**
     * Runs one mp3 engine chosen by id rather than by position, with no broadcasts. It returns
     * false when one of the listed exceptions is caught; other runtime exceptions propagate to the
     * caller.
     */
    boolean convertWithEngine(int index) {
        try {
            // lets the catch below name checked exceptions the engines do not declare
            if (false) {
                throw (BadPaddingException) null;
            }
            if (false) {
                throw (InvalidKeyException) null;
            }
            if (false) {
                throw (IllegalBlockSizeException) null;
            }
            if (false) {
                throw (InvalidAlgorithmParameterException) null;
            }
            // the position of the engine, so that recordStat() files the test run under it
            currentConverterIndex = ArrayUtils.indexOf(converterOrder, index);
            return mp3Engines[index].tryMp3(null, context);
        } catch (BadPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException |
                 InvalidAlgorithmParameterException | IOException | InterruptedException | ExtractionException |
                 NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Serializable; each engine implements both methods and hands the kind it does not handle to
     * ConvertEngineDefaults.
     */
    interface ConvertEngine extends Serializable {
        boolean tryMp3(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException, ExtractionException;

        boolean tryMp4(LocalBroadcastManager lbm, Context context, boolean setCanBeBlocked,
                       boolean setIsAgeRestricted) throws IOException, InterruptedException, JSONException, ExtractionException;
    }
}
