/*
 * Picks and runs interchangeable download engines for one DownloadItem, stepping through them in
 * order until one reports success. Two engine lists exist: primary engines that extract a stream,
 * driven by runPrimaryChain, and fallback engines that convert through outside services, driven by
 * convert in the order saved in settings. Cursor fields on the instance remember which engine was
 * tried last, so a later call resumes with the next engine instead of starting over. Each fallback
 * engine times its own run, writes the winning engine back into the item, reports the result to
 * ConverterStats, and can broadcast the item's status locally.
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

/**
 * One instance serves a single item; its cursor fields make it stateful, so calls that share an
 * instance continue from where the previous one stopped.
 */
class ConversionRunner {
    private final DownloadItem item;
    private final Context context;
    private final boolean statsEnabled;
    /**
     * Stored copy of the item read from DownloadDatabase at construction, looked up with 1 or 0
     * according to statsEnabled; only getState reads it.
     */
    private final DownloadItem savedState;
    /**
     * Settings-ordered list of fallback engine indices: position i holds the index into
     * fallbackEngines that is tried i-th, and also the id sent to ConverterStats.
     */
    private final int[] converterIds;
    /**
     * Raw list of ids to skip; contains is called with an int, which autoboxes to Integer, so the
     * entries must be Integers to match.
     */
    private final ArrayList disabledConverterIds;
    /**
     * Only runWithOptions does real work in these two engines; run is handed to
     * ConvertEngineDefaults.
     */
    private final ConvertEngine[] primaryEngines = new ConvertEngine[]{new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) {
            return ConvertEngineDefaults.defaultRun(this, broadcastManager, context);
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) throws IOException, InterruptedException, JSONException {
            return ConverterServices.extractWithPrimaryService(context, ConversionRunner.this.item);
        }
    }, new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) {
            return ConvertEngineDefaults.defaultRun(this, broadcastManager, context);
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) throws IOException, InterruptedException, JSONException, ExtractionException {
            // A ParsingException, or a false result from extractStream, drops through to
            // extractStreamFallback with the same flags; any other ExtractionException propagates
            // to the caller.
            try {
                if (ConverterServices.extractStream(context, ConversionRunner.this.item, resetClient, entireStream)) {
                    return true;
                }
            } catch (ParsingException e) {
                e.printStackTrace();
            }

            return ConverterServices.extractStreamFallback(context, ConversionRunner.this.item, resetClient, entireStream);
        }
    }};
    /**
     * Five engines with the same shape, each tied to its own position (0 to 4), which is the value
     * finishEngine stores as item.convertedWith.
     */
    private final ConvertEngine[] fallbackEngines = new ConvertEngine[]{new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) throws IOException, InterruptedException {
            ConversionRunner.this.broadcastStatus(broadcastManager);
            ConversionRunner.this.markEngineStart(0);
            // The flag is true only while the service call is in progress; if that call throws,
            // the finally block still records a failed, timed run before the exception escapes,
            // and the closing broadcast is skipped.
            boolean failed = false;

            boolean result;
            try {
                failed = true;
                result = ConverterServices.convertWithFirstService(context, ConversionRunner.this.item);
                failed = false;
            } finally {
                if (failed) {
                    ConversionRunner.this.finishEngine(false, 0);
                }
            }

            // Reached only when the call returned normally, so finishEngine runs exactly once per
            // attempt on either path.
            ConversionRunner.this.finishEngine(result, 0);
            ConversionRunner.this.broadcastStatus(broadcastManager);
            return result;
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) {
            return ConvertEngineDefaults.defaultRunWithOptions(this, broadcastManager, context, resetClient, entireStream);
        }
    }, new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) throws IOException, InterruptedException, JSONException {
            ConversionRunner.this.broadcastStatus(broadcastManager);
            ConversionRunner.this.markEngineStart(1);
            boolean failed = false;

            boolean result;
            try {
                failed = true;
                result = ConverterServices.convertWithSecondService(context, ConversionRunner.this.item);
                failed = false;
            } finally {
                if (failed) {
                    ConversionRunner.this.finishEngine(false, 1);
                }
            }

            ConversionRunner.this.finishEngine(result, 1);
            ConversionRunner.this.broadcastStatus(broadcastManager);
            return result;
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) {
            return ConvertEngineDefaults.defaultRunWithOptions(this, broadcastManager, context, resetClient, entireStream);
        }
    }, new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) {
            ConversionRunner.this.broadcastStatus(broadcastManager);
            ConversionRunner.this.markEngineStart(2);
            boolean failed = false;

            boolean result;
            try {
                failed = true;
                result = ConverterServices.convertWithThirdService(context, ConversionRunner.this.item);
                failed = false;
            } finally {
                if (failed) {
                    ConversionRunner.this.finishEngine(false, 2);
                }
            }

            ConversionRunner.this.finishEngine(result, 2);
            ConversionRunner.this.broadcastStatus(broadcastManager);
            return result;
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) {
            return ConvertEngineDefaults.defaultRunWithOptions(this, broadcastManager, context, resetClient, entireStream);
        }
    }, new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) {
            ConversionRunner.this.broadcastStatus(broadcastManager);
            ConversionRunner.this.markEngineStart(3);
            boolean failed = false;

            boolean result;
            try {
                failed = true;
                result = ConverterServices.convertWithFourthService(context, ConversionRunner.this.item);
                failed = false;
            } finally {
                if (failed) {
                    ConversionRunner.this.finishEngine(false, 3);
                }
            }

            ConversionRunner.this.finishEngine(result, 3);
            ConversionRunner.this.broadcastStatus(broadcastManager);
            return result;
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) {
            return ConvertEngineDefaults.defaultRunWithOptions(this, broadcastManager, context, resetClient, entireStream);
        }
    }, new ConvertEngine() {
        @Override
        public boolean run(LocalBroadcastManager broadcastManager, Context context) throws IOException, ExtractionException {
            ConversionRunner.this.broadcastStatus(broadcastManager);
            ConversionRunner.this.markEngineStart(4);
            boolean failed = false;

            boolean result;
            try {
                failed = true;
                // Passes false here, whereas retryConvert calls the same service with true.
                result = ConverterServices.convertWithFifthService(context, ConversionRunner.this.item, false);
                failed = false;
            } finally {
                if (failed) {
                    ConversionRunner.this.finishEngine(false, 4);
                }
            }

            ConversionRunner.this.finishEngine(result, 4);
            ConversionRunner.this.broadcastStatus(broadcastManager);
            return result;
        }

        @Override
        public boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) {
            return ConvertEngineDefaults.defaultRunWithOptions(this, broadcastManager, context, resetClient, entireStream);
        }
    }};
    private boolean running = false;
    /**
     * Position in converterIds, not an engine index; -1 means nothing tried yet, and
     * reportDuration records nothing while it is negative.
     */
    private int currentConverterIndex = -1;
    private boolean started = false;
    /**
     * Index into primaryEngines, kept between runPrimaryChain calls; -1 means the next step starts
     * at engine 0.
     */
    private int currentEngineIndex = -1;
    private long startTimeMillis = -1L;
    private long elapsedMillis = -1L;

    ConversionRunner(DownloadItem item, Context context, boolean statsEnabled) {
        this.item = item;
        this.context = context;
        this.statsEnabled = statsEnabled;
        this.savedState = DownloadDatabase.getInstance(context).findItem(item.id, statsEnabled ? 1 : 0);
        // If the saved order has a different length from the fallback engine list, it is reset to
        // the default before being loaded, so converterIds is re-read after the reset.
        if (AppSettings.loadIntArrayPref(context).length != this.fallbackEngines.length) {
            AppSettings.resetDefaultOrder(context);
        }

        this.converterIds = AppSettings.loadIntArrayPref(context);
        this.disabledConverterIds = AppSettings.getSavedIds(context);
    }

    /**
     * Only a success overwrites the item's engine fields; a failure leaves convertedWith
     * unchanged. Timing is measured from the last markEngineStart, e.g. start 1000 ms, end 3500 ms
     * gives 2500 ms.
     */
    private void finishEngine(boolean success, int engineIndex) {
        if (success) {
            this.item.convertedWith = engineIndex;
            this.item.convertingWith = -1;
        }

        this.elapsedMillis = System.currentTimeMillis() - this.startTimeMillis;
        this.reportDuration(success);
    }

    /**
     * The index argument is unused; only the start time is recorded.
     */
    private void markEngineStart(int engineIndex) {
        this.startTimeMillis = System.currentTimeMillis();
    }

    /**
     * A null manager turns this into a no-op, which is how runEngine runs an engine without
     * broadcasts. The intent carries a fixed type code and the item itself, which must be
     * serializable to travel as an extra.
     */
    private void broadcastStatus(LocalBroadcastManager broadcastManager) {
        if (broadcastManager != null) {
            Intent intent = new Intent(StringResources.getResourceString(AppSettings.getAppContext(), R.string.status_broadcast_action));
            intent.putExtra(StringResources.getResourceString(AppSettings.getAppContext(), R.string.status_type_extra), 13);
            intent.putExtra(StringResources.getResourceString(AppSettings.getAppContext(), R.string.status_item_extra), this.item);
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Records only when stats are on and some fallback engine has already set convertedWith to 0
     * or more.
     */
    void logConversion(int converterId, int quality) {
        if (this.statsEnabled && this.item.convertedWith >= 0) {
            ConverterStats.getInstance().recordSpeed(converterId, quality);
            ConverterStats.getInstance().save();
        }

    }

    /**
     * Whole seconds by integer division, e.g. 2500 ms is stored as 2. The id comes from
     * converterIds at the current position, so a forced run whose position lookup failed reports
     * nothing while the position is still -1.
     */
    void reportDuration(boolean success) {
        if (this.currentConverterIndex >= 0) {
            ConverterStats.getInstance().recordPlay(this.converterIds[this.currentConverterIndex], success, (int)(this.elapsedMillis / 1000L));
            ConverterStats.getInstance().save();
        }

    }

    /**
     * Two modes: a forced engine is tried once and either returns or throws, otherwise engines are
     * tried in saved order until one succeeds or the list runs out. Interruptions are always
     * rethrown so cancellation reaches the caller; any other failure is written to item.debug and
     * counted as a failed attempt.
     */
    void convert(boolean fallbackMode) throws ConversionFailedException, InterruptedIOException, InterruptedException {
        this.running = true;
        boolean result;
        String msg;
        if (this.item.forcedConverter >= 0) {
            this.item.directLinkToMp3 = null;

            try {
                // Looks up the forced engine's position so that reportDuration can credit the
                // right id; if the lookup throws, the previous position is kept.
                this.currentConverterIndex = ArrayUtils.b(this.converterIds, this.item.forcedConverter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // forcedConverter indexes fallbackEngines directly, not through converterIds.
                result = this.fallbackEngines[this.item.forcedConverter].run(LocalBroadcastManager.getInstance(this.context), this.context);
                if (result) {
                    return;
                }
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                this.item.debug.append(StringResources.getResourceString(this.context, R.string.forced_converter_error));
                this.item.debug.append(true);
                this.item.debug.append(e.getMessage());
                this.item.debug.append(TextConstants.spaceSeparator);
            }

            // Reached after a false result or a caught failure; both end in the same exception.
            msg = String.format(StringResources.getResourceString(this.context, R.string.forced_converter_failed), this.item.forcedConverter);
            throw new ConversionFailedException(msg);
        } else {
            // Without fallbackMode the search resumes after the last position tried, so a second
            // call skips engines that already ran.
            if (fallbackMode) {
                this.currentConverterIndex = -1;
            }

            do {
                // The bound is checked before the increment: with five engines, a position of 4
                // means every engine has been tried and the method throws.
                if (this.currentConverterIndex >= this.fallbackEngines.length - 1) {
                    msg = StringResources.getResourceString(this.context, R.string.all_converters_failed);
                    throw new ConversionFailedException(msg);
                }

                ++this.currentConverterIndex;

                try {
                    // A disabled id gives false without running the engine, so the loop moves
                    // straight on to the next position.
                    result = !this.disabledConverterIds.contains(this.converterIds[this.currentConverterIndex]) && this.fallbackEngines[this.converterIds[this.currentConverterIndex]].run(LocalBroadcastManager.getInstance(this.context), this.context);
                } catch (InterruptedException | InterruptedIOException e) {
                    throw e;
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    this.item.debug.append(StringResources.getResourceString(this.context, R.string.converter_error));
                    this.item.debug.append(this.currentConverterIndex);
                    this.item.debug.append(e.getMessage());
                    this.item.debug.append(TextConstants.spaceSeparator);
                    result = false;
                }
            } while(!result);

        }
    }

    /**
     * Makes up to three attempts on the fifth service with its flag set to true; any exception or
     * error counts as a failed attempt, and after the third the method throws.
     */
    boolean retryConvert() throws ConversionFailedException {
        for(int i = 3; i > 0; --i) {
            try {
                if (ConverterServices.convertWithFifthService(this.context, this.item, true)) {
                    return true;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        throw new ConversionFailedException(StringResources.getResourceString(this.context, R.string.stream_retries_failed));
    }

    /**
     * On the first call, sourceType decides the order: 0 or 1 starts the cursor at 0, so engine 1
     * runs first and engine 0 second; larger values start at -1 and try 0 then 1.
     * InterruptedException, InterruptedIOException and ExtractionException are rethrown; other
     * failures just move on to the next engine.
     */
    void runPrimaryChain(int sourceType, boolean resetClient, boolean quickMode) throws ConversionFailedException, InterruptedIOException, InterruptedException, ExtractionException {
        String msg;
        if (!this.started) {
            this.started = true;
            if (sourceType <= 1) {
                this.currentEngineIndex = this.primaryEngines.length - 2;
            } else {
                this.currentEngineIndex = -1;
            }
        }

        boolean result;
        do {
            // The cursor is on the last engine. For sourceType 0 or 1, that engine has run since
            // the cursor started at 0, so the search wraps to engine 0 and throws only once that
            // has also failed.
            if (this.currentEngineIndex >= this.primaryEngines.length - 1) {
                if (sourceType <= 1) {
                    this.currentEngineIndex = -1;

                    do {
                        // With two engines this allows only engine 0 before throwing, because
                        // engine 1 already ran before the wrap.
                        if (this.currentEngineIndex >= this.primaryEngines.length - 2) {
                            msg = StringResources.getResourceString(this.context, R.string.all_extractors_failed);
                            throw new ConversionFailedException(msg);
                        }

                        ++this.currentEngineIndex;

                        try {
                            result = this.primaryEngines[this.currentEngineIndex].runWithOptions(LocalBroadcastManager.getInstance(this.context), this.context, resetClient, quickMode);
                        } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                            throw e;
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                            result = false;
                        }
                    } while(!result);
                } else {
                    msg = StringResources.getResourceString(this.context, R.string.all_extractors_failed);
                    throw new ConversionFailedException(msg);
                }

                // Returns after a success in the wrapped pass; the cursor stays on the engine that
                // succeeded.
                return;
            }

            ++this.currentEngineIndex;

            try {
                result = this.primaryEngines[this.currentEngineIndex].runWithOptions(LocalBroadcastManager.getInstance(this.context), this.context, resetClient, quickMode);
            } catch (InterruptedException | InterruptedIOException | ExtractionException e) {
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                result = false;
            }
        } while(!result);

    }

    /**
     * Makes three attempts with extractStream, then a single extractStreamFallback attempt, then
     * throws; every exception or error along the way is printed and treated as a failed attempt.
     */
    boolean runFallbackChain(boolean resetClient, boolean quickMode) throws ConversionFailedException {
        for(int i = 3; i > 0; --i) {
            try {
                if (ConverterServices.extractStream(this.context, this.item, resetClient, quickMode)) {
                    return true;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        try {
            if (ConverterServices.extractStreamFallback(this.context, this.item, resetClient, quickMode)) {
                return true;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        throw new ConversionFailedException(StringResources.getResourceString(this.context, R.string.stream_retries_failed));
    }

    boolean isRunning() {
        return this.running;
    }

    /**
     * Returns the database copy read at construction, not the live item being converted.
     */
    DownloadItem getState() {
        return this.savedState;
    }

    int getEngineCount() {
        return this.fallbackEngines.length;
    }

    /**
     * Runs one fallback engine by its raw index with no broadcasts; any of the listed checked
     * exceptions, or NoClassDefFoundError, is printed and returns false.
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
            return this.fallbackEngines[index].run((LocalBroadcastManager)null, this.context);
        } catch (BadPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException | InvalidAlgorithmParameterException | IOException | InterruptedException | ExtractionException | NoClassDefFoundError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serializable, so instances can be serialized along with anything that holds them.
     */
    interface ConvertEngine extends Serializable {
        boolean run(LocalBroadcastManager broadcastManager, Context context) throws IOException, InterruptedException, JSONException, ExtractionException;

        boolean runWithOptions(LocalBroadcastManager broadcastManager, Context context, boolean resetClient, boolean entireStream) throws IOException, InterruptedException, JSONException, ExtractionException;
    }
}
