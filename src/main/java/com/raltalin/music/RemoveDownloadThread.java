/*
 * Off the main thread, clears the stored audio or video file path of a list entry that the user
 * confirmed for removal and that has already been dropped from the adapter. The store is reached
 * through the view holder's fragment and host context.
 */
package com.raltalin.music;

class RemoveDownloadThread extends Thread {
    final PhonographSloveniaHallsAgreedSuling.DownloadListAdapterRecycler.ViewHolderRecycler holder;
    final ConciseWileyScreensSouthPuppetry existing;
    final ConciseWileyScreensSouthPuppetry item;
    final boolean isAudio;

    RemoveDownloadThread(PhonographSloveniaHallsAgreedSuling.DownloadListAdapterRecycler.ViewHolderRecycler holder, boolean isAudio, ConciseWileyScreensSouthPuppetry existing, ConciseWileyScreensSouthPuppetry item) {
        super();
        this.holder = holder;
        this.isAudio = isAudio;
        this.existing = existing;
        this.item = item;
    }

    @Override
    public void run() {
        if (isAudio) {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).clearFilePath(existing.id);
        } else {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).clearVideoFilePath(existing.id);
        }
        // An entry still marked broken is also passed to the store's takeItem.
        if (item.isBroken) {
            FormulateDjiboutiWhatRefer.getInstance(holder.adapter().fragment().hostContext).takeItem(item);
        }
    }
}
