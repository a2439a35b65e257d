/*
 * Serves image files to local HTTP clients. The first GET line of each connection is reduced to
 * its path, resolveImageFile maps that path to a file, and the reply is either a bare 404 or a 200
 * with JPEG headers followed by the file bytes. SocketServer provides the binding and the accept
 * loop.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class LocaleImageServer extends SocketServer {

	public abstract File resolveImageFile(String request);

	/**
	 * port is set by startOnFreePort, so this URL only works after that call.
	 */
	public final String getBaseUrl() {
		return "http://localhost:" + port + "/localeImages";
	}
	
	@Override
	protected final void handleConnection(Socket client) {
		BufferedReader br = null;
        PrintWriter pw = null;
        try {
            br = new BufferedReader(new InputStreamReader(client.getInputStream()));
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
            
            File image = null;
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("GET ")) {
                    String request;
                    // In "GET /a.jpg HTTP/1.1" the last space comes after index 4, giving
                    // "/a.jpg". A bare "GET /a.jpg" has its last space at index 3, so everything
                    // after "GET " is used.
                    int pos = line.lastIndexOf(" ");
                    if (pos > 4) {
                        request = line.substring(4, pos).trim();
                    } else {
                        request = line.substring(4);
                    }
                    image = resolveImageFile(request);
                    break;
                }
            }
            
            // Also reached when the client disconnects before sending a GET line.
            if (image == null) {
            	pw.write("HTTP/1.1 404\n\n");
            	pw.flush();
            }
            else {
            	pw.write("HTTP/1.1 200 OK\n");
            	pw.write("Content-Type: image/jpeg\n");
            	pw.write("Cache-Control: public, no-transform\n");
            	// Content-Type is image/jpeg for every file, whatever its format.
            	pw.write("Content-Length: " + image.length() + "\n");
            	pw.write("\n");
            	// Headers pass through a buffered writer, so they must be flushed before the file
            	// bytes go straight to the socket stream; otherwise the body would arrive before
            	// them.
            	pw.flush();
            	
            	byte[] buff = new byte[10 * 1024];
                int len = 0;

                DataInputStream input = new DataInputStream(new FileInputStream(image));
                try {
                    while ((len = input.read(buff)) > 0) {
                    	client.getOutputStream().write(buff, 0, len);                
                    }
                }
                finally {
                    FileUtils.closeQuietly(input);
                }
                
                client.getOutputStream().flush();
                
                pw.write("\n");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Rethrown after printing. The accept loop in SocketServer swallows it and closes the
            // socket.
            throw new RuntimeException(e);
        } finally {
            FileUtils.closeQuietly(br);
            FileUtils.closeQuietly(pw);
        }
	}
}
