package com.zalrora.araloc.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.TextView;

import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.objects.Enums;
import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.objects.PublishedNodeCollection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

	/**
	 * Moves each top-level node's file or directory from originalPath to newPath by its Name.
	 * Nested nodes move with their parent directory. renameTo's result is ignored, so a failed
	 * move goes unreported.
	 */
	public static void renameTopLevelNodes(PublishedNodeCollection pubnodes, String originalPath, String newPath) {
		
		for(int i = 0; i < pubnodes.size(); i++) {
			
			try { 
				PublishedNode pubNode = pubnodes.get(i);
				File newFile = new File(newPath + getPathSeparator() + pubNode.Name);
				
				File oldFile = new File(originalPath + getPathSeparator() + pubNode.Name);
				
				oldFile.renameTo(newFile);

			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	public static void popUpMessage(Context c, String msg) {
		
		Utils.popUpMessage(c,msg,null);
	}
	
	public static void popUpMessage(Context c, String msg, DialogInterface.OnClickListener oncl) {

		try {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(c);
			alt_bld.setMessage(msg).setPositiveButton("Ok", oncl);

			AlertDialog alert = alt_bld.create();
			alert.setTitle("");
			alert.show();

		} catch (Exception ee) {
		}

	}
	
	public static boolean isNullOrEmpty(String string){
		if(string == null || string.equalsIgnoreCase(""))
			return true;
		else
			return false;
	}
	
    public static void shadeTextView(TextView tv, int shadeStart, int shadeEnd) {
    	 
    	// Vertical gradient over the first 20 px; CLAMP keeps shadeEnd for everything below that.
    	Shader textShader=new LinearGradient(0, 0, 0, 20,
                new int[]{shadeStart,shadeEnd},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
    	
        tv.getPaint().setShader(textShader);
    }

	/**
	 * Copies in 1 KB chunks and returns false on any exception. The streams are closed either way.
	 */
	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		
		try {
			
			in = new FileInputStream(src);
		    out = new FileOutputStream(dst);
		
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    
		    return true;
		}
		catch(Exception e) {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception closing) { }
		}
		
		return false;
	}
	
	/**
	 * Returns a directory named after the package under external storage. Falls back to the same
	 * name under the internal files directory when storage isn't mounted or mkdir fails. Returns
	 * null if both fail.
	 */
	public static File getSDCardDirectory(Context context) {
		
		File arlocMetaData = null;
		boolean isReady = false;
		
		if(hasSDCard()) {
			
			arlocMetaData = new File(Environment.getExternalStorageDirectory().getPath() + Utils.getPathSeparator() + context.getPackageName());
			
			//If it doesn't exist, let's create it
			if(!arlocMetaData.exists())
				isReady = arlocMetaData.mkdir();
			else
				isReady = true;				
			
			if(isReady) {
				return arlocMetaData;
			}
		}
		
		if(!isReady) {
			
			arlocMetaData = new File(context.getFilesDir().getPath() + Utils.getPathSeparator() + context.getPackageName());
			
			//If it doesn't exist, let's create it
			if(!arlocMetaData.exists())
				isReady = arlocMetaData.mkdir();
			else
				isReady = true;				
			
			if(isReady)
				return arlocMetaData;
		}
		
		return null;
	}
	
	public static boolean hasSDCard() {
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			//SD Card is available
			return true;
		}
		else {
			
			//SD Card is not available
			return false;
		}
		
	}
	
	/**
	* Gets the total size of all files from a file or directory
	* 
	* @param f - A file or directory
	* @return The total size of all files in bytes; -1 should always be
	* 		    interpreted as an error
	*/
	public static long getSizeInBytes(File f) {
		
		// A subdirectory that can't be listed adds nothing to the total. Only an unreadable
		// top-level directory returns -1.
		long returnValue = -1;
		long tmp = 0;

		if(f.isDirectory()) {

			File[] files = f.listFiles();
			if(files == null) {
				
				return returnValue;
			}
			else {
				
				returnValue = 0;
				for(int i=0; i < files.length; i++) {
					
					tmp = Utils.getSizeInBytes(files[i]);
					
					//-1 should always be interpreted as an error
					if(tmp != -1)
						returnValue += tmp;
				}
			}
		}
		else {
			
			returnValue = f.length();
		}

		return returnValue;
	}

	/**
	* Gets the total size of all files from a file or directory in mega bytes
	* 
	* @param f - A file or directory
	* @return The total size of all files in mega bytes; if mega bytes value is 0, that indicates either
	* 		  the directory is completely empty or the directory doesn't exist
	*/
	public static double getSizeInMegaBytes(File f) {
		
		if(!f.exists())
			return 0;
		else
			return Utils.convertBytesToMegaBytes(Utils.getSizeInBytes(f));
	}

	public static double convertBytesToMegaBytes(long bytes) {
		
		// 1048576 = 1024 * 1024; for example, 3145728 bytes is 3.0 MB.
		return bytes/1048576.0;
	}
	
	/**
	* Gets the total memory capacity from a file or directory in mega bytes
	* 
	* @param f - A file or directory
	* @return The total capacity; 0 if the file or directory doesn't exist
	*/
	public static double getTotalSizeInMegaBytes(File f) {
		
		double megaBytes = 0;
		
		if(!f.exists())
			return 0;
		else {
			
			StatFs stat = new StatFs(f.getPath());
			// Multiplying as long avoids int overflow; 1,000,000 blocks of 4096 bytes is already
			// past the int range.
			long bytes = ((long)stat.getBlockCount() * (long)stat.getBlockSize());
			megaBytes = convertBytesToMegaBytes(bytes);
		
			return megaBytes;
		}
	}
	
	public static Enums.ConnectionStatus getConnectionStatus(Context context) {
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		if (activeNetwork == null || !activeNetwork.isConnected()) {
		    
			return Enums.ConnectionStatus.NotConnected;
		} 
		else {
		    
			// Every connected type other than WiFi is reported as Mobile.
			if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI) {
		      
				return Enums.ConnectionStatus.WiFi;
		    } 
			else {
		        
				return Enums.ConnectionStatus.Mobile;
		    }
		}
	}

	/**
	* Determines whether or not a device has a data connection
	*
	* @return true If the device is connected through WiFi or data plan
	*/
	public static boolean isInternetConnected(Context context) {
		
		Enums.ConnectionStatus connStatus = getConnectionStatus(context);
		if(connStatus.equals(Enums.ConnectionStatus.NotConnected))
			return false;
		else
			return true;
	}
	
	
	/**
	* Determines whether or not the device is connected through WiFi
	*
	* @return true If the WiFi network is connected
	*/
	public static boolean isWifiEnabled(Context context) {

		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static InputStream openContentNode(Context context, String file) {
		File fileLocation = null;
		BufferedInputStream inputStream = null;
		
		try{
			
			String appMetaData = Utils.getSDCardDirectory(context).getAbsolutePath();
			String contentMetaData = appMetaData + Utils.getPathSeparator() + Session.loadedContent.manifest.ContentID;
			fileLocation = new File(contentMetaData + getPathSeparator() + file);
			
			//We want to open up an input stream in memory
			inputStream = new BufferedInputStream(new FileInputStream(fileLocation));
		}
		catch(Exception e) {
			
			Log.e("Error: ", e.getMessage() + "\n" + e.getStackTrace().toString());
			inputStream = null;
		}
		
		return inputStream;
	}
	
	/**
	 * Reads a 4-byte little-endian length prefix. At end of stream read() returns -1, which is
	 * stored as byte 0xFF.
	 */
	public static int getOriginalContentLength(InputStream inStream) {
		
		int len = 0;
		try {
			byte[] bytes = new byte[4];
			for(int x = 0; x < 4; x++)
				bytes[x]= (byte)inStream.read();
		
			len = byteArrayToInt(bytes);
		}
		catch(Exception ex) { }
		
		return len;
	}

	/**
	 * Little-endian: {0x10,0,0,0} gives 16 and {0,0x01,0,0} gives 256. Needs at least 4 bytes.
	 */
	public static int byteArrayToInt(byte[] b) 
	{
	    int value = 0;
	    int index = 0;

	    value+= unsignedByteToInt(b[index++]) << 0;
	    value+= unsignedByteToInt(b[index++]) << 8;
	    value+= unsignedByteToInt(b[index++]) << 16;
	    value+= unsignedByteToInt(b[index++]) << 24;
	    
	    return value;
	}
	
	private static int unsignedByteToInt(byte b) {
	    
		// Masking stops sign extension, so (byte)0xFF becomes 255 rather than -1.
		return b & 0xFF;
	}

	public static String getPathSeparator() {
		
		return System.getProperty("file.separator");
	}
	
	public static boolean isMediaFile(PublishedNode file) {
		return isMediaFile(file.Name);
	}

	public static boolean isMediaFile(String url) {
		
		boolean isMedia = true;
		
		if(!url.toLowerCase().startsWith("rtsp://")) {
			
			String fileExt = FileSystem.getFileExtension(url);
			if(!fileExt.equals("m4a") && !fileExt.equals("mp3") && !fileExt.equals("3gp") && !fileExt.equals("mp4") &&
				!fileExt.equals("mpg") && !fileExt.equals("mpeg") && !fileExt.equals("avi") && 
				!fileExt.equals("wmv") && !fileExt.equals("mov") && !fileExt.equals("m4v") &&
				!fileExt.equals("ogg")) {
			
				isMedia = false;
			}
		}
		
		return isMedia;
	}
	
	public static boolean isSupportingFile(PublishedNode file) {
		
		String fileExt = FileSystem.getFileExtension(file.Name);
		// Helper assets for HTML content, as opposed to the user's own documents.
		if(fileExt.equals("css") || fileExt.equals("js") || fileExt.equals("xml")
				|| fileExt.equals("flv") || fileExt.equals("db")) {
			
			return true;
		}
		else {
			
			return false;
		}
	}
	
	public static boolean hasBeforeViewSurvey(Context context) {
		
		// A before-view survey requires a connection, a SurveyUrl, and SurveyBeforeView. It must
		// also be repeatable, or not yet completed by the user.
		return Utils.isInternetConnected(context) && Session.loadedContent.manifest.SurveyUrl != null && Session.loadedContent.manifest.SurveyBeforeView && (!Session.loadedContent.manifest.SurveyOneTime || !Session.loadedContent.userCompletedSurvey);
	}
	
	public static boolean hasAfterViewSurvey(Context context) {
	
		// Same rules as hasBeforeViewSurvey, but for surveys shown after viewing.
		return Utils.isInternetConnected(context) && Session.loadedContent.manifest.SurveyUrl != null && !Session.loadedContent.manifest.SurveyBeforeView && (!Session.loadedContent.manifest.SurveyOneTime || !Session.loadedContent.userCompletedSurvey);
	}
	
	public static Message getMessage(String str) {
		
		// Wraps the string under the "message" key, which getString reads back.
		Message msg = new Message();
		
		Bundle b = new Bundle();
		b.putString("message", str);
		
		msg.setData(b);
		
		return msg;
	}
	
	public static String getString(Message msg) {
		
		return msg.getData().getString("message");
	}
	
	public static String getVersionName(Context c) {
		
		String version = null;
		try {
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(),0);
			version = pinfo.versionName;
		}
		catch(Exception ex) { }
		
		return version;
	}
	
	public static void logMessage(String message) {
		
		Log.d("LoggedMessage", message);
	}
	
	public static void logException(Throwable t) {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		String trace = sw.toString();
		
		// The message may be null; string concatenation prints it as "null".
		Log.d("LoggedException", t.getMessage() + ", stack trace: " + trace);
	}
}
