/*
 * Writes title, year, album, artist and optional cover art into an MP4 file's item list with the
 * mp4parser library, then writes the edited movie box back at its position. writeMetadata finds or
 * creates the user-data, meta and item-list boxes and uses a free box as padding to absorb growth.
 * When the movie box precedes the media data, it moves the chunk offsets by the growth. If the
 * size still changed, shiftFileData moves everything from the movie box onward before the new
 * movie box bytes are written.
 */
package com.raltalin.music;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FreeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleAlbumBox;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.boxes.apple.AppleRecordingYear2Box;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

public class Mp4MetadataWriter {
    private final Context context;

    Mp4MetadataWriter(final Context context) {
        this.context=context;
    }

    /**
     * Adds offset to every entry of each chunk-offset box, trying the co64 lookup only when no
     * stco box is found. If the movie box grows by 200 bytes ahead of the media data, an entry of
     * 5000 becomes 5200, matching where the samples land after the shift.
     */
    private void shiftChunkOffsets(final MovieBox movieBox, final long offset) {
        List<Box> chunkOffsetBoxes = Path.getPaths((Container) movieBox, ResourceStrings.getString(context, R.string.stco));
        if (chunkOffsetBoxes.isEmpty()) {
            chunkOffsetBoxes = Path.getPaths((Container) movieBox, ResourceStrings.getString(context, R.string.co64));
        }
        for (final Box box1 : chunkOffsetBoxes) {
            final ChunkOffsetBox stco = (ChunkOffsetBox) box1;
            final long[] chunkOffsets = stco.getChunkOffsets();
            for (int i = 0; i < chunkOffsets.length; i++) {
                chunkOffsets[i] += offset;
            }
        }
    }

    /**
     * Returns false at once when a movie fragment box exists; otherwise returns whether a
     * media-data box comes before the movie box among the top-level boxes, and throws if neither
     * appears.
     */
    private boolean isMdatFirst(IsoFile isoFile) {
        Box moof = Path.getPath(isoFile, ResourceStrings.getString(context, R.string.movieFragmentBox));
        if (moof == null) {
            for (Box box : isoFile.getBoxes()) {
                if (ResourceStrings.getString(context, R.string.mdatBox).equals(box.getType())) {
                    return true;
                }
                if (ResourceStrings.getString(context, R.string.movieBox).equals(box.getType())) {
                    return false;
                }
            }
            throw new RuntimeException();
        } else {
            return false;
        }


    }

    /**
     * Depth-first search through nested containers that returns the first free box met, or null;
     * each visited box type is printed to standard error.
     */
    FreeBox findFreeBox(Container c) {
        List<Box> boxes = c.getBoxes();
        for (Box b : boxes) {
            System.err.println(b.getType());
            if (b instanceof FreeBox) {
                return (FreeBox) b;
            }
            if (b instanceof Container) {
                FreeBox freeBox = findFreeBox((Container) b);
                if (freeBox != null) {
                    return freeBox;
                }
            }
        }
        return null;
    }

    /**
     * Moves the bytes from startOffset to the end of the file forward by shift, using a temporary
     * file, and leaves the gap for the caller to overwrite. With startOffset 32, shift 200 and a
     * 10000-byte file, bytes 32 to 9999 end up at 232 to 10199. The returned channel is still open
     * and the caller closes it.
     */
    public FileChannel shiftFileData(final File file, final long startOffset, final long shift) throws IOException {
        // Open the file
        final FileChannel infile = new RandomAccessFile(file, ResourceStrings.getString(context, R.string.readOnlyMode)).getChannel();
        // copy everything from the start offset till the end into a temporary file
        final File shiftedContents = File.createTempFile(ResourceStrings.getString(context, R.string.shiftedContents), ResourceStrings.getString(context, R.string.dotTmp));
        final FileChannel shiftedContentsOut = new RandomAccessFile(shiftedContents, ResourceStrings.getString(context, R.string.writeMode)).getChannel();
        infile.position(startOffset);
        shiftedContentsOut.transferFrom(infile, 0, infile.size() - startOffset);
        infile.close();

        // Put the rest back
        final FileChannel outfile = new RandomAccessFile(file, ResourceStrings.getString(context, R.string.writeMode)).getChannel();
        outfile.position(startOffset + shift);
        long currentPos = 0;
        shiftedContentsOut.position(0);

        while (true) {
            // transferTo may move fewer bytes than asked, so the loop repeats from currentPos
            // until the whole temporary file is copied.
            final long l = shiftedContentsOut.transferTo(currentPos, shiftedContentsOut.size() - currentPos, outfile);
            currentPos += l;
            if (currentPos == shiftedContentsOut.size()) {
                break;
            }
            System.out.println(currentPos);
        }
        System.out.println(currentPos);
        shiftedContentsOut.close();
        shiftedContents.delete();
        return outfile;

    }


    /**
     * Requires an existing, writable file, throwing FileNotFoundException or IllegalStateException
     * otherwise, and at least one movie box, since the first one is taken.
     */
    public void writeMetadata(final String fileName, final String songTitle, final String albumTitle, final String artist, final byte[] albumArt, final String year) throws IOException {
        final File f = new File(fileName);
        if (!f.exists()) {
            throw new FileNotFoundException();
        }
        if (!f.canWrite()) {
            throw new IllegalStateException();
        }

        final IsoFile isoFile = new IsoFile(fileName);

        final MovieBox moov = isoFile.getBoxes(MovieBox.class).get(0);
        FreeBox freeBox = findFreeBox(moov);
        final boolean mdatIsFirst = isMdatFirst(isoFile);
        // Measured before any edits so the growth can be computed once all item boxes are set.
        final long sizeBefore = moov.getSize();

        // Sums the sizes of the top-level boxes before the movie box, giving its file position; a
        // single 32-byte box ahead of it gives 32.
        long startOffset = 0;
        for (Box b : isoFile.getBoxes()) {
            if (ResourceStrings.getString(context, R.string.movieBox).equals(b.getType())) {
                break;
            }
            startOffset += b.getSize();
        }

        UserDataBox udta;
        udta = (UserDataBox) Path.getPath(moov, ResourceStrings.getString(context, R.string.userDataBox));
        if (udta == null) {
            final UserDataBox userDataBox = new UserDataBox();
            moov.addBox(userDataBox);
            udta = userDataBox;
        }
        MetaBox mb = (MetaBox) Path.getPath(udta, ResourceStrings.getString(context, R.string.metaBox));
        if (mb == null) {
            mb = new MetaBox();
            final HandlerBox handler = new HandlerBox();
            handler.setHandlerType(ResourceStrings.getString(context, R.string.handler));
            mb.addBox(handler);
            udta.addBox(mb);
        }
        AppleItemListBox ilst = (AppleItemListBox) Path.getPath(mb, ResourceStrings.getString(context, R.string.ilst));

        if (ilst == null) {
            ilst = new AppleItemListBox();
            mb.addBox(ilst);
        }

        // When no free box exists anywhere in the movie box, a new 131072-byte one is added to the
        // meta box, and its size counts toward the growth.
        if (freeBox == null) {
            freeBox = new FreeBox(131072);
            mb.addBox(freeBox);
        }

        // Each item below reuses an existing box when found, else a new one, with country and
        // language set to 0 before the value.
        AppleNameBox nam = (AppleNameBox) Path.getPath(ilst, "©nam");
        if (nam == null) {
            nam = new AppleNameBox();
        }
        nam.setDataCountry(0);
        nam.setDataLanguage(0);
        nam.setValue(songTitle);
        // track title name
        ilst.addBox(nam);


        final AppleRecordingYear2Box step = (AppleRecordingYear2Box) Path.getPath(ilst, ResourceStrings.getString(context, R.string.reyear));
        final AppleRecordingYear2Box day = (step != null) ? step : new AppleRecordingYear2Box();
        day.setDataCountry(0);
        day.setDataLanguage(0);
        day.setValue(year);
        // year
        ilst.addBox(day);


        AppleAlbumBox alb = (AppleAlbumBox) Path.getPath(ilst, ResourceStrings.getString(context, R.string.albm));
        if (alb == null) {
            alb = new AppleAlbumBox();
        }
        alb.setDataCountry(0);
        alb.setDataLanguage(0);
        // on device album title
        alb.setValue(albumTitle);
        ilst.addBox(alb);

        AppleArtistBox ART = (AppleArtistBox) Path.getPath(ilst, ResourceStrings.getString(context, R.string.ART));
        if (ART == null) {
            ART = new AppleArtistBox();
        }
        ART.setDataCountry(0);
        ART.setDataLanguage(0);
        // on device artist name
        ART.setValue(artist);
        ilst.addBox(ART);

        // Cover art is touched only when bytes are given; a null array leaves any existing cover
        // box as it is.
        if (albumArt != null) {
            AppleCoverBox covr = (AppleCoverBox) Path.getPath(ilst, ResourceStrings.getString(context, R.string.covr));
            if (covr == null) {
                covr = new AppleCoverBox();
            }
            covr.setDataCountry(0);
            covr.setDataLanguage(0);
            // bytes of album art
            covr.setJpg(albumArt);
            ilst.addBox(covr);
        }
        long sizeAfter = moov.getSize();
        long sizeDiff = sizeAfter - sizeBefore;
        // The free box gives up as many bytes as the movie box grew: 1000 bytes of padding and 300
        // bytes of growth leave 700, so sizeDiff drops to 0 and no shifting is needed. A negative
        // sizeDiff enlarges the padding instead.
        if (freeBox.getData().limit() > sizeDiff) {
            freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit() - sizeDiff)));
            sizeAfter = moov.getSize();
            sizeDiff = sizeAfter - sizeBefore;
        }

        // moov first the moov contents have to be adjusted
        if (!mdatIsFirst && sizeDiff != 0) {

            shiftChunkOffsets(moov, sizeDiff);

        }


        // The movie box is serialized into memory before the source file is closed, because the
        // file is rewritten afterwards.
        final BetterByteArrayOutputStream baos = new BetterByteArrayOutputStream();

        //noinspection unchecked
        moov.getBox(Channels.newChannel(baos));

        isoFile.close();

        // Open the file
        final FileChannel fileChannel;
        // Only a size change needs the rest of the file moved; otherwise the movie box is
        // overwritten in place.
        if (sizeDiff != 0) {
            fileChannel = shiftFileData(f, startOffset, sizeAfter - sizeBefore);
        } else {
            fileChannel = new RandomAccessFile(f, ResourceStrings.getString(context, R.string.writeMode)).getChannel();
        }
        // if the rest was changed/shifted the moov contents can be written now
        fileChannel.position(startOffset);
        fileChannel.write(ByteBuffer.wrap(baos.getBuffer(), 0, baos.size()));
        fileChannel.close();


    }


    /**
     * Exposes the stream's internal array so the serialized bytes can be wrapped without the copy
     * that toByteArray makes; only the first size() bytes are valid.
     */
    private static class BetterByteArrayOutputStream extends ByteArrayOutputStream {
        byte[] getBuffer() {
            return buf;
        }
    }
}
