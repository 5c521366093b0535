package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset
 * under the playlist's folder, a local file or a remote file) into the shared folder of that kind of sound,
 * registered with MediaStore, and sets the copy as the default. Broadcasts RINGTONE_SET or
 * ERROR, and tells the user with a toast. Requests run one at a time off the main thread.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.P.Squaremusic.sansinternet.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type,
					store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
			set = true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
		final int message = !set ? R.string.sound_not_set
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound_set
				: (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound_set
				: R.string.ringtone_set;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Copies the track into the shared folder of the sound type, under its own file name, enters
	 * the copy in MediaStore as a sound of that type only and returns its content uri. From
	 * Android 10 MediaStore places the file itself, and the copy is written through it.
	 */
	private Uri store(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		final String name = new File(item.uri).getName();
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final String asset = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
		final InputStream in = item.isAsset() ? getAssets().open(asset)
				: (item.type == AudioItem.TrackType.URL) ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
		final ContentResolver resolver = getContentResolver();
		final Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				final File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				copy.getParentFile().mkdirs();
				copy(in, new FileOutputStream(copy));
				values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
				final Uri table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
				// An entry left from an earlier copy of the same file is replaced.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { copy.getAbsolutePath() });
				uri = resolver.insert(table, values);
			}
		} finally {
			in.close();
		}
		if (uri == null) {
			throw new IOException("MediaStore did not take " + name);
		}
		return uri;
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
