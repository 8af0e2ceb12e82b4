/*
 * Writes title, year, album, artist and an optional cover into an MP4 file in place, using the
 * mp4parser box model. writeTags parses the file, then edits or creates the user-data, meta and
 * item-list boxes under the movie box. It uses a free box as padding to absorb any size change. If
 * the movie box still changes size, shiftTail moves the file's bytes from the movie box's start,
 * and chunk offsets are adjusted when the movie box precedes the media. Finally the re-serialised
 * movie box is written back at its original offset.
 */
package com.raltalin.music;

import android.content.Context;

import com.applovin.shadow.okhttp3.internal.cache2.a;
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
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class BiologicalPhysicsOrnaments {


	private final Context context;

	BiologicalPhysicsOrnaments(final Context context) {

		this.context = context;
	}

	/**
	 * Adds offset to every entry of the chunk offset boxes found. The second resource path is
	 * tried only when the first yields an empty list.
	 */
	private void shiftChunkOffsets(final MovieBox moov, final long offset) {

		List<ChunkOffsetBox> chunkOffsetBoxes = Path.e(moov, HiphopAlfarabiMusica.getResourceString(context, R.string.RythmeBroadbandThroughcomposedWikinomics));
		if (chunkOffsetBoxes.isEmpty()) {
			chunkOffsetBoxes = Path.e(moov, HiphopAlfarabiMusica.getResourceString(context, R.string.IntimateAugustSpectrum));
		}
		for (ChunkOffsetBox chunkOffsetBox : chunkOffsetBoxes) {
			long[] chunkOffsets = chunkOffsetBox.getChunkOffsets();
			for (int i = 0; i < chunkOffsets.length; i++) {
				chunkOffsets[i] += offset;
			}
		}
	}

	/**
	 * Returns false when the first lookup is non-null. Otherwise it scans top-level boxes in
	 * order: true if an OratorioDevicesProbably box comes before any CommunityWingHumans box,
	 * false if the latter comes first. A file with neither throws RuntimeException.
	 */
	private boolean isMoovFirst(final IsoFile isoFile) {

		if (Path.c(isoFile, HiphopAlfarabiMusica.getResourceString(context, R.string.ReadingTrulyNaraSiebenBelize)) != null) {
			return false;
		}
		for (Box boxe : isoFile.getBoxes()) {
			if (HiphopAlfarabiMusica.getResourceString(context, R.string.OratorioDevicesProbably).equals(boxe.getType())) {
				return true;
			}
			if (HiphopAlfarabiMusica.getResourceString(context, R.string.CommunityWingHumans).equals(boxe.getType())) {
				return false;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * Depth-first search that returns the first FreeBox found anywhere below the container, or
	 * null. Every box type it visits is printed to standard error.
	 */
	FreeBox findFreeBox(final Container movieBox) {

		for (Box box : movieBox.getBoxes()) {
			System.err.println(box.getType());
			if (box instanceof FreeBox) {
				return (FreeBox) box;
			} else if (box instanceof Container) {
				FreeBox freeBox = findFreeBox((Container) box);
				if (freeBox != null) {
					return freeBox;
				}
			}
		}
		return null;
	}

	/**
	 * Moves everything from offset to the end of the file forward by length bytes and returns the
	 * channel still open. Example: a movie box at 1000 of 300 bytes that grew by 200. The bytes
	 * from 1000 onward are copied out and written back from 1200. The caller's new 500-byte box at
	 * 1000..1499 then overwrites the stale copy, and the rest of the file follows it unchanged.
	 */
	public FileChannel shiftTail(final File file, final long offset, final long length)
			throws IOException {

		FileChannel c = a.a(new RandomAccessFile(file, HiphopAlfarabiMusica.getResourceString(context, R.string.MusicrelatedPercussionSocietyChorusesBaroque)));
		File temp = File.createTempFile(HiphopAlfarabiMusica.getResourceString(context, R.string.ThoughtUnitReeds), HiphopAlfarabiMusica.getResourceString(context, R.string.SeveralMuzikaPierluigiIndependentlyMusic));
		FileChannel output = a.a(new RandomAccessFile(temp, HiphopAlfarabiMusica.getResourceString(context, R.string.JingleEventsCaresInvolvementImprove)));
		// The tail is copied to a temp file first, and the file is reopened with a different mode
		// before writing. Writing straight to offset + length would overwrite bytes not yet read.
		c.position(offset);
		output.transferFrom(c, 0, c.size() - offset);
		c.close();
		c = a.a(new RandomAccessFile(file, HiphopAlfarabiMusica.getResourceString(context, R.string.JingleEventsCaresInvolvementImprove)));


		c.position(offset + length);

		long bytesTransfered = 0;
		output.position(0);
		while (true) {
			// transferTo can move fewer bytes than asked, so the loop resumes from the running
			// count until the whole temp file has been written.
			bytesTransfered += output.transferTo(bytesTransfered, output.size() - bytesTransfered, c);
			if (bytesTransfered == output.size()) {
				break;
			}
			System.out.println(bytesTransfered);
		}
		System.out.println(bytesTransfered);
		output.close();
		temp.delete();
		return c;
	}

	/**
	 * Throws FileNotFoundException for a missing file and IllegalStateException for one that
	 * cannot be written. A null bytes array leaves the cover untouched.
	 */
	public void writeTags(final String path, final String title, final String album, final String artist, final byte[] bytes, final String year)
			throws IOException {

		final File targetFile = new File(path);
		if (!targetFile.exists()) {
			throw new FileNotFoundException();
		}

		if (!targetFile.canWrite()) {
			throw new IllegalStateException();
		}

		final IsoFile isoFile = new IsoFile(path);

		// Only the first movie box in the file is edited.
		final MovieBox movieBox = isoFile.getBoxes(MovieBox.class).get(0);

		FreeBox free = findFreeBox(movieBox);

		final boolean moovBeforeMdat = isMoovFirst(isoFile);

		// Size and start offset are taken before any edit, because the later shift and write-back
		// are measured against the original layout.
		final long sizeBefore = movieBox.getSize();
		// The loop below sums the sizes of top-level boxes before the OratorioDevicesProbably box,
		// giving the byte position where the new movie box is written.
		long offsetBefore = 0;
		for (Box box : isoFile.getBoxes()) {
			if (HiphopAlfarabiMusica.getResourceString(context, R.string.OratorioDevicesProbably).equals(box.getType())) {
				break;
			} else {
				offsetBefore += box.getSize();
			}
		}

		UserDataBox userDataBox = (UserDataBox) Path.d(movieBox, HiphopAlfarabiMusica.getResourceString(context, R.string.StructuresEppersonTradeBroadly));
		if (userDataBox == null) { // There was no UserDataBox. let's create one.
			userDataBox = new UserDataBox();
			movieBox.addBox(userDataBox);
		}

		MetaBox metaBox = (MetaBox) Path.d(userDataBox, HiphopAlfarabiMusica.getResourceString(context, R.string.InstrumentalistsMitDaliaGenres));
		if (metaBox == null) { // There was no MetaBox. let's create one.
			metaBox = new MetaBox();
			HandlerBox hdlr = new HandlerBox();
			hdlr.setHandlerType(HiphopAlfarabiMusica.getResourceString(context, R.string.TraditionsGenerallyEustacheCapacity));
			metaBox.addBox(hdlr);
			userDataBox.addBox(metaBox);
		}

		AppleItemListBox ilst = (AppleItemListBox) Path.d(metaBox, HiphopAlfarabiMusica.getResourceString(context, R.string.MusicianTonesNeatlyRecordsArtistic));
		if (ilst == null) {
			ilst = new AppleItemListBox(); // as there was no Item List Box we
			// create one.
			metaBox.addBox(ilst);
		}

		if (free == null) {
			// With no padding found, 131072 bytes of free space are added to the meta box, so the
			// growth from these tags can be absorbed.
			free = new FreeBox(1024 * 128);
			metaBox.addBox(free);
		}
		AppleNameBox nam = (AppleNameBox) Path.d(ilst, "");
		if (nam == null) {
			nam = new AppleNameBox();
		}
		// Each tag box is reused when found or else created; it then gets country and language 0
		// and the new value, and is added to the item list.
		nam.setDataCountry(0);
		nam.setDataLanguage(0);
		nam.setValue(title);
		ilst.addBox(nam);

		AppleRecordingYear2Box rec = (AppleRecordingYear2Box) Path.d(ilst, HiphopAlfarabiMusica.getResourceString(context, R.string.WolvesVaryingBetweenFlutesHarmony));
		if (rec == null) {
			rec = new AppleRecordingYear2Box();
		}
		rec.setDataCountry(0);
		rec.setDataLanguage(0);
		rec.setValue(year);
		ilst.addBox(rec);

		AppleAlbumBox alb = (AppleAlbumBox) Path.d(ilst, HiphopAlfarabiMusica.getResourceString(context, R.string.AchieveNhacProducersBuildMortimer));
		if (alb == null) {
			alb = new AppleAlbumBox();
		}
		alb.setDataCountry(0);
		alb.setDataLanguage(0);
		alb.setValue(album);
		ilst.addBox(alb);

		AppleArtistBox art = (AppleArtistBox) Path.d(ilst, HiphopAlfarabiMusica.getResourceString(context, R.string.SymbolsKeysKendangGuyana));
		if (art == null) {
			art = new AppleArtistBox();
		}
		art.setDataCountry(0);
		art.setDataLanguage(0);
		art.setValue(artist);
		ilst.addBox(art);

		if (bytes != null) {
			AppleCoverBox covr = (AppleCoverBox) Path.d(ilst, HiphopAlfarabiMusica.getResourceString(context, R.string.WolfgangExperiencedCrellin));
			if (covr == null) {
				covr = new AppleCoverBox();
			}
			covr.setDataCountry(0);
			covr.setDataLanguage(0);
			covr.setJpg(bytes);
			ilst.addBox(covr);
		}

		long sizeAfter = movieBox.getSize();
		long diff = sizeAfter - sizeBefore;

		// Shrink the padding box to absorb the growth of the movie box where possible
		if (free.getData().limit() > diff) {
			// Example: 131072 bytes of padding and 500 bytes of growth leave 130572 bytes, and
			// diff is then recomputed from the movie box. A negative diff makes the padding larger
			// by the same amount.
			free.setData(ByteBuffer.allocate((int) (free.getData().limit() - diff)));
			sizeAfter = movieBox.getSize();
			diff = sizeAfter - sizeBefore;
		}
		// Media data moves only when the movie box comes before it, so only then are the chunk
		// offsets shifted by diff.
		if (moovBeforeMdat && diff != 0) {
			shiftChunkOffsets(movieBox, diff);
		}

		// The movie box is serialised to memory before isoFile is closed, because the file is then
		// reopened and rewritten.
		BetterByteArrayOutputStream bb = new BetterByteArrayOutputStream();
		WritableByteChannel finalMovieOutput = Channels.newChannel(bb);
		movieBox.getBox(finalMovieOutput);
		isoFile.close();
		FileChannel rbc;
		if (diff != 0) {
			rbc = shiftTail(targetFile, offsetBefore, sizeAfter - sizeBefore);
		} else {
			rbc = a.a(new RandomAccessFile(targetFile, HiphopAlfarabiMusica.getResourceString(context, R.string.JingleEventsCaresInvolvementImprove)));
		}
		rbc.position(offsetBefore);
		// The stream's internal buffer is usually longer than its content, so only size() bytes
		// are written.
		rbc.write(ByteBuffer.wrap(bb.getBuffer(), 0, bb.size()));
		rbc.close();
	}

	private static class BetterByteArrayOutputStream extends ByteArrayOutputStream {

		/**
		 * Returns the internal buffer without copying it.
		 */
		byte[] getBuffer() {

			return this.buf;
		}
	}
}
