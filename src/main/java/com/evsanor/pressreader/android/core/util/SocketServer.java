/*
 * Runs a loopback-only TCP server on the first free port from 10000 upward. A background thread
 * hands each accepted socket to handleConnection, one at a time. Subclasses supply the handler,
 * and close ends the loop.
 */
package com.evsanor.pressreader.android.core.util;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class SocketServer {
	protected int port;

	ServerSocket serverSocket = null;

	public SocketServer() {
	}

	/**
	 * Returns at once if already bound. If no port binds, serverSocket stays null and the new
	 * thread exits immediately.
	 */
	public final void startOnFreePort() {
		if (serverSocket != null) return;
		
		for(int i = 10000; i < 65535; i++) {
			try {
				TrafficStats.setThreadStatsTag(99);
				// A null host resolves to the loopback address, and a backlog of 0 means the
				// platform default.
				serverSocket = new ServerSocket(i, 0, InetAddress.getByName(null));
				this.port = i;
				break;
			}
			catch(IOException ex) {
			}
		}
		
		new Thread(new Runnable() {
			public void run() {
				try {
					while (serverSocket != null && !serverSocket.isClosed()) {
						// close makes accept throw, which ends the loop through the outer catch.
						Socket client = serverSocket.accept();
						try {					
							handleConnection(client);
						}
						catch(Throwable ex) { }
						finally {
							try {
								client.close();
							}
							catch(Throwable ex) { }
						}
					}
				}
				catch(Throwable ex) { }
			}
		}).start();
	}

	public void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch(IOException ex) { }
			serverSocket = null;		
		}
	}

	protected abstract void handleConnection(Socket client);
	
	/**
	 * Parses key=value pairs after the first '?', or the whole string if there is none.
	 * "x?a=1&b=&c" gives a=1 and b empty, and c is dropped. Values are not URL-decoded, and a
	 * repeated key keeps its last value.
	 */
	public static Hashtable<String, String> parseQueryParams(String urlLine) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		String sub = urlLine.substring(urlLine.indexOf("?") + 1);
		for(String pair : sub.split("&")) {
			int pos = pair.indexOf("=");
			if(pos != -1) {
				if(pos == pair.length() - 1) 
					result.put(pair.substring(0, pos), "");
				else
					result.put(pair.substring(0, pos), pair.substring(pos + 1, pair.length()));
			}
		}	
		return result;		
	}		
}
