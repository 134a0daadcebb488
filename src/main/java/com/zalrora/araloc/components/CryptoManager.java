/*
 * Wraps an AES cipher with PKCS7 padding in ECB or CBC mode to move data from one stream to
 * another in 1 KB chunks. A constructor fixes the key, mode and IV. encrypt or a decrypt method
 * then initialises the cipher and pumps one whole stream per call. Constructors without a key use
 * transmissionKey, and encryptString and decryptString build on that to turn text into Base64
 * ciphertext and back.
 */
package com.zalrora.araloc.components;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.zalrora.araloc.support.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {

	private static final int BUFFER_SIZE = 1024;

	public static final String ECB_ENCRYPTION = "ECB";
	public static final String CBC_ENCRYPTION = "CBC";
	/**
	 * defaultIv is the IV of every CBC instance, and transmissionKey is the key for the
	 * constructors that take none.
	 */
	private static byte[] defaultIv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static byte[] transmissionKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private SecretKeySpec key;
	private IvParameterSpec iv;
	private Cipher cipher;
	private String encryptionType;
	
	/**
	 * The mode string is matched ignoring case. Any other value, or a failure building the key or
	 * cipher, leaves the cipher null and is only logged. ECB leaves iv null.
	 */
	public CryptoManager(byte[] encryptionKey, String encryptionType) {
		try {
			if (encryptionType.equalsIgnoreCase(ECB_ENCRYPTION)) {
				key = new SecretKeySpec(encryptionKey, "AES");
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				this.encryptionType = ECB_ENCRYPTION;
			}
			else if (encryptionType.equalsIgnoreCase(CBC_ENCRYPTION)) {
				key = new SecretKeySpec(encryptionKey, "AES");
				iv = new IvParameterSpec(defaultIv);
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				this.encryptionType = CBC_ENCRYPTION;
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	/**
	 * Always CBC with defaultIv.
	 */
	public CryptoManager(byte[] encryptionKey) {
		try {
			key = new SecretKeySpec(encryptionKey, "AES");
			iv = new IvParameterSpec(defaultIv);
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			encryptionType = CBC_ENCRYPTION;
		} catch (Exception ex) {
			Utils.logException(ex);
		}
	}
	
	public CryptoManager(String encryptionType) {
		this (transmissionKey, encryptionType);
	}
	
	public CryptoManager() {
		this (transmissionKey);
	}
	
	/**
	 * Errors are logged, not returned, so callers cannot tell a failed encryption from a good one.
	 */
	public void encrypt (InputStream in, OutputStream out) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			executeEncryptOrDecrypt(in, out);
			
		} catch (Exception ex) {
			Utils.logException(ex);
		}
	}
	
	/**
	 * Returns false when the data could not be decrypted whole, e.g. wrong key or corrupt data.
	 */
	public boolean decrypt(InputStream in, OutputStream out) {
		return this.decrypt(in, out, null, null);
	}
	
	/**
	 * If the given task is cancelled, reading stops and the final block is skipped, and that alone
	 * still returns true.
	 */
	public boolean decrypt(InputStream in, OutputStream out, Handler progressHandler, AsyncTask<String, Void, Void> task) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return executeEncryptOrDecrypt(in, out, progressHandler, task);
		} catch (Exception ex) {
			Utils.logException(ex);
			return false;
		}
	}
	
	private void executeEncryptOrDecrypt (InputStream in, OutputStream out) {
		executeEncryptOrDecrypt(in, out, null, null);
	}
	
	/**
	 * Decrypts while dropping the first skipStart plaintext bytes, and only for ECB instances;
	 * other modes write nothing.
	 */
	public void decrypt(InputStream in, OutputStream out, int skipStart, int padding) {
		if (encryptionType.equalsIgnoreCase(ECB_ENCRYPTION)) {
			try {
				this.cipher.init(Cipher.DECRYPT_MODE, key, iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				byte[] plainText = new byte[cipher.getOutputSize(buffer.length) + 16]; //+16 Needed to avoid unecessary errors.
				
				byte[] skipBuffer = new byte[BUFFER_SIZE];
				int skipRead = 0;
				// Writes the part of the chunk that crosses the skip boundary. For example,
				// skipStart 100 with an update yielding 1024 bytes writes bytes 100 to 1023, and
				// skipStart turns negative, ending the loop.
				while (skipStart > 0) {
					
					int numRead = in.read(buffer);
					
					if (numRead != -1) {
						skipRead = cipher.update(buffer, 0, numRead, skipBuffer, 0); //Create variable to communicate number of bytes
						if (skipRead > skipStart) {
							out.write(skipBuffer, skipStart, skipRead - skipStart);
						}
						
						skipStart -= skipRead;
					} else {
						break;
					}
				}
				
				int numRead = 0;
				while (true) {
				    numRead = in.read(buffer);
				    if (numRead == -1)
				      break;
				    
				    int totalRead = cipher.update(buffer, 0, numRead, plainText, 0);
				      
					out.write(plainText, 0, totalRead);
				}
				
				// doFinal releases the last block the cipher held back and checks its padding; a
				// padding error here is only logged.
				numRead = cipher.doFinal(plainText, 0);
			    out.write(plainText, 0, numRead);
			    
			    
			} catch (SocketException e) {
				//Not logged
			} catch (Exception ex) {
				Utils.logException(ex);
			}
		}
	}
	
	/**
	 * Progress messages carry in arg1 the running count of bytes written out, not bytes read in. A
	 * closing message is sent after the loop even on failure.
	 */
	private boolean executeEncryptOrDecrypt (InputStream in, OutputStream out, Handler progressHandler, AsyncTask<String, Void, Void> task) {
		int totalBytesRead = 0;
		boolean succeeded = true;
		
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Sized for the output of an update over a full buffer plus one block the cipher may
			// have held back.
			byte[] cacheArray = new byte[cipher.getOutputSize(buffer.length) + 16];
			
			int numRead = 0;
			while ((numRead = in.read(buffer)) != -1 && (task == null || !task.isCancelled())) {
				numRead = cipher.update(buffer, 0, numRead, cacheArray, 0);
				out.write(cacheArray, 0, numRead);
				totalBytesRead += numRead;
				
				if(progressHandler != null) {
					Message msg = new Message();
					msg.arg1 = totalBytesRead;
					progressHandler.sendMessage(msg);
				}
			}
			
			if(task == null || !task.isCancelled()) {
				numRead = cipher.doFinal(cacheArray, 0);
				out.write(cacheArray, 0, numRead);
				totalBytesRead += numRead;
			}
			
		} catch (SocketException e) {
			//Not logged
			succeeded = false;
		} catch (Exception ex) {
			Utils.logException(ex);
			succeeded = false;
		}
		
		if(progressHandler != null) {
			Message msg = new Message();
			msg.arg1 = totalBytesRead;
			progressHandler.sendMessage(msg);
		}
		return succeeded;
	}
	
	/**
	 * Returns null only when the text cannot be turned into bytes, because a failure inside
	 * encrypt is not reported here.
	 */
	public static String encryptString(String textToEncrypt) {
		String encryptedText = null;
		
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(textToEncrypt.getBytes("UTF-8"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CryptoManager cm = new CryptoManager();
			cm.encrypt(in, out);
			
			in.close();
			out.close();
			
			byte[] outBytes = out.toByteArray();
			encryptedText = Base64.encodeToString(outBytes, Base64.DEFAULT);
		}
		catch(Exception ex) {
			Utils.logException(ex);
		}
		
		return encryptedText;
	}
	
	/**
	 * Returns null for bad Base64 or when decrypt reports failure.
	 */
	public static String decryptString(String encryptedText) {
		String textToDecrypt = null;
		
		try {
			byte[] textToDecryptBytes = Base64.decode(encryptedText, Base64.DEFAULT);
			ByteArrayInputStream in = new ByteArrayInputStream(textToDecryptBytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CryptoManager cm = new CryptoManager();
			boolean decrypted = cm.decrypt(in, out);
			
			in.close();
			out.close();
			
			if (decrypted)
				textToDecrypt = out.toString("UTF-8");
		}
		catch(Exception ex) {
			Utils.logException(ex);
		}
		
		return textToDecrypt;
	}
}
