/*
 * Reads entries from a zip package at a fixed path. getManifest and getPublish fetch manifest.xml
 * and publish.xml, deserialize them and close the entry. getEntry opens a new ZipFile on every
 * call and hands it to the caller inside the wrapper, so the caller must close it.
 */
package com.zalrora.araloc.components;

import com.zalrora.araloc.objects.Manifest;
import com.zalrora.araloc.objects.Publish;
import com.zalrora.araloc.objects.ZipEntryWrapper;
import com.zalrora.araloc.support.Utils;

import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class PackageReader {
	private String packageFilePath = null;
	
	public PackageReader(String packageFilePath)
	{
		this.packageFilePath = packageFilePath;
	}
	
	public Manifest getManifest()
	{
		ZipEntryWrapper manifestZipEntry = getEntry("manifest.xml");
		Manifest manifest = XmlSerializer.deserialize(manifestZipEntry.inputStream, Manifest.class);
		manifestZipEntry.close();
		return manifest;
	}
	
	public Publish getPublish()
	{
		ZipEntryWrapper publishZipEntry = getEntry("publish.xml");
		Publish publish = XmlSerializer.deserialize(publishZipEntry.inputStream, Publish.class);
		publishZipEntry.close();
		return publish;
	}
	
	public ZipEntryWrapper getEntry(String fileName)
	{
		// Turns backslashes into forward slashes so Windows-style paths match zip entry names; the
		// match ignores case and stops at the first hit.
		fileName = fileName.replace("\\", "/");
		ZipEntry entry = null;
		ZipEntryWrapper zipEntryWrapper = new ZipEntryWrapper();
		try {
			ZipFile zipFile = new ZipFile(packageFilePath);
			zipEntryWrapper.zipFile = zipFile;
			Enumeration<ZipEntry> en = zipFile.getEntries();
			while(en.hasMoreElements()) {
			    entry = en.nextElement();
			    if (entry.getName().equalsIgnoreCase(fileName))
			    {
			    	zipEntryWrapper.inputStream = zipFile.getInputStream(entry);
					break;
			    }
			}
		} catch (Exception e) {
			// On failure, or when no entry matches, the wrapper is still returned, with its
			// inputStream left unset.
			Utils.logException(e);
		}
		
		return zipEntryWrapper;
	}

	public String getPackageFilePath() {
		return packageFilePath;
	}
}
