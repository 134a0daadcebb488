package com.zalrora.araloc.components;

import com.zalrora.araloc.objects.Manifest;
import com.zalrora.araloc.objects.Publish;
import com.zalrora.araloc.objects.ZipEntryWrapper;
import com.zalrora.araloc.support.Utils;

import java.io.InputStream;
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
		Manifest manifest = (Manifest) XmlSerializer.deserialize(manifestZipEntry.inputStream, Manifest.class);
		manifestZipEntry.close();
		return manifest;
	}
	
	public Publish getPublish()
	{
		ZipEntryWrapper publishZipEntry = getEntry("publish.xml");
		Publish publish = (Publish) XmlSerializer.deserialize(publishZipEntry.inputStream, Publish.class);
		publishZipEntry.close();
		return publish;
	}
	
	public ZipEntryWrapper getEntry(String fileName)
	{
		fileName = fileName.replace("\\", "/");
		ZipEntry entry = null;
		ZipEntryWrapper zipEntryWrapper = new ZipEntryWrapper();
		try {
			ZipFile zipFile = new ZipFile(packageFilePath);
			zipEntryWrapper.zipFile = zipFile;
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> en = zipFile.getEntries();
			while(en.hasMoreElements()) {
			    entry = en.nextElement();
			    if (entry.getName().equalsIgnoreCase(fileName))
			    {
			    	InputStream is = zipFile.getInputStream(entry);
			    	zipEntryWrapper.inputStream = is;
					break;
			    }
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		return zipEntryWrapper;
	}

	public String getPackageFilePath() {
		return packageFilePath;
	}
}
