package de.velsaren.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One random id per installation of the app, written to a file on the first call and read back
 * afterwards, so it stays the same across starts until the app data is cleared.
 */
public class Installation {

	private static final String INSTALLATION_FILE = "INSTALLATION";

	private static String id = null;

	public static synchronized String id(Context context) {
		// The id is kept in the static field after the first read, so the file is read at most
		// once per process. Synchronized keeps two first callers from both writing a file.
		if (id == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				id = readInstallationFile(installation);
			} catch (IOException e) {
				// The field stays null on failure, so the next call tries the file again.
				throw new RuntimeException(e);
			}
		}
		return id;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			// The whole file is the id: one UUID string that writeInstallationFile stores as
			// UTF-8.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
