/*
 * Runs LocalLookupTask and AssetLookupTask against tags registered in Robolectric's
 * MediaMetadataRetriever shadow and checks the TrackInfo each passes to the callback. finish waits
 * for the background work, idles the main looper so the result is delivered, and returns what the
 * callback stored. A tagged source must yield artist, album and year, and an untagged one null;
 * the asset task must also leave its descriptor invalid.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LookupTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reset to a fresh TrackInfo before each run, so a null afterwards shows the callback ran and
	 * passed null rather than never running.
	 */
	private TrackInfo result;
	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(final TrackInfo info) {
			result = info;
		}
	};

	/**
	 * Tags are keyed by data source, so the task must read the same path, or the same descriptor,
	 * offset and length, to find them.
	 */
	private static void tag(final DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private TrackInfo finish(final AsyncTask<?, ?, ?> task) throws Exception {
		result = new TrackInfo();
		// get blocks up to ten seconds for the background step; the delivery to the callback is
		// posted to the main looper, which idle then runs.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static void assertTags(final TrackInfo info) {
		assertArrayEquals(new String[] { "Artist", "Album", "1999" },
				new String[] { info.artist, info.album, info.year });
	}

	@Test
	public void localLookupReadsTagsOrGivesNull() throws Exception {
		tag(DataSource.toDataSource("/music/tagged.mp3"));
		assertTags(finish(new LocalLookupTask(callback).execute("/music/tagged.mp3")));
		assertNull(finish(new LocalLookupTask(callback).execute("/music/plain.mp3")));
	}

	@Test
	public void assetLookupReadsTagsOrGivesNullAndClosesDescriptor() throws Exception {
		final AssetFileDescriptor tagged = open();
		// Offset 0 and length 4 match the descriptor open() builds, so the task's source lines up
		// with these tags.
		tag(DataSource.toDataSource(tagged.getFileDescriptor(), 0, 4));
		assertTags(finish(new AssetLookupTask(callback).execute(tagged)));
		// After the lookup the task is expected to have closed the descriptor it was given.
		assertFalse(tagged.getFileDescriptor().valid());
		assertNull(finish(new AssetLookupTask(callback).execute(open())));
	}

	/**
	 * Each call makes a new temp file holding four zero bytes, so the length 4 is real and no tags
	 * are registered for it.
	 */
	private AssetFileDescriptor open() throws Exception {
		final File file = folder.newFile();
		java.nio.file.Files.write(file.toPath(), new byte[4]);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
	}
}
