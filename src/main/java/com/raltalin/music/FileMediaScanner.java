package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans one file for the media library as soon as it is constructed. If connecting throws, it
 * sends a scan-file broadcast instead.
 */
class FileMediaScanner implements android.media.MediaScannerConnection.MediaScannerConnectionClient {
    private final File file;
    private final MediaScannerConnection scannerConnection;
    private final Context context;

    FileMediaScanner(Context context, File file) {
        this.file = file;
        this.context = context;
        scannerConnection = new MediaScannerConnection(context, this);
        try {
            scannerConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            broadcastScanFile(file);
        }
    }

    private void broadcastScanFile(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            this.context.sendBroadcast(scanFileIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Called when a connection to the service has been established,
    // with the android.media.MediaScannerConnection.scanFile method called as soon as the service is connected
    @Override
    public void onMediaScannerConnected() {
        scannerConnection.scanFile(file.getAbsolutePath(), null);
    }

    // Called when the media scanner has finished scanning a file.
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the single scan, so each instance scans only one file.
        scannerConnection.disconnect();
    }
}
