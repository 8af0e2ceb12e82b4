/*
 * Runs one download's conversion through a chain of five converter engines, with two fallback
 * engines and direct-link retries behind them. startConversion walks the saved tab order, skips
 * excluded engine ids and stops at the first engine that reports success. Each regular engine
 * broadcasts the download info before and after its call, times the call, and records the outcome
 * in ConverterStats. The cursors converterTypeWorking and fallbackWorking persist across calls, so
 * calling again resumes after the last engine tried unless it is reset. runFallbacks, retryDirect
 * and tryDirectLinks each either succeed or throw ConversionException.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

class ConverterManager {

    /**
     * The live record that every engine reads and updates; recordResult writes the winning engine
     * into it.
     */
    private final DownloadInfo info;
    private final Context context;
    /**
     * Besides gating addDataToCharts, this picks the second argument (1 or 0) of the store lookup
     * in the constructor.
     */
    private final boolean justDetect;
    /**
     * Maps a chain position to an index into converters, so converterTabOrder[0] is the engine
     * tried first; dontConvertWithIDs holds engine indexes, not positions, to skip.
     */
    private final int[] converterTabOrder;
    private final ArrayList<Integer> dontConvertWithIDs;
    /**
     * Stored record fetched once at construction and only handed out by getRecord; it is a
     * separate reference from info.
     */
    private final DownloadInfo downloadInfo;
    /**
     * Position in converterTabOrder of the engine being tried or last tried, with -1 meaning none
     * yet; addToCharts reads it to choose which engine gets the chart entry.
     */
    private int converterTypeWorking = -1;
    private int fallbackWorking = -1;
    /**
     * Milliseconds from System.currentTimeMillis, set by startTiming and recordResult; both stay
     * -1 until the first regular engine runs.
     */
    private long startTime = -1;
    private long elapsedTime = -1;

    /**
     * An engine's array index is the id used by forcedConverter, converterTabOrder,
     * dontConvertWithIDs and convertWith, so reordering this array changes what those ids select.
     */
    private final ConvertEngine[] converters = new ConvertEngine[]{
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws JSONException, IOException {
                    // The call sits in try/finally so that recordResult charts even a call that
                    // throws; in that case the exception propagates and the second broadcast is
                    // skipped.
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    // The id argument is not used by startTiming, which only captures the clock.
                    startTiming(0);
                    boolean isSuccessful = false;
                    try {
                        isSuccessful = ConverterApis.convertViaApiOne(context, info);
                    } finally {
                        recordResult(isSuccessful, 0);
                    }
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    return isSuccessful;
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    // Regular engines do their work in convert and hand this fallback-style entry
                    // point to the shared default.
                    return ConvertEngineDefaults.attemptConvert(this, localBroadcastManager, context, justExtractMp3, justExtractMp4);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws InterruptedException, IOException, JSONException {
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    startTiming(1);
                    boolean isSuccessful = false;
                    try {
                        isSuccessful = ConverterApis.convertViaApiTwo(context, info);
                    } finally {
                        recordResult(isSuccessful, 1);
                    }
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    return isSuccessful;
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.attemptConvert(this, localBroadcastManager, context, justExtractMp3, justExtractMp4);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws JSONException, InterruptedException, IOException {
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    startTiming(2);
                    boolean isSuccessful = false;
                    try {
                        isSuccessful = ConverterApis.convertViaApiThree(context, info);
                    } finally {
                        recordResult(isSuccessful, 2);
                    }
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    return isSuccessful;
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.attemptConvert(this, localBroadcastManager, context, justExtractMp3, justExtractMp4);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws InterruptedException, IOException, JSONException {
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    startTiming(3);
                    boolean isSuccessful = false;
                    try {
                        isSuccessful = ConverterApis.convertViaApiFour(context, info);
                    } finally {
                        recordResult(isSuccessful, 3);
                    }
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    return isSuccessful;
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.attemptConvert(this, localBroadcastManager, context, justExtractMp3, justExtractMp4);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws InterruptedException, ExtractionException, IOException {
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    startTiming(4);
                    boolean isSuccessful = false;
                    try {
                        // The only regular engine that extracts a stream instead of calling a
                        // converter API; it passes false where retryDirect passes true.
                        isSuccessful = ConverterApis.extractAudioStream(context, info, false);
                    } finally {
                        recordResult(isSuccessful, 4);
                    }
                    broadcastCurrrentDownloadingInfo(localBroadcastManager);
                    return isSuccessful;
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.attemptConvert(this, localBroadcastManager, context, justExtractMp3, justExtractMp4);
                }
            }
    };


    // These will be used when normal converters fail
    private final ConvertEngine[] fallbacks = new ConvertEngine[]{
            new ConvertEngine() {
                // Fallback engines reverse the roles: convert goes to the shared default and
                // attemptConvert does the work, with no broadcast, timing or chart entry.
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.convert(this, localBroadcastManager, context);
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws JSONException, InterruptedException, IOException {
                    // Both extract flags are ignored by this engine.
                    return ConverterApis.convertViaApiFive(context, info);
                }
            },
            new ConvertEngine() {
                @Override
                public boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException {
                    return ConvertEngineDefaults.convert(this, localBroadcastManager, context);
                }

                @Override
                public boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws InterruptedException, ExtractionException, JSONException, IOException {
                    try {
                        // A false result or a ParsingException both lead on to pollMp4Link, while
                        // any other exception skips it and reaches runFallbacks.
                        if (ConverterApis.findVideoStream(context, info, justExtractMp3, justExtractMp4)) {
                            return true;
                        }
                    } catch (ParsingException e) {
                        e.printStackTrace();
                    }
                    // First lookup failed, fall back to the second parser
                    return ConverterApis.pollMp4Link(context, info, justExtractMp3, justExtractMp4);
                }
            }
    };

    /**
     * addedToCharts turns true as soon as startConversion is entered, even if it then fails;
     * fallbackStarted makes runFallbacks choose its starting cursor only on the first call.
     */
    private boolean addedToCharts = false, fallbackStarted = false;

    ConverterManager(DownloadInfo info, Context context, boolean justDetect) {
        this.info = info;
        this.context = context;
        this.justDetect = justDetect;
        this.downloadInfo = DownloadStore.getInstance(context).getDownload(info.id, (justDetect ? 1 : 0));
        // If the saved order does not have one entry per engine, it is reset and then loaded
        // again, so the order read below is the one after any reset.
        if (AppUtils.loadTabOrder(context).length != converters.length) {
            AppUtils.resetTabOrder(context);
        }
        this.converterTabOrder = AppUtils.loadTabOrder(context);
        this.dontConvertWithIDs = AppUtils.getSavedIds(context);
    }

    /**
     * Success clears convertingWith and stores the engine id; elapsed time is measured from the
     * last startTiming call and is charted for failures too.
     */
    private void recordResult(boolean success, int engineID) {
        if (success) {
            info.convertedWith = engineID;
            info.convertingWith = -1;
        }

        elapsedTime = System.currentTimeMillis() - startTime;
        // The chart entry uses converterTypeWorking, not engineID, so a call made through
        // convertWith is charted against whatever position the cursor last held.
        addToCharts(success);
    }

    private void startTiming(int engineID) {
        startTime = System.currentTimeMillis();
    }

    /**
     * A null manager skips the broadcast entirely; convertWith relies on this to run an engine
     * silently.
     */
    private void broadcastCurrrentDownloadingInfo(LocalBroadcastManager localBroadcastManager) {
        if (localBroadcastManager != null) {
            Intent intent = new Intent(ResourceStrings.getString(AppUtils.getAppContext(), 2131952248));
            intent.putExtra(ResourceStrings.getString(AppUtils.getAppContext(), 2131951810), 13);
            intent.putExtra(ResourceStrings.getString(AppUtils.getAppContext(), 2131952141), info);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Speed samples are kept only in detect mode and only once some engine has succeeded
     * (convertedWith of 0 or more).
     */
    void addDataToCharts(int bytesRead, int total) {
        if (justDetect && info.convertedWith >= 0) {
            ConverterStats.getInstance().addSpeed(bytesRead, total);
            ConverterStats.getInstance().save();
        }
    }

    /**
     * Duration is truncated to whole seconds, so 2999 ms records as 2; nothing is recorded while
     * the cursor is still -1.
     */
    void addToCharts(boolean isSuccessful) {
        if (converterTypeWorking >= 0) {
            ConverterStats.getInstance().recordPlay(converterTabOrder[converterTypeWorking], isSuccessful, (int) (elapsedTime / 1000));
            ConverterStats.getInstance().save();
        }
    }

    /**
     * With a forced converter only that engine runs; otherwise the chain runs from the saved
     * cursor and stops at the first success.
     */
    void startConversion(boolean errorStarted) throws ConversionException, InterruptedException, InterruptedIOException {
        addedToCharts = true;

        if (info.forcedConverter >= 0) {
            // Clears any earlier direct link before the forced engine runs.
            info.directLinkToMp3 = null;
            try {
                // A failure here is only logged, and converterTypeWorking then keeps its previous
                // value.
                converterTypeWorking = ArrayUtils.b(converterTabOrder, info.forcedConverter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // forcedConverter indexes converters directly, not a chain position.
                if (converters[info.forcedConverter].convert(LocalBroadcastManager.getInstance(context), context)) {
                    return;
                }
            } catch (InterruptedException | InterruptedIOException e) {
                // Interrupts propagate unchanged so the caller can stop; any other failure is
                // written to info.debug and turns into the ConversionException below.
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                info.debug.append(ResourceStrings.getString(context, 2131951892));
                info.debug.append(true);
                info.debug.append(e.getMessage());
                info.debug.append(Constants.spaceText);
            }
            // Reached when the forced engine returns false or throws a non-interrupt error; the
            // chain is never tried as a fallback.
            throw new ConversionException(String.format(ResourceStrings.getString(context, 2131952007), info.forcedConverter));
        }

        if (errorStarted) {
            // Without this reset the loop resumes after the last position tried in an earlier
            // call.
            converterTypeWorking = -1;
        }

        boolean isSuccessful = false;
        // Example: with order {2,0,1,4,3} and 0 excluded, the cursor runs 0, 1, 2 and so on,
        // calling engine 2, skipping engine 0, then calling engine 1.
        while (converterTypeWorking < converters.length - 1) {
            converterTypeWorking++;
            try {
                // A skipped engine leaves isSuccessful false; since the loop breaks on the first
                // true, the value never carries over from an earlier engine.
                if (!dontConvertWithIDs.contains(converterTabOrder[converterTypeWorking])) {
                    isSuccessful = converters[converterTabOrder[converterTypeWorking]].convert(LocalBroadcastManager.getInstance(context), context);
                }
            } catch (InterruptedException | InterruptedIOException e) {
                // Only interrupts leave the loop early; other exceptions are logged with the chain
                // position and the next engine is tried.
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                info.debug.append(ResourceStrings.getString(context, 2131952236));
                info.debug.append(converterTypeWorking);
                info.debug.append(e.getMessage());
                info.debug.append(Constants.spaceText);
            }
            if (isSuccessful) break;
        }
        if (isSuccessful) {
            return;
        }

        // The cursor is left at the last position, so a later call without errorStarted runs no
        // engine and throws at once.
        throw new ConversionException(ResourceStrings.getString(context, 2131952200));
    }

    /**
     * Returns only true; a false result from the extractor counts as a failed attempt, just as an
     * exception does.
     */
    boolean retryDirect() throws ConversionException {
        // Makes three attempts and logs any exception; an interrupt (not a timeout) restores the
        // thread's interrupt flag and ends the attempts. When all three fail it throws.
        for (int i = 3; i > 0; i--) {
            try {
                if (ConverterApis.extractAudioStream(context, info, true)) {
                    return true;
                }

            } catch (Exception | Error e) {
                if (e instanceof InterruptedException || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
                    Thread.currentThread().interrupt();
                    throw new ConversionException(ResourceStrings.getString(context, 2131952359));
                }
                e.printStackTrace();
            }
        }
        throw new ConversionException(ResourceStrings.getString(context, 2131952359));
    }

    /**
     * Example with two fallbacks: errorCount 2 tries fallback 0 then 1; errorCount 0 or 1 starts
     * the cursor at 0, so the first loop tries fallback 1 and the second loop goes back for
     * fallback 0.
     */
    void runFallbacks(int errorCount, boolean noReplaceMp3, boolean noReplaceMp4) throws ConversionException, InterruptedException, InterruptedIOException, ExtractionException {
        boolean isSuccessful;
        if (!fallbackStarted) {
            fallbackStarted = true;
            if (errorCount > 1) {
                fallbackWorking = -1;
            } else {
                // Below two errors, start with the last fallback; the others are tried afterwards
                fallbackWorking = fallbacks.length - 2;
            }
        }
        // The cursor persists between calls, so a repeated call continues from fallbackWorking
        // instead of restarting.
        while (fallbackWorking < fallbacks.length - 1) {
            fallbackWorking++;
            isSuccessful = false;
            try {
                isSuccessful = fallbacks[fallbackWorking].attemptConvert(LocalBroadcastManager.getInstance(context), context, noReplaceMp3, noReplaceMp4);
            } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                // ExtractionException is rethrown here along with interrupts, whereas
                // startConversion logs it and moves on.
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            if (isSuccessful) return; // Return successful, else continue method
        }
        // Second pass for low error counts that covers every fallback except the last one, which
        // the first pass has already tried.
        if (errorCount <= 1) {
            fallbackWorking = -1;
            while (fallbackWorking < fallbacks.length - 2) {
                fallbackWorking++;
                isSuccessful = false;
                try {
                    isSuccessful = fallbacks[fallbackWorking].attemptConvert(LocalBroadcastManager.getInstance(context), context, noReplaceMp3, noReplaceMp4);
                } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                    throw e;
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                if (isSuccessful) return; // Return successful, else continue method
            }
        }
        // Reached once every fallback that was tried has returned false or thrown a non-rethrown
        // error.
        throw new ConversionException(ResourceStrings.getString(context, 2131952347));
    }


    boolean tryDirectLinks(boolean justExtractMp3, boolean justExtractMp4) throws ConversionException {
        // Makes three attempts at the video stream lookup. After that, one polling attempt runs
        // before the method gives up. An interrupt (not a timeout) restores the thread's
        // interrupt flag and ends the attempts.
        for (int i = 3; i > 0; i--) {
            try {
                if (ConverterApis.findVideoStream(context, info, justExtractMp3, justExtractMp4)) {
                    return true;
                }

            } catch (Exception | Error e) {
                if (e instanceof InterruptedException || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
                    Thread.currentThread().interrupt();
                    throw new ConversionException(ResourceStrings.getString(context, 2131952359));
                }
                e.printStackTrace();
            }
        }
        // An interrupt during the poll restores the flag but still reaches the same exception as
        // any other failure.
        try {
            if (ConverterApis.pollMp4Link(context, info, justExtractMp3, justExtractMp4)) {
                return true;
            }
        } catch (Exception | Error e) {
            if (e instanceof InterruptedException || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
        }
        throw new ConversionException(ResourceStrings.getString(context, 2131952359));
    }


    /**
     * True once startConversion has been called, whatever its outcome.
     */
    boolean isStarted() {
        return addedToCharts;
    }

    DownloadInfo getRecord() {
        return downloadInfo;
    }

    /**
     * Always five, the number of regular engines; fallbacks are not counted.
     */
    int getConverterCount() {
        return converters.length;
    }

    /**
     * Runs one engine by its array index with no broadcasts; the listed exceptions are logged and
     * give false, but runtime exceptions, including an out-of-range index, propagate.
     */
    boolean convertWith(int currentConverter) {
        boolean result = false;
        try {
            result = converters[currentConverter].convert(null, context);
        } catch (BadPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException | InvalidAlgorithmParameterException | IOException | InterruptedException | ExtractionException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return result;
    }

    // convert is the regular converter step, attemptConvert the fallback step;
    // engines that do not implement one delegate to ConvertEngineDefaults
    interface ConvertEngine extends Serializable {
        boolean convert(LocalBroadcastManager localBroadcastManager, Context context) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException, NoClassDefFoundError;

        boolean attemptConvert(LocalBroadcastManager localBroadcastManager, Context context, boolean justExtractMp3, boolean justExtractMp4) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, ExtractionException, NoClassDefFoundError;
    }

}
