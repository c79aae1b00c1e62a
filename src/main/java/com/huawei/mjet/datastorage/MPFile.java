package com.huawei.mjet.datastorage;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MPFile {

	/**
	 * Applies the read/write/execute digits of a mode such as "777": the last digit decides
	 * whether everyone gets the right, otherwise the first digit sets it for the owner.
	 */
	public static void chmodFile(String path, String mode) {
		File file = new File(path);
		int owner = mode.charAt(0) - '0';
		int others = mode.charAt(mode.length() - 1) - '0';
		file.setReadable((owner & 4) != 0 || (others & 4) != 0, (others & 4) == 0);
		file.setWritable((owner & 2) != 0 || (others & 2) != 0, (others & 2) == 0);
		file.setExecutable((owner & 1) != 0 || (others & 1) != 0, (others & 1) == 0);
	}

	/**
	 * Creates the file and its parent directories; returns null when that fails.
	 */
	public static File createFile(String path) {
		File file = new File(path);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			if (!file.exists() && !file.createNewFile()) {
				return null;
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Serializes data into fileName in the app's files directory.
	 */
	public static void writeObject(String fileName, Object data, Context context) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back an object written by writeObject; null when the file is absent or unreadable.
	 */
	public static Object readObject(String fileName, Context context) {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			return in.readObject();
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
