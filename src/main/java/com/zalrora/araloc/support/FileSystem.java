package com.zalrora.araloc.support;

import java.io.File;

/**
 * File and path helpers for the content folders under the SD card directory.
 */
public class FileSystem {

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean createDirectory(String path) {
		return new File(path).mkdirs();
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the directory with everything below it.
	 */
	public static boolean deleteDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) deleteDirectory(file.getAbsolutePath());
				else file.delete();
			}
		}
		return new File(path).delete();
	}

	/**
	 * The text after the last dot, in lower case ("Movie.MP4" gives "mp4").
	 */
	public static String getFileExtension(String fileName) {
		return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
	}

	/**
	 * The last segment of a path written with "\" or "/".
	 */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1);
	}
}
