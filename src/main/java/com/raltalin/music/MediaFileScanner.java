/*
 * Gets one file scanned into the media store. The constructor connects a MediaScannerConnection
 * with this object as the client, onMediaScannerConnected requests the scan, and onScanCompleted
 * disconnects. If connect throws, a scan-file broadcast for the same file is sent instead.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final File file;
    private final MediaScannerConnection scanner;
    private final Context context;

    MediaFileScanner(Context context, File file) {
        this.file = file;
        this.context = context;
        // The field is set before connect because onMediaScannerConnected reads it.
        scanner = new MediaScannerConnection(context, this);

        try {
            scanner.connect();
        } catch (Exception e) {
            e.printStackTrace();
            sendScanBroadcast(file);
        }
    }

    /**
     * sendScanBroadcast - asks the media scanner to scan the file through a broadcast,
     * used when connecting to the scanner fails
     *
     * @param file - the file to scan
     */
    private void sendScanBroadcast(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            Intent scanFileIntent;
            scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            // The broadcast uses a file Uri built from the file's path.
            context.sendBroadcast(scanFileIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file itself.
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        // One scan per connection, so the connection is closed here. The path and Uri passed in
        // are not used.
        scanner.disconnect();
    }
}
