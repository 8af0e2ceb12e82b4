/*
 * Registers one file with the system media scanner: the constructor connects,
 * onMediaScannerConnected starts a scan of the file's absolute path, and onScanCompleted
 * disconnects. If connecting throws, it falls back to broadcasting the scan-file intent for that
 * file.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MgssNightByproductWikivoyage implements MediaScannerConnection.MediaScannerConnectionClient {

    private final File file;
    private final MediaScannerConnection mediaScanner;
    private final Context context;

    MgssNightByproductWikivoyage(Context context, File file) {
        this.file = file;
        this.context = context;
        mediaScanner = new MediaScannerConnection(context, this);
        try {
            mediaScanner.connect();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: broadcast the file scan intent
            broadcastScan(file);
        }
    }

    private void broadcastScan(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file.
        mediaScanner.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects once the single requested scan finishes.
        mediaScanner.disconnect();
    }
}
