/*
 * Drives one DownloadItem through two stages: runExtraction walks the primary extractors, and
 * convert walks the five fallback conversion engines in the saved order held in converterIds,
 * passing over ids listed in skippedConverters. Both walks keep their position in instance fields
 * (primaryIndex, currentConverterIndex), so a later call resumes with the next engine instead of
 * starting over unless told to. Each fallback engine wraps its LinkResolver call in progress
 * broadcasts and a timing record, and on success writes its engine id into the request. getResult,
 * runEngine and the retry helpers are separate entry points sharing the same request and context.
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

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

class ConversionManager {
    private final DownloadItem request;
    /**
     * Wall-clock millis set by markStart; -1 until the first engine runs.
     */
    private long startTime = -1;
    private long elapsedTime = -1;
    /**
     * Position in converterIds, not an engine id, of the engine convert tried last; -1 means none
     * tried, and reportTiming records nothing while it stays -1.
     */
    private int currentConverterIndex = -1;
    private final Context context;
    /**
     * Engine ids, compared against converterIds entries, that convert passes over without calling.
     */
    private final ArrayList skippedConverters;
    /**
     * Engine ids in trial order; each entry indexes fallbackEngines, so an order of {4,0,1,2,3}
     * tries the direct-link engine first.
     */
    private final int[] converterIds;
    /**
     * Set once getResult has queried the database, so a null lookup is cached as well.
     */
    private boolean resultLoaded = false;
    /**
     * Index into primaryEngines of the extractor tried last; chosen on the first runExtraction
     * call and kept between calls.
     */
    private int primaryIndex = -1;
    private DownloadItem result;
    private final boolean reportEnabled;

    ConversionManager(DownloadItem request, Context context, boolean reportEnabled) {
        this.request = request;
        this.context = context;
        this.reportEnabled = reportEnabled;

        // Field initializers run before this constructor body, so fallbackEngines already holds
        // its five engines here; a saved order of any other length is reset to the default and
        // then read again.
        int[] savedOrder = AppSettings.loadTabOrder(context);
        if (savedOrder.length != fallbackEngines.length) {
            AppSettings.resetTabOrder(context);
        }
        converterIds = AppSettings.loadTabOrder(context);
        skippedConverters = AppSettings.loadIntList(context);
    }

    /**
     * Each engine exposes both stages; engines meant for one stage hand the other to
     * ConvertEngineDefaults.
     */
    interface ConvertEngine extends Serializable {
        boolean convert(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException, ExtractionException;

        boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) throws IOException, InterruptedException, JSONException, ExtractionException;
    }

    /**
     * Extraction engines chosen by primaryIndex; this class only ever calls extract on them.
     */
    private final ConvertEngine[] primaryEngines = new ConvertEngine[]{
            new ConvertEngine() {
                @Override
                public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) throws IOException, InterruptedException, JSONException {
                    return LinkResolver.extractDefault(context, request);
                }

                @Override
                public boolean convert(LocalBroadcastManager lbm, Context context) {
                    return ConvertEngineDefaults.convert(this, lbm, context);
                }
            }
            , new ConvertEngine() {
        @Override
        public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) throws IOException, InterruptedException, JSONException, ExtractionException {
            // A ParsingException from the newer extractor counts as a miss and falls through to
            // the legacy extractor; any other exception propagates to runExtraction.
            boolean ifdwfewufiwouf = false;
            try {
                ifdwfewufiwouf = LinkResolver.extractStreams(context, request, isYoutube, isSingedIn);
            } catch (ParsingException pe) {
                pe.printStackTrace();
            }
            if (ifdwfewufiwouf) {
                return true;
            }

            return LinkResolver.extractStreamsLegacy(context, request, isYoutube, isSingedIn);
        }

        @Override
        public boolean convert(LocalBroadcastManager lbm, Context context) {
            return ConvertEngineDefaults.convert(this, lbm, context);
        }
    }
    };
    /**
     * Conversion engines indexed by engine id 0 to 4; each passes its own id to markStart and
     * recordResult, and that id is what ends up in request.convertedWith.
     */
    private final ConvertEngine[] fallbackEngines = new ConvertEngine[]{
            new ConvertEngine() {
                @Override
                public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) {
                    return ConvertEngineDefaults.extract(this, lbm, context, isYoutube, isSingedIn);
                }

                @Override
                public boolean convert(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException {
                    // Progress is broadcast before and after the attempt; recordResult sits in
                    // finally so a throwing service still gets its timing recorded as a failure,
                    // while the trailing broadcast is skipped because the exception propagates.
                    sendProgress(lbm);
                    markStart(0);
                    boolean ifdwfewufiwouf = false;
                    try {
                        ifdwfewufiwouf = LinkResolver.convertWithFirstService(context, request);
                    } finally {
                        recordResult(ifdwfewufiwouf, 0);
                    }
                    sendProgress(lbm);


                    return ifdwfewufiwouf;
                }
            }
            , new ConvertEngine() {
        @Override
        public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) {
            return ConvertEngineDefaults.extract(this, lbm, context, isYoutube, isSingedIn);
        }

        @Override
        public boolean convert(LocalBroadcastManager lbm, Context context) throws IOException, InterruptedException, JSONException {
            sendProgress(lbm);
            markStart(1);
            boolean ifdwfewufiwouf = false;
            try {
                ifdwfewufiwouf = LinkResolver.convertWithSecondService(context, request);
            } finally {
                recordResult(ifdwfewufiwouf, 1);
            }
            sendProgress(lbm);


            return ifdwfewufiwouf;
        }
    },
            new ConvertEngine() {
                @Override
                public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) {
                    return ConvertEngineDefaults.extract(this, lbm, context, isYoutube, isSingedIn);
                }

                @Override
                public boolean convert(LocalBroadcastManager lbm, Context context) {
                    sendProgress(lbm);
                    markStart(2);
                    boolean ifdwfewufiwouf = false;
                    try {
                        ifdwfewufiwouf = LinkResolver.convertWithThirdService(context, request);
                    } finally {
                        recordResult(ifdwfewufiwouf, 2);
                    }
                    sendProgress(lbm);


                    return ifdwfewufiwouf;
                }
            },

            new ConvertEngine() {
                @Override
                public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) {
                    return ConvertEngineDefaults.extract(this, lbm, context, isYoutube, isSingedIn);
                }

                @Override
                public boolean convert(LocalBroadcastManager lbm, Context context) {
                    sendProgress(lbm);
                    markStart(3);
                    boolean ifdwfewufiwouf = false;
                    try {
                        ifdwfewufiwouf = LinkResolver.convertWithFourthService(context, request);
                    } finally {
                        recordResult(ifdwfewufiwouf, 3);
                    }
                    sendProgress(lbm);


                    return ifdwfewufiwouf;
                }
            }
            , new ConvertEngine() {
        @Override
        public boolean extract(LocalBroadcastManager lbm, Context context, boolean isYoutube, boolean isSingedIn) {
            return ConvertEngineDefaults.extract(this, lbm, context, isYoutube, isSingedIn);
        }

        @Override
        public boolean convert(LocalBroadcastManager lbm, Context context) throws IOException, ExtractionException {
            // Same pattern as the other engines, but the direct-link resolver is called with
            // false, whereas extractWithRetries passes true.
            sendProgress(lbm);
            markStart(4);
            boolean ifdwfewufiwouf = false;
            try {
                ifdwfewufiwouf = LinkResolver.resolveDirectLink(context, request, false);
            } finally {
                recordResult(ifdwfewufiwouf, 4);
            }
            sendProgress(lbm);


            return ifdwfewufiwouf;
        }
    }
    };
    private boolean started = false;
    private boolean primaryStarted = false;

    /**
     * Only a success changes the request: convertedWith gets the engine id and convertingWith
     * drops to -1. Elapsed time is measured from the latest markStart, so this must follow
     * markStart within the same attempt.
     */
    private void recordResult(boolean success, int converterIndex) {
        if (success) {
            request.convertedWith = converterIndex;
            request.convertingWith = -1;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        reportTiming(success);
    }

    /**
     * Records the start time that recordResult subtracts from.
     */
    private void markStart(int converterIndex) {
        startTime = System.currentTimeMillis();
    }

    private void sendProgress(LocalBroadcastManager lbm) {
        // A null manager, as runEngine passes, sends nothing; otherwise listeners receive the
        // fixed type code and the whole request with its current converter fields.
        if (lbm != null) {
            Intent broadcastIntent = new Intent(ResourceStrings.get(AppSettings.getAppContext(), R.string.progress_broadcast_action));
            broadcastIntent.putExtra(ResourceStrings.get(AppSettings.getAppContext(), R.string.extra_broadcast_type), 13);
            broadcastIntent.putExtra(ResourceStrings.get(AppSettings.getAppContext(), R.string.extra_item), request);
            lbm.sendBroadcast(broadcastIntent);
        }
    }

    void reportConversion(int oldState, int newState) {
        // Statistics are written only when reporting is on and some engine has succeeded for this
        // request; each call commits at once.
        if (reportEnabled && request.convertedWith >= 0) {
            ConverterStats.getInstance().recordConversion(oldState, newState);
            ConverterStats.getInstance().commit();
        }
    }

    void reportTiming(boolean success) {
        if (currentConverterIndex >= 0) {
            // Seconds are truncated, so 2,900 ms of elapsedTime records 2. The id recorded is
            // converterIds at currentConverterIndex, which in a forced run is whatever
            // ArrayUtils.b returned, or the earlier position if that call threw.
            ConverterStats.getInstance().recordTiming(converterIds[currentConverterIndex], success, (int) (elapsedTime / 1000));
            ConverterStats.getInstance().commit();
        }
    }

    /**
     * Without force the walk continues after the last position tried, so calling again after a
     * failure moves on instead of repeating; force restarts at the first position. A forced
     * converter ignores both the order and the skip list and gets exactly one attempt.
     */
    void convert(boolean force) throws ConversionException, InterruptedIOException, InterruptedException {
        started = true;

        if (request.forcedConverter >= 0) {
            request.directLinkToMp3 = null;


            try {
                // A failure here is only printed, leaving currentConverterIndex at its earlier
                // value for reportTiming.
                currentConverterIndex = ArrayUtils.b(converterIds, request.forcedConverter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The forced id indexes fallbackEngines directly, not through converterIds; an id
                // of 5 or more throws ArrayIndexOutOfBoundsException, which the generic catch
                // below absorbs before the ConversionException.
                if (fallbackEngines[request.forcedConverter].convert(LocalBroadcastManager.getInstance(context), context)) {
                    return;
                }
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error fewfewf) {
                fewfewf.printStackTrace();
                request.debug.append(ResourceStrings.get(context, R.string.debug_forced_converter_error));
                request.debug.append(true);
                request.debug.append(fewfewf.getMessage());
                request.debug.append(TextConstants.spaceSeparator);
            }
            throw new ConversionException(String.format(ResourceStrings.get(context, R.string.forced_converter_failed_format), request.forcedConverter));
        }

        if (force) {
            currentConverterIndex = -1;
        }

        do {
            // With five engines this trips once position 4 has been tried: starting from -1 the
            // loop tries positions 0 through 4, then throws on the next pass.
            if (currentConverterIndex >= fallbackEngines.length - 1) {
                throw new ConversionException(ResourceStrings.get(context, R.string.all_converters_failed));
            }
            currentConverterIndex++;
            try {
                // A skipped id is not run and counts as a failure, so the loop advances to the
                // next position.
                if (!skippedConverters.contains(converterIds[currentConverterIndex])) {
                    if (fallbackEngines[converterIds[currentConverterIndex]].convert(LocalBroadcastManager.getInstance(context), context)) {
                        return;
                    }
                }
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error fewfewf) {
                fewfewf.printStackTrace();
                // Exceptions and Errors alike are logged into request.debug with the position
                // rather than the engine id, and the loop moves on.
                request.debug.append(ResourceStrings.get(context, R.string.debug_converter_error));
                request.debug.append(currentConverterIndex);
                request.debug.append(fewfewf.getMessage());
                request.debug.append(TextConstants.spaceSeparator);
            }
        } while (true);
    }

    /**
     * Up to three attempts at the direct-link resolver; a false result, an exception or an Error
     * each use one attempt, and only after all three does it throw.
     */
    boolean extractWithRetries() throws ConversionException {
        int retryCount = 3;
        while (retryCount > 0) {
            retryCount--;
            try {
                if (LinkResolver.resolveDirectLink(context, request, true)) {
                    return true;
                }
            } catch (Exception | Error fewfewf) {
                fewfewf.printStackTrace();
            }
        }
        throw new ConversionException(ResourceStrings.get(context, R.string.extraction_failed));
    }

    void runExtraction(int currentExtractionMethod, boolean extendToday, boolean singedIn) throws ConversionException, InterruptedIOException, InterruptedException, ExtractionException {
        // The starting point is chosen only on the first call; later calls resume from
        // primaryIndex. With two engines the method-0/1 branch sets 0, so the first pass tries
        // index 1 alone.
        if (primaryStarted == false) {
            primaryStarted = true;
            // Initialize primaryIndex based on extraction method
            if (currentExtractionMethod <= 1) {
                // Start with the last extractor in the array
                primaryIndex = primaryEngines.length - 2;
            } else {
                // For all other methods, start with the first extractor
                primaryIndex = -1;
            }
        }

        do {
            if (primaryIndex >= primaryEngines.length - 1) {  // every extractor has been tried
                // Trace for method 0 with two engines: index 1 fails, this check trips, the loop
                // below tries index 0, then the exception is thrown. Other methods have by now
                // tried both engines and fail at once.
                if (currentExtractionMethod <= 1) {
                    // Start over from the first engine, leaving out the last one
                    primaryIndex = -1;
                    while (primaryIndex < primaryEngines.length - 2) {
                        primaryIndex++;
                        boolean ok = false;
                        try {
                            // The two booleans arrive positionally as the engine's isYoutube and
                            // isSingedIn parameters.
                            ok = primaryEngines[primaryIndex].extract(LocalBroadcastManager.getInstance(context), context, extendToday, singedIn);
                        } catch (InterruptedException | InterruptedIOException ie) {
                            throw ie;
                        } catch (ExtractionException ee) {
                            // An ExtractionException ends the whole walk rather than moving to the
                            // next engine.
                            throw ee;
                        } catch (Exception | Error fewfewf) {
                            fewfewf.printStackTrace();
                            // Jumps to the while condition, so a throwing engine is treated like
                            // one that returned false.
                            continue;
                        }
                        if (ok) return;
                    }

                }
                throw new ConversionException(
                        ResourceStrings.get(context, R.string.all_extractors_failed));
            }

            primaryIndex++;
            boolean ok = false;
            try {
                ok = primaryEngines[primaryIndex].extract(LocalBroadcastManager.getInstance(context), context, extendToday, singedIn);
            } catch (InterruptedException | InterruptedIOException ie) {
                throw ie;
            } catch (ExtractionException ee) {
                throw ee;
            } catch (Exception | Error fewfewf) {
                fewfewf.printStackTrace();
                // In a do-while, continue jumps to the always-true condition, so the next engine
                // is tried.
                continue;
            }
            if (ok) return;
        } while (true);
    }

    /**
     * Three attempts with the newer stream extractor, then one with the legacy extractor; every
     * failure, Errors included, is swallowed until the final ConversionException.
     */
    boolean extractFallback(boolean extendToday, boolean singedIn) throws ConversionException {
        int retryCount = 3;
        while (retryCount > 0) {
            retryCount--;
            try {
                if (LinkResolver.extractStreams(context, request, extendToday, singedIn)) {
                    return true;
                }
            } catch (Exception | Error fewfewf) {
                fewfewf.printStackTrace();
            }
        }

        try {
            if (LinkResolver.extractStreamsLegacy(context, request, extendToday, singedIn)) {
                return true;
            }
        } catch (Exception | Error fewfewf) {
            fewfewf.printStackTrace();
        }
        throw new ConversionException(ResourceStrings.get(context, R.string.extraction_failed));
    }

    boolean isStarted() {
        return started;
    }

    DownloadItem getResult() {
        // The lookup runs at most once, and a null result is cached too since resultLoaded is set
        // regardless; the second argument is 1 when reporting is on, else 0.
        if (!resultLoaded) {
            result = ItemDatabase.getInstance(context).findItem(request.id, reportEnabled ? 1 : 0);
            resultLoaded = true;
        }
        return result;
    }

    int getEngineCount() {
        return fallbackEngines.length;
    }

    /**
     * Runs one engine by id with no broadcast manager, so no progress is sent; the listed checked
     * exceptions and NoClassDefFoundError become false, while other runtime exceptions, such as an
     * out-of-range index, propagate. A success still updates the request through recordResult.
     */
    boolean runEngine(int index) {
        try {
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
            return fallbackEngines[index].convert(null, context);
        } catch (BadPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException |
                 InvalidAlgorithmParameterException | IOException | InterruptedException |
                 ExtractionException | NoClassDefFoundError fewfewf) {
            fewfewf.printStackTrace();
            return false;
        }
    }
}
