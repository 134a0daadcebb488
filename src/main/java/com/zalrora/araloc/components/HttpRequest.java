package com.zalrora.araloc.components;

import android.util.Base64;

import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.support.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

final class HttpRequest implements Runnable {
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private BufferedReader br;
    private WebServer server;
    private Hashtable<String, String> headers = new Hashtable<String, String>();
    private CryptoManager cryptoManager;
    private String fileName;
    private String cacheControl = "no-cache";
    private byte[] contentSize = null;

    public HttpRequest(Socket socket, WebServer parentServer) throws Exception {
        //Initialize fields
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.br = new BufferedReader(new InputStreamReader(input), 8192);
        this.server = parentServer;
    }

    public void run() {
        try {
            //Read the request line
            String currentLine = null;
            try {
                currentLine = br.readLine();
            } catch (Exception e) {
            }
            StringBuilder requestString = new StringBuilder(currentLine + "\r\n");
            if (currentLine != null) {
                //Break up request line
                StringTokenizer tokenizer = new StringTokenizer(currentLine, " ");
                tokenizer.nextToken();
                this.fileName = tokenizer.nextToken();
                //Strip the leading slash from the requested path
                this.fileName = this.fileName.substring(1);
                String headerKey = "";
                String headerValue = "";
                //Parse out headers and add them to the local hashtable
                while (true) {
                    currentLine = br.readLine();
                    if (currentLine.equals(""))
                        break;
                    tokenizer = new StringTokenizer(currentLine, ":");
                    headerKey = tokenizer.nextToken().trim();
                    headerValue = "";
                    if (tokenizer.hasMoreTokens())
                        headerValue = tokenizer.nextToken().trim();
                    headers.put(headerKey, headerValue);
                    requestString.append(currentLine + "\r\n");
                }
                PublishedNode pn;
                if (Session.loadedContent.manifest.DistributionType_2.equalsIgnoreCase("streaming"))
                    pn = Session.loadedContent.publish.PublishedNodes.getByFullPath(URLDecoder.decode(this.fileName.replaceAll(Session.loadedContent.manifest.HttpContentPath, "").replace(Utils.getPathSeparator(), "\\"), "UTF-8"));
                else
                    pn = Session.loadedContent.publish.PublishedNodes.getByFullPath(URLDecoder.decode(this.fileName.replace(Utils.getPathSeparator(), "\\"), "UTF-8"));

                if (pn != null && !Utils.isNullOrEmpty(pn.CipherMode))
                    Session.encryptionType = pn.CipherMode;
                else
                    Session.encryptionType = "CBC";

                //Check for Authorization header.  If present verify using set user name and password for Basic HTTP Authorization
                //ECB content skips the authorization check
                if (hasAuthorizationHeader() || Session.encryptionType.equalsIgnoreCase("ECB")) {
                    String range = "";
                    String begin = "";

                    //Check for a range value, and determine what the start value is from the range header
                    if (headers.containsKey("Range")) {
                        range = headers.get("Range");
                        begin = range.substring(6, range.indexOf("-"));
                        //A suffix range ("bytes=-500") has no start: it is ignored and the whole file sent
                        if (begin.equals(""))
                            range = "";
                    }

                    //Set default success status code
                    int statusCode = 200;
                    //If the range property is set the status code must be 206
                    if (!range.equals(""))
                        statusCode = 206;

                    //Check for any special chars within file
                    fileName = convertSpecialUrlChars(fileName);

                    //Check if this application was instantiated to use a local package
                    //If so, retrieve contents of the requested ZipEntry entry
                    if (Session.loadedContent.manifest.DistributionType_2.equals("Package")) {
                        InputStream inStream = null;
                        try {
                            //Link request to actual file name in package
                            URI inputUri = new URI(fileName);
                            fileName = inputUri.getPath().replace("\\", Utils.getPathSeparator());
                            inStream = Utils.openContentNode(Session.getAppContext(), fileName);

                            if (inStream == null) {
                                server.display404Message(output);
                            } else {
                                cryptoManager = new CryptoManager(Session.loadedContent.license.EncryptionKey, Session.encryptionType);
                                if (Session.encryptionType.equalsIgnoreCase("CBC")) {
                                    //Find the decrypted size of the content
                                    contentSize = server.returnContentSize(inStream, output);

                                    server.sendFileHeader(output, statusCode, server.getMimeType(fileName), cacheControl, contentSize, range);
                                    // if byte serving is being used, advance reader to start location
                                    if (!range.equals("")) {
                                        inStream.skip(Long.parseLong(begin));
                                    }
                                    //Decrypt stream to client
                                    cryptoManager.decrypt(inStream, output);
                                    inStream.close();
                                } else {
                                    int startPosition = 0;
                                    int decSize = (int) pn.OriginalSize;
                                    if (!Utils.isNullOrEmpty(begin))
                                        startPosition = Integer.parseInt(begin);
                                    int decStart = startPosition; // store original start ECB start position

                                    int skipAmount = startPosition % 16;
                                    startPosition -= skipAmount;

                                    server.sendECBFileHeader(output, statusCode, server.getMimeType(fileName), cacheControl, decSize - (startPosition + skipAmount), range, decSize);

                                    // if byte serving is being used, advance reader
                                    if (!range.equals(""))
                                        inStream.skip(startPosition);

                                    cryptoManager.decrypt(inStream, output, skipAmount, decSize - decStart);

                                    inStream.close();
                                }
                            }
                        } catch (Exception e) {
                            //File does not exist so return a 404 message
                            e.printStackTrace();
                            server.display404Message(output);
                            if (inStream != null)
                                inStream.close();
                        }
                    } else if (Session.loadedContent.manifest.DistributionType_2.equals("Streaming")) {
                        HttpURLConnection urlConnect = null;
                        //Attempt to get the content requested
                        try {
                            //Correct fileName for streaming
                            fileName = fileName.replaceAll(Session.loadedContent.manifest.HttpContentPath, "");
                            fileName = fileName.replace("+", "%20");
                            String fullUrl = Session.loadedContent.manifest.HttpContentPath + fileName;
                            URL url = new URL(fullUrl);
                            urlConnect = (HttpURLConnection) url.openConnection();
                            urlConnect.setRequestMethod("GET");
                            InputStream inStream;

                            if (Session.encryptionType.equalsIgnoreCase("ECB")) {
                                int contentSizeOrig = (int) pn.ByteSize;
                                int plainSize = (int) pn.OriginalSize;
                                int padding = contentSizeOrig - plainSize;
                                int startPosition = 0;
                                int skipAmount = 0;

                                if (!range.equals("")) {
                                    //Request from the start of the 16-byte block and skip the remainder after decryption
                                    startPosition = Integer.parseInt(begin);
                                    skipAmount = startPosition % 16;
                                    startPosition -= skipAmount;

                                    urlConnect.setRequestProperty("Range", "bytes=" + startPosition + "-" + contentSizeOrig);
                                }

                                inStream = urlConnect.getInputStream();

                                if (inStream == null) {
                                    //File does not exist so return a 404 message
                                    server.display404Message(output);
                                } else {
                                    cryptoManager = new CryptoManager(Session.loadedContent.license.EncryptionKey, "ECB");

                                    //Send file header to client first; the length excludes padding and the skipped bytes
                                    server.sendECBFileHeader(output, statusCode,
                                            server.getMimeType(fileName.substring(fileName.lastIndexOf("/") + 1)),
                                            cacheControl,
                                            urlConnect.getContentLength() - (padding + skipAmount),
                                            range, plainSize);

                                    cryptoManager.decrypt(inStream, output, skipAmount, urlConnect.getContentLength() - (padding + skipAmount));

                                    inStream.close();
                                }

                            } else // CBC encrypted file
                            {
                                //set the range request properties if needed
                                if (!range.equals("")) {
                                    //check to see if the content size was previously saved
                                    if (server.fileLengths.containsKey(fileName))
                                        contentSize = server.fileLengths.get(fileName);
                                    //Offset the requested start by 4 bytes
                                    urlConnect.setRequestProperty("Range", "bytes=" + (Integer.parseInt(begin) + 4) + "-");
                                }

                                inStream = urlConnect.getInputStream();

                                if (inStream == null) {
                                    //File does not exist so return a 404 message
                                    server.display404Message(output);
                                } else {
                                    cryptoManager = new CryptoManager(Session.loadedContent.license.EncryptionKey);

                                    //If this is the first time getting this content, find and save the decrypted size, so future buffer requests are handled properly
                                    if (range.equals("")) {
                                        contentSize = server.returnContentSize(inStream, output);
                                        //If file lengths hasn't been saved yet, save it now
                                        if (!server.fileLengths.containsKey(fileName))
                                            server.fileLengths.put(fileName, contentSize);
                                    }

                                    //Send file header to client first
                                    server.sendFileHeader(output, statusCode,
                                            server.getMimeType(fileName.substring(fileName.lastIndexOf("/") + 1)),
                                            cacheControl,
                                            contentSize,
                                            range);

                                    //Decrypt stream to client
                                    cryptoManager.decrypt(inStream, output);
                                    inStream.close();
                                }
                            }
                        } catch (Exception e) {
                            //File does not exist so return a 404 message
                            server.display404Message(output);
                            if (urlConnect != null)
                                urlConnect.disconnect();
                        }
                    }
                } else  //Request didn't specify an Authorization header, or was not correct
                {
                    server.display401Message(output);
                }
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        } finally {
            //Do cleanup on socket and file streams
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
                if (br != null)
                    br.close();
                if (socket != null)
                    socket.close();
            } catch (IOException iex) {
                Utils.logException(iex);
            }

        }
    }

    private boolean hasAuthorizationHeader() {
        boolean hasAuthHeader = false;
        if (headers.containsKey("Authorization")) {
            String authHeader = headers.get("Authorization");
            StringTokenizer tokenizer = new StringTokenizer(authHeader, " ");
            tokenizer.nextToken();
            String userNameAndPass = tokenizer.nextToken();
            String decodedHeader = "";
            try {
                decodedHeader = new String(Base64.decode(userNameAndPass, Base64.DEFAULT));
            } catch (Exception e) {
                Utils.logException(e);
            }
            tokenizer = new StringTokenizer(decodedHeader, ":");
            String passedInUserName = tokenizer.nextToken();
            String passedInPass = tokenizer.nextToken();
            if (passedInUserName.equals(server.userName) && passedInPass.equals(server.userPassword)) {
                hasAuthHeader = true;
            } else {
                hasAuthHeader = false;
            }
        }
        return hasAuthHeader;
    }

    private String convertSpecialUrlChars(String filePath) {
        String newFile = "";
        for (int x = 0; x < filePath.length(); x++) {
            switch (filePath.charAt(x)) {
                case '[':
                    newFile += "%5B";
                    break;
                case ']':
                    newFile += "%5D";
                    break;
                default:
                    newFile += filePath.charAt(x);
            }
        }
        return newFile;
    }
}
