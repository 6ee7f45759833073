/*
 * Static helpers used across the app. They classify controller replies into result codes, copy
 * streams to files, check files and folders, split urls and font file names, resolve editor
 * colours through ColorPalette, and show toasts from any thread. None keeps state: each works only
 * on its arguments and the shared palette.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixvitia.android.xlgwifiled.config.ColorPalette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Helpers for replies, files and colours.
 */
public class ColorUtil {
	/**
	 * The result of one exchange with the controller: 111 the request could not be sent, 112 no
	 * reply (LedSocket's {-5}), 113 ok, 114 failed. A text reply is ok when it reads "#OK"; a
	 * frame is ok when its byte 3 holds 0x71.
	 */
	public static int getResultCode(byte[] reply) {
		if (reply == null) {
			return 111;
		}
		// LedSocket's no-reply marker is a one-byte array holding -5, and it is checked before the
		// text and frame tests. Without this check it would fall through to the frame test and
		// count as a failed frame, 114.
		if (reply.length == 1 && reply[0] == -5) {
			return 112;
		}
		if (reply[0] == '#') {
			return new String(reply).startsWith("#OK") ? 113 : 114;
		}
		// A frame shorter than 12 bytes (the 8-byte header plus the 4-byte trailer) counts as
		// failed even if byte 3 holds 0x71.
		return reply.length >= 12 && reply[3] == 0x71 ? 113 : 114;
	}

	/**
	 * Copies the stream to the file and closes the stream.
	 */
	public static void writeToFile(InputStream in, String dest) throws IOException {
		FileOutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed even when a read or write throws, so the caller must not use
			// in afterwards.
			out.close();
			in.close();
		}
	}

	public static boolean dirExists(String path) {
		File dir = new File(path);
		return dir.exists() && dir.isDirectory();
	}

	/**
	 * The url up to its last '/', without it: "http://host/a/b.dll" gives "http://host/a".
	 */
	public static String getBaseUrl(String url) {
		return url.substring(0, url.lastIndexOf('/'));
	}

	/**
	 * Shows a short toast of the string. Network callbacks call this off the main thread: the
	 * toast is then posted to it.
	 */
	public static void showToast(final Context context, final int resId) {
		showText(context, context.getString(resId));
	}

	/**
	 * Shows a short toast of the text, posted to the main thread when called off it.
	 */
	public static void showText(final Context context, final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		// A Toast needs a Looper thread. Posting to a Handler on the main looper lets background
		// callbacks show it, while main-thread callers show it at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	/**
	 * A font list entry is a font file name: "Serif.ttf" gives "Serif".
	 */
	public static String parseFontName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A name without a dot is returned unchanged, and only the last extension is cut:
		// "a.b.ttf" gives "a.b".
		return dot == -1 ? fileName : fileName.substring(0, dot);
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean isWritable(String path) {
		return new File(path).canWrite();
	}

	/**
	 * The url after its last '/': "http://host/a/b.apk" gives "b.apk".
	 */
	public static String getFileName(String url) {
		// A url without '/' gives -1 + 1 = 0, so the whole url is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * A colour whose alpha byte is 0 is an index into ColorPalette.colors, counted from 1 when the
	 * list it was chosen from starts with "random" (withRandom); any other value is an ARGB colour.
	 */
	public static int resolveColor(int color, boolean withRandom) {
		// Example: 3 with withRandom gives colors[2], yellow, and without it gives colors[3],
		// blue. 0xff00ff00 has alpha 0xff and is returned as it is.
		if (((color >> 24) & 0xff) != 0) {
			return color;
		}
		return ColorPalette.colors[withRandom ? color - 1 : color];
	}

	public static int[] toIntArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	/**
	 * The file path behind a file: or content: uri (the media store's data column), or null.
	 */
	public static String getPath(Context context, Uri uri) {
		// A file: uri already carries the path, so no content resolver query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null, and the cursor is closed in either case.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
