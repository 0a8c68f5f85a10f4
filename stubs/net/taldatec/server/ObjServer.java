/*
 * Stand-in for the object server that HttpObjClient talks to, on the JDK's HTTP server and on
 * localhost. It accepts a login with its own uid and pwd, keeps the session open and streams events
 * down it, one number a line.
 */
package net.taldatec.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObjServer {
	private HttpServer server;
	private String uid;
	private String pwd;
	private Vector<OutputStream> sessions = new Vector<>();
	private Vector<String> logins = new Vector<>();

	public ObjServer(int port, String uid, String pwd) throws IOException {
		this.uid = uid;
		this.pwd = pwd;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/login", this::login);
		server.start();
	}

	private void login(HttpExchange exchange) throws IOException {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		for(String pair: exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		if( !uid.equals(params.get("uid")) || !pwd.equals(params.get("pwd")) ) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		logins.add(params.get("type")+" "+params.get("ident"));
		// Length 0 to an HTTP/1.0 request: the body stays open until the connection closes.
		exchange.sendResponseHeaders(200, 0);
		OutputStream session = exchange.getResponseBody();
		sessions.add(session);
		write(session, 4);
	}

	private synchronized void write(OutputStream session, int type) {
		try {
			session.write((type+"\n").getBytes(StandardCharsets.UTF_8));
			session.flush();
		} catch (IOException e) {
			sessions.remove(session);
		}
	}

	/**
	 * Sends the event to every open session.
	 */
	public void send(int type) {
		for(OutputStream session: new Vector<>(sessions)) {
			write(session, type);
		}
	}

	/**
	 * Client type and ident of each accepted login, such as "2 P01".
	 */
	public Vector<String> getLogins() {
		return logins;
	}

	public String getUrl() {
		return "http://localhost:"+server.getAddress().getPort();
	}

	/**
	 * Stops at once and closes every session.
	 */
	public void stop() {
		server.stop(0);
	}
}
