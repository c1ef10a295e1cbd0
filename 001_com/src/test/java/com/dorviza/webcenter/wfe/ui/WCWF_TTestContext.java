/*
 * Gives the tests a view context backed by one local HTTP server per JVM, started on a free port
 * by the first context. The constructor points the actions at that server; JSP requests come back
 * as XML resources, while opened URLs and launched scripts are only recorded for the tests to
 * read.
 */
package com.dorviza.webcenter.wfe.ui;

import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.ui.WCWF_TApplicationHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;

/**
 * The view context of the tests, joined as WCWF_TApplet joins it, on actions that talk to a small
 * HTTP server on 127.0.0.1 which answers each JSP with the XML file of that name in server/
 * (GetTaskTypes with verbose=1 by GetTaskTypes.1.xml).
 */
public class WCWF_TTestContext implements WCWF_IViewContext {

	public static final String TASK_TYPE_ID = "00001_0000000100";

	private static HttpServer sServer;

	public final ArrayList<String> iOpenedURLs = new ArrayList<String>();
	public final ArrayList<String> iScripts = new ArrayList<String>();
	private WCWF_TActions iActions = new WCWF_TActions();
	private WCWF_TApplicationHandler iHandler;

	public WCWF_TTestContext() throws Exception {
		iActions.sServerURL = new URL("http://127.0.0.1:" + startServer() + "/webcenter/");
		iActions.sID = TASK_TYPE_ID;
		iActions.sMode = WCWF_TActions.sSetupMode;
		iActions.sSessionMode = true;
		iActions.sSessionID = "test";
	}

	/**
	 * Synchronized and guarded by the null check, so tests that make several contexts share a
	 * single server.
	 */
	private static synchronized int startServer() throws Exception {
		if (sServer == null) {
			// Port 0 lets the system pick a free port, which getAddress then reports.
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/", WCWF_TTestContext::answer);
			sServer.start();
		}
		return sServer.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		// Keeps the last path segment and cuts it at ".jsp": /webcenter/GetWFActions.jsp becomes
		// GetWFActions.
		String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jsp.*", "");
		String query = exchange.getRequestURI().getQuery();
		if (query != null && query.contains("verbose=1"))
			name += ".1";
		// The resource is looked up relative to this class, so the files belong in a server folder
		// of this package.
		InputStream in = WCWF_TTestContext.class.getResourceAsStream("server/" + name + ".xml");
		byte[] body = new byte[0];
		if (in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			body = out.toByteArray();
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		// A missing file answers 404 with length -1, which sends no body.
		exchange.sendResponseHeaders(in != null ? 200 : 404, in != null ? body.length : -1);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public WCWF_IURLOpener getURLOpener() {
		return new WCWF_IURLOpener() {
			public void openURL(URL url, boolean newPage) {
				iOpenedURLs.add(url.toString());
			}
		};
	}

	public void launchJavaScript(String script) {
		iScripts.add(script);
	}

	/**
	 * The handler is built on first use and then kept.
	 */
	public WCWF_TApplicationHandler getApplicationHandler() {
		if (iHandler == null)
			iHandler = new WCWF_TApplicationHandler(iActions);
		return iHandler;
	}

	public WCWF_TActions getActions() {
		return getApplicationHandler().iActions;
	}
}
