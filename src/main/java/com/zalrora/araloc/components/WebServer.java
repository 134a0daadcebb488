/*
 * Runs a local HTTP server and builds the headers of its responses. The constructor probes for a
 * free port. run() then creates fresh random credentials, binds that port and accepts connections
 * in a loop, handing each socket to its own HttpRequest thread along with this object, so every
 * request shares these public fields. stop() closes the listening socket, which ends the loop, and
 * clears the port and credentials. The header helpers write a status line, length, type, optional
 * range and cache headers as ASCII, and getMimeType maps a file extension to a content type
 * through the FileType enum.
 */
package com.zalrora.araloc.components;

import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Hashtable;

public class WebServer implements Runnable {

	private ServerSocket server;
	/**
	 * Set once by the constructor and reset to 0 by stop(). If probing fails it keeps its default
	 * of 0.
	 */
	public int portNumber;
	/**
	 * userName and userPassword are null until run() starts and are regenerated on every run.
	 */
	public String userName;
	public String userPassword;
	/**
	 * Clearing this flag alone cannot end the loop, because accept() blocks; stop() also closes
	 * the socket so that accept() throws.
	 */
	public boolean isRunning;
	public Hashtable<String, byte[]> fileLengths;

	public WebServer() {
		fileLengths = new Hashtable<String, byte[]>();
		try {
			// If probing throws, portNumber stays 0, and run() then binds whatever port the system
			// picks for 0.
			portNumber = findFreePort();
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	@Override
	public void run() {
		try {
			// A SocketException here is the normal way the loop ends: once stop() closes the
			// socket, accept() throws it and it is swallowed. Every other failure is logged by the
			// outer catch.
			try {
				// The credentials are created before binding, so they exist before the first
				// request is accepted.
				userName = randomString();
				userPassword = randomString();

				HttpRequest request;
				server = new ServerSocket(portNumber);
				Socket socket;
				isRunning = true;
				Thread thread;
				// Each connection gets its own thread, which is started and never joined.
				while (isRunning) {
					socket = server.accept();
					request = new HttpRequest(socket, this);
					thread = new Thread(request);
					thread.start();
				}

			} catch (SocketException se) {
			}

		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * If run() never bound a socket, server is null and the close call throws; that exception is
	 * swallowed. Afterwards authority() reports port 0.
	 */
	public void stop() {
		isRunning = false;
		try {
			server.close();
		} catch (Exception e) {
		}
		portNumber = 0;
		userName = null;
		userPassword = null;
	}

	public String authority() {
		return "http://localhost:" + portNumber + "/";
	}

	/**
	 * Reads exactly four single bytes. An end-of-stream -1 is stored as byte -1. If a read throws,
	 * a 404 header is sent and the partly filled array is returned with its remaining entries
	 * zero.
	 */
	public byte[] returnContentSize(InputStream inStream, OutputStream outStream) throws Exception {
		byte[] contentSize = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				contentSize[i] = (byte) inStream.read();
			} catch (Exception e) {
				Utils.logException(e);
				display404Message(outStream);
				break;
			}
		}
		return contentSize;
	}

	private int findFreePort() throws IOException {
		// Port 0 asks the system for a free ephemeral port. The socket is closed at once so that
		// run() can bind the same number.
		ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		server.close();
		return port;
	}

	private String randomString() {
		SecureRandom random = new SecureRandom();
		// 160 random bits in base 32 give at most 32 characters (160 / 5). Leading zero digits are
		// dropped, so a result can be shorter.
		return new BigInteger(160, random).toString(32);
	}

	public void display404Message(OutputStream os) {
		sendFileHeader(os, 404, "text/html", null, new byte[4], "");
	}

	public void display401Message(OutputStream os) {
		// Going through the private overload adds the WWW-Authenticate challenge for status 401.
		sendFileHeader(os, 401, "text/html", null, new byte[4], "");
	}

	/**
	 * Takes an already computed body length and the full size. Content-Range runs from the
	 * requested start to the last byte: "bytes=200-" with realSize 1000 gives "bytes
	 * 200-999/1000". A range without "-" makes substring throw outside the try block.
	 */
	public void sendECBFileHeader(OutputStream os, int statusCode, String contentType, String cacheControl,
			int contentLength, String range, int realSize) {
		StringBuilder responseHeader = new StringBuilder();
		responseHeader.append("HTTP/1.1 " + statusCode);
		// Reason phrases exist only for 200, 206, 401 and 404.
		switch (statusCode) {
		case 200:
			responseHeader.append(" OK\r\n");
			break;
		case 206:
			responseHeader.append(" Partial Content\r\n");
			break;
		case 401:
			responseHeader.append(" Access Denied\r\n");
			break;
		case 404:
			responseHeader.append(" Object Not Found\r\n");
			break;
		default:
			break;
		}
		responseHeader.append("Content-Length: " + contentLength + "\r\n");
		responseHeader.append("Content-Type: " + contentType + "\r\n");
		responseHeader.append("Accept-Range: bytes\r\n");
		// range must not be null; an empty string means no Content-Range header.
		if (!range.equals("")) {
			int beginRange = Integer.parseInt(range.substring(6, range.indexOf("-")));
			responseHeader.append("Content-Range: bytes " + beginRange + "-" + (realSize - 1) + "/" + realSize + "\r\n");
		}
		// A null or empty cacheControl falls back to no-cache.
		if (cacheControl != null && !cacheControl.equals(""))
			responseHeader.append("Cache-Control: " + cacheControl + "\r\n");
		else
			responseHeader.append("Cache-Control: no-cache\r\n");
		// The blank line ends the headers; the caller writes any body after it.
		responseHeader.append("\r\n");
		// A SocketException, such as a client that disconnected, is ignored. Other errors are
		// logged, so callers never see a write failure.
		try {
			byte[] headerData = responseHeader.toString().getBytes("ASCII");
			os.write(headerData, 0, headerData.length);
		} catch (SocketException se) {
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * The length arrives already reduced by the range start, and range is copied into the header
	 * verbatim.
	 */
	private void sendFileHeader(OutputStream os, int statusCode, String contentType, String cacheControl,
			int contentLength, String range) {
		StringBuilder responseHeader = new StringBuilder();
		responseHeader.append("HTTP/1.1 " + statusCode);
		switch (statusCode) {
		case 200:
			responseHeader.append(" OK\r\n");
			break;
		case 206:
			responseHeader.append(" Partial Content\r\n");
			break;
		case 401:
			responseHeader.append(" Access Denied\r\n");
			break;
		case 404:
			responseHeader.append(" Object Not Found\r\n");
			break;
		default:
			break;
		}
		responseHeader.append("Content-Length: " + contentLength + "\r\n");
		responseHeader.append("Content-Type: " + contentType + "\r\n");
		if (!range.equals(""))
			responseHeader.append("Content-Range: " + range + "\r\n");
		if (cacheControl != null && !cacheControl.equals(""))
			responseHeader.append("Cache-Control: " + cacheControl + "\r\n");
		else
			responseHeader.append("Cache-Control: no-cache\r\n");
		if (statusCode == 401) { // request authorization
			responseHeader.append("WWW-Authenticate: Basic realm=\"Araloc Viewer\"\r\n");
		}
		responseHeader.append("\r\n");
		try {
			byte[] headerData = responseHeader.toString().getBytes("ASCII");
			os.write(headerData, 0, headerData.length);
		} catch (SocketException se) {
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * Converts the four-byte length with Utils.byteArrayToInt and derives the reduced length and
	 * the Content-Range text before delegating to the private overload.
	 */
	public void sendFileHeader(OutputStream os, int statusCode, String contentType, String cacheControl, byte[] contentLength,
			String range) {
		int beginRange = 0;
		int realSize = Utils.byteArrayToInt(contentLength);
		if (!range.equals("")) {
			// Same parse as sendECBFileHeader: the start offset is taken from the characters
			// between index 6 and the first "-", and an empty range means offset 0. The response
			// states the range it sends, e.g. "bytes 200-999/1000".
			beginRange = Integer.parseInt(range.substring(6, range.indexOf("-")));
			range = "bytes " + beginRange + "-" + (realSize - 1) + "/" + realSize;
		}
		// With realSize 1000 and a start of 200 this sends Content-Length 800; with no range it
		// sends the full size.
		int contentConvertedLength = realSize - beginRange;

		sendFileHeader(os, statusCode, contentType, cacheControl, contentConvertedLength, range);
	}

	/**
	 * A subset of all know mime-types that this Http server supports.
	 */
	public enum FileType {
		/**
		 * Constant names are the lowercase extensions themselves. An extension starting with a
		 * digit takes a leading underscore, and NOVALUE marks no match.
		 */
		_3gp, aiff, amc, asx, avi, bmp, css, dir, doc, docx, gif, gz, htm, html, ico, ics, jpg, jpeg, js, m3u, m4a, m4v, mid, mov, mp3, mp4, mpeg, mpg, ogg, pdf, pdx, pict, pko, png, pntg, ppt, pptx, ps, qtif, qtl, rmf, rqy, sch, sdv, setpay, setreg, sit, spl, sst, stl, svg, swf, tar, tgz, tif, txt, uls, vcf, vsd, vsi, wav, wax, wm, wma, wmd, wmf, wmv, wmx, xls, xlsx, xml, z, zip, NOVALUE;

		/**
		 * valueOf is case-sensitive and throws on any unknown name or on null; both cases are
		 * caught and become NOVALUE.
		 */
		public static FileType caseType(String file) {
			try {
				return FileType.valueOf(file);
			} catch (Exception ex) {
				return NOVALUE;
			}
		}
	}

	public String getMimeType(String file) {
		String retVal;
		// For example, "clip.3gp" gives "3gp", which is padded to "_3gp" and maps to video/3gpp.
		// "PHOTO.JPG" matches nothing because of case.
		String ext = FileSystem.getFileExtension(file);
		if (ext.length() > 0 && Character.isDigit(ext.charAt(0))) { // enum names can't start with a digit, so pad with an underscore
			ext = "_" + ext;
		}
		switch (FileType.caseType(ext)) {
		case _3gp:
			retVal = "video/3gpp";
			break;
		case aiff:
			retVal = "audio/aiff";
			break;
		case amc:
			retVal = "application/x-mpeg";
			break;
		case asx:
			retVal = "application/x-mplayer2";
			break;
		case avi:
			retVal = "video/avi";
			break;
		case bmp:
			retVal = "image/bmp";
			break;
		case css:
			retVal = "text/css";
			break;
		case dir:
			retVal = "application/x-director";
			break;
		case doc:
			retVal = "application/vnd.ms-word";
			break;
		case docx:
			retVal = "application/vnd.ms-word";
			break;
		case gif:
			retVal = "image/gif";
			break;
		case gz:
			retVal = "application/x-gzip";
			break;
		case htm:
			retVal = "text/html";
			break;
		case html:
			retVal = "text/html";
			break;
		case ico:
			retVal = "image/x-icon";
			break;
		case ics:
			retVal = "text/calendar";
			break;
		case jpg:
			retVal = "image/jpeg";
			break;
		case jpeg:
			retVal = "image/jpeg";
			break;
		case js:
			retVal = "application/x-javascript";
			break;
		case m3u:
			retVal = "audio/mpegurl";
			break;
		case m4a:
			retVal = "audio/m4a";
			break;
		case m4v:
			retVal = "video/x-m4v";
			break;
		case mid:
			retVal = "audio/mid";
			break;
		case mov:
			retVal = "video/quicktime";
			break;
		case mp3:
			retVal = "audio/mpeg";
			break;
		case mp4:
			retVal = "video/mp4";
			break;
		case mpeg:
			retVal = "video/mpeg";
			break;
		case mpg:
			retVal = "video/mpeg";
			break;
		case ogg:
			retVal = "audio/ogg";
			break;
		case pdf:
			retVal = "application/pdf";
			break;
		case pdx:
			retVal = "application/vnd.adobe.pdx";
			break;
		case pict:
			retVal = "image/pict";
			break;
		case pko:
			retVal = "application/vnd.ms-pki.pko";
			break;
		case png:
			retVal = "image/png";
			break;
		case pntg:
			retVal = "image/x-macpaint";
			break;
		case ppt:
			retVal = "application/vnd.ms-powerpoint";
			break;
		case pptx:
			retVal = "application/vnd.ms-powerpoint";
			break;
		case ps:
			retVal = "application/postscript";
			break;
		case qtif:
			retVal = "image/x-quicktime";
			break;
		case qtl:
			retVal = "application/x-quicktimeplayer";
			break;
		case rmf:
			retVal = "application/vnd.adobe.rmf";
			break;
		case rqy:
			retVal = "text/x-ms-rqy";
			break;
		case sch:
			retVal = "application/schdpl32";
			break;
		case sdv:
			retVal = "video/sd-video";
			break;
		case setpay:
			retVal = "application/set-payment-initiation";
			break;
		case setreg:
			retVal = "application/set-registration-initiation";
			break;
		case sit:
			retVal = "application/x-stuffit";
			break;
		case spl:
			retVal = "application/futuresplash";
			break;
		case sst:
			retVal = "application/vnd.ms-pki.certstore";
			break;
		case stl:
			retVal = "application/vnd.ms-pki.stl";
			break;
		case svg:
			retVal = "image/svg+xml";
			break;
		case swf:
			retVal = "application/x-shockwave-flash";
			break;
		case tar:
			retVal = "application/x-tar";
			break;
		case tgz:
			retVal = "application/x-compressed";
			break;
		case tif:
			retVal = "image/tiff";
			break;
		case txt:
			retVal = "text/plain";
			break;
		case uls:
			retVal = "text/iuls";
			break;
		case vcf:
			retVal = "text/x-vcard";
			break;
		case vsd:
			retVal = "application/vnd.visio";
			break;
		case vsi:
			retVal = "application/ms-vsi";
			break;
		case wav:
			retVal = "audio/wav";
			break;
		case wax:
			retVal = "audio/x-ms-wax";
			break;
		case wm:
			retVal = "video/x-ms-wm";
			break;
		case wma:
			retVal = "audio/x-ms-wma";
			break;
		case wmd:
			retVal = "application/x-ms-wmd";
			break;
		case wmf:
			retVal = "application/x-msmetafile";
			break;
		case wmv:
			retVal = "video/x-ms-wmv";
			break;
		case wmx:
			retVal = "video/x-ms-wmx";
			break;
		case xls:
			retVal = "application/vnd.ms-excel";
			break;
		case xlsx:
			retVal = "application/vnd.ms-excel";
			break;
		case xml:
			retVal = "text/xml";
			break;
		case z:
			retVal = "application/x-compress";
			break;
		case zip:
			retVal = "application/x-zip-compressed";
			break;
		// NOVALUE and any extension without its own case fall back to a generic binary type.
		default:
			retVal = "application/octet-stream";
			break;
		}
		return retVal;
	}

}
