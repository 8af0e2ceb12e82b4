/*
 * Requests a media scan of one file. The constructor connects a MediaScannerConnection, which
 * calls onMediaScannerConnected to scan the file's absolute path, then onScanCompleted, which
 * disconnects. If connect throws, it sends an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with the
 * file's Uri instead.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// Asks the media scanner to scan a single file
 class SingleFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection scanner;
    private final File file;
    private final Context context;

	/**
	 * file and context are set before connecting, so both callbacks and the broadcast fallback can
	 * use them.
	 */
	SingleFileScanner(Context context, File file) {
        this.file = file;
        this.context = context;
		// Create the MediaScannerConnection object
        scanner = new MediaScannerConnection(context, this);
        
		try {
            // Try to connect
            scanner.connect();
		}catch(Exception e){
            e.printStackTrace();
            // If failed, broadcast
            broadcastScan(file);
        }
    }

    private void broadcastScan(File file) {
        try {
            Uri scanUri = Uri.fromFile(file);
            // Broadcast!
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanUri);
            context.sendBroadcast(scanIntent);		
		}catch(Exception e){
            e.printStackTrace();
        }
	}	
    /**
     * A null MIME type lets the scanner work out the type from the file extension.
     */
    @Override
    public void onMediaScannerConnected() {
        // Scan this file only
        scanner.scanFile(file.getAbsolutePath(), null); 

    }

    /**
     * Disconnecting after the single scan releases the connection to the scanner service.
     */
    @Override
    public void onScanCompleted(String s, Uri uri) {
        // Disconnect...
        scanner.disconnect();
    }    
}
