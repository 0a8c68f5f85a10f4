/*
 * Stand-in for the outside HttpObjClient. It logs in to an ObjServer stand-in over HTTP on a plain
 * socket, and hands each event that the server streams down the open session to the listener, from
 * its own thread.
 */
package net.taldatec.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.taldatec.transaction.TransactException;

public class HttpObjClient {
	private String url;
	private Socket socket;
	private volatile boolean loggedOut;

	public void login(IObjEventListener listener, String url, Integer clientType, String uid, String pwd, String ident) throws TransactException {
		String status;
		BufferedReader in;
		try {
			URI u = URI.create(url);
			socket = new Socket(u.getHost(), u.getPort());
			String query = "uid="+encode(uid)+"&pwd="+encode(pwd)+"&type="+clientType+"&ident="+encode(ident);
			socket.getOutputStream().write(("GET /login?"+query+" HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			status = in.readLine();
			// Skips the headers; with HTTP/1.0 the body is the event stream until the server closes it.
			for(String line = status; line != null && !line.isEmpty(); line = in.readLine()) {
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new TransactException("login to "+url+" failed: "+e);
		}
		if( status == null || !status.contains(" 200 ") ) {
			logout(url);
			throw new TransactException("login to "+url+" refused: "+status);
		}
		Thread reader = new Thread(() -> read(in, listener), "HttpObjClient "+url);
		reader.setDaemon(true);
		reader.start();
	}

	private static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private void read(BufferedReader in, IObjEventListener listener) {
		try {
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				fire(listener, Integer.parseInt(line.trim()));
			}
		} catch (IOException e) {
			// the session dropped
		}
		if( !loggedOut ) {
			fire(listener, 2);
		}
	}

	private void fire(IObjEventListener listener, int type) {
		ObjEvent e = new ObjEvent(type);
		if( listener.hasInterestIn(e) ) {
			listener.processObjEvent(e);
		}
	}

	/**
	 * Closes the session; the listener gets no event 2 for it.
	 */
	public void logout(String url) {
		loggedOut = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
