/*
 * Asks the media scanner to index one file: the constructor connects, onMediaScannerConnected
 * scans the file, and onScanCompleted disconnects. If connecting throws, it broadcasts
 * ACTION_MEDIA_SCANNER_SCAN_FILE for the file instead.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class SmallKeyboardRecordings implements MediaScannerConnection.MediaScannerConnectionClient
{
    private final File file;
    private final MediaScannerConnection connection;
    private final Context context;

    SmallKeyboardRecordings(Context context, File file) {
        this.file = file;
        this.context = context;
        this.connection = new MediaScannerConnection(context, this);
        try {
            connection.connect();
        }catch(Exception e){
            e.printStackTrace();
            broadcastScan(file);
        }
    }

    private void broadcastScan(File f){
        try {
            Uri uri = Uri.fromFile(f);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            context.sendBroadcast(scanFileIntent);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
