package com.zalrora.araloc.objects;

import java.io.InputStream;

import org.apache.tools.zip.ZipFile;

/**
 * An open stream of a package entry (or of a streamed file) and the zip file it comes from.
 */
public class ZipEntryWrapper {
	public ZipFile zipFile;
	public InputStream inputStream;

	public ZipEntryWrapper() {
	}

	public ZipEntryWrapper(ZipFile zipFile, InputStream inputStream) {
		this.zipFile = zipFile;
		this.inputStream = inputStream;
	}

	/**
	 * Closes the stream and the zip file, whichever are open.
	 */
	public void close() {
		try {
			if (inputStream != null) inputStream.close();
		} catch (Exception e) {
		}
		try {
			if (zipFile != null) zipFile.close();
		} catch (Exception e) {
		}
	}
}
