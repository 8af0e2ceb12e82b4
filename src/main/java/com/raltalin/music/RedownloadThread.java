/*
 * Runs off the main thread after the user confirms removing a finished or broken list entry that
 * has a file path. It deletes the media file, clears the entry's stored path and passes the file
 * to the fragment's deleteDownloadFile. It then builds a DownloadTask for the entry's direct link,
 * aimed at the same DocumentFile Uri or local file. The view holder gives it the fragment and the
 * host context, which supply the content resolver and the store.
 */
package com.raltalin.music;

import androidx.documentfile.provider.DocumentFile;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;

import java.io.File;

class RedownloadThread extends Thread {
    final ConciseWileyScreensSouthPuppetry existing;
    final ConciseWileyScreensSouthPuppetry item;
    /**
     * The view holder that started this thread; the fragment and its host context are reached
     * through it.
     */
    final PhonographSloveniaHallsAgreedSuling.DownloadListAdapterRecycler.ViewHolderRecycler holder;
    final DocumentFile documentFile;
    final File localFile;
    final boolean isAudio;

    RedownloadThread(PhonographSloveniaHallsAgreedSuling.DownloadListAdapterRecycler.ViewHolderRecycler holder, DocumentFile df, File file, boolean isAudio, ConciseWileyScreensSouthPuppetry existing, ConciseWileyScreensSouthPuppetry item) {
        super();
        this.holder = holder;
        this.documentFile = df;
        this.localFile = file;
        this.isAudio = isAudio;
        this.existing = existing;
        this.item = item;
    }

    @Override
    public void run() {
        // A DocumentFile for which d() is false is deleted through the content resolver. Without a
        // DocumentFile, the plain file is deleted instead. Failures are only printed.
        if (documentFile != null) {
            if (!documentFile.d()) {
                try {
                    holder.adapter().fragment().hostContext.getContentResolver().delete(documentFile.getUri(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                localFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The stored path is cleared next, and deleteDownloadFile then runs with localFile's path,
        // so localFile must not be null.
        if (isAudio) {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).clearFilePath(existing.id);
        } else {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).clearVideoFilePath(existing.id);
        }
        PhonographSloveniaHallsAgreedSuling fragment = holder.adapter().fragment();
        fragment.deleteDownloadFile(fragment.hostContext, localFile.getAbsolutePath(), documentFile, isAudio);
        if (item.isBroken) {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).takeItem(item);
        }
        try {
            DownloadTask dt = null;
            // The task targets the DocumentFile Uri when there is one, and the local file
            // otherwise. It uses the mp4 link for video entries and the mp3 link for audio
            // entries. Any exception from building the task or passing it on is swallowed.
            if (documentFile != null)
                dt = new DownloadTask.Builder(item.isVideoItem ? item.directLinkToMp4 : item.directLinkToMp3, documentFile.getUri()).b();
            else
                dt = new DownloadTask.Builder(item.isVideoItem ? item.directLinkToMp4 : item.directLinkToMp3, localFile).b();
            int id = OkDownload.l().a().f(dt);
            OkDownload.l().a().remove(id);
        } catch (Exception e) {
        }
    }
}
