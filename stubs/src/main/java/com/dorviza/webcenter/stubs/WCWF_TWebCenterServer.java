/*
 * Stand-in for the WebCenter web server, the HTTP server whose JSP pages the workflow editor applet
 * (WCWF_TApplet, through WCWF_TActions and WCWF_THTTPUtls) calls. It listens on 127.0.0.1 at the port of the
 * setting webcenter.port (0: a free one) under the path of the setting webcenter.context (/WebCenter), and
 * answers <context>/<page>.jsp;jsessionid=<id>?k=v&... from the pages registered with it (WCWF_IJsp; the
 * edit-mode pages are in WCWF_TEditJsps), computed from its data (WCWF_TWebCenterData, the folder of the
 * setting webcenter.data) and what the applet sent. Any other path is an icon of the data's icons folder,
 * or 404. A page that fails answers <error><code>N</code><message>..</message></error>; code 1 = the session
 * is lost. Sign-in is not rebuilt: OpenSession.jsp opens a session for a user of the data; every other page
 * wants that session (or the username and password of a user); sessions opened with autoexpire=1 end after
 * webcenter.session.timeout seconds without a call (1800), and all end when the server stops.
 *   java -Dwebcenter.port=8080 -Dwebcenter.data=stubs/webcenter -cp ... com.dorviza.webcenter.stubs.WCWF_TWebCenterServer
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WCWF_TWebCenterServer implements HttpHandler {

	public static final int sErrSessionLost = 1;
	public static final int sErrLogin = 2;
	public static final int sErrMissingParameter = 3;
	public static final int sErrUnknownTaskType = 4;
	public static final int sErrNoWorkflow = 5;
	public static final int sErrUnknownPage = 6;
	public static final int sErrBadXML = 7;

	private HttpServer iServer;
	private String iContext;
	private long iTimeout;
	private WCWF_TWebCenterData iData;
	private WCWF_TMonitorJsps iMonitor;
	private Hashtable<String, WCWF_IJsp> iPages = new Hashtable<String, WCWF_IJsp>();
	// session id -> { user, last call, autoexpire }
	private Hashtable<String, Object[]> iSessions = new Hashtable<String, Object[]>();
	private SecureRandom iRandom = new SecureRandom();

	public WCWF_TWebCenterServer(WCWF_TWebCenterData data, int port, String context, long timeoutMillis) throws IOException {
		iData = data;
		iContext = context.endsWith("/") ? context.substring(0, context.length() - 1) : context;
		iTimeout = timeoutMillis;
		iServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		iServer.createContext("/", this);
		iServer.setExecutor(Executors.newCachedThreadPool());
		new WCWF_TEditJsps(this).Register();
		iMonitor = new WCWF_TMonitorJsps(this);
		iMonitor.Register();
	}

	public WCWF_TWebCenterData getData() {
		return iData;
	}

	/** registers a page by its name (e.g. "GetTaskTypes.jsp", or "GetWFActions.jsp#updatewfstate" for a value of
	 * its parameter action); answers the page it replaces, or null */
	public WCWF_IJsp PutPage(String name, WCWF_IJsp page) {
		return iPages.put(name, page);
	}

	public void Start() {
		iServer.start();
	}

	public void Stop() {
		iServer.stop(0);
		iMonitor.Stop();
	}

	public int getPort() {
		return iServer.getAddress().getPort();
	}

	/** the URL that the applet gets as its parameter ServerURL */
	public String getServerURL() {
		return "http://127.0.0.1:" + getPort() + iContext;
	}

	// <editor-fold desc="sessions">
	public String OpenSession(String[] user, boolean autoExpire) {
		byte[] b = new byte[16];
		iRandom.nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b) {
			id.append(String.format("%02X", x & 0xff));
		}
		iSessions.put(id.toString(), new Object[] { user, System.currentTimeMillis(), autoExpire });
		return id.toString();
	}

	private String[] SessionUser(String id) {
		Object[] s = id == null ? null : iSessions.get(id);
		if (s == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if ((Boolean) s[2] && now - (Long) s[1] > iTimeout) {
			iSessions.remove(id);
			return null;
		}
		s[1] = now;
		return (String[]) s[0];
	}
	// </editor-fold>

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String session = null;
			int semi = path.indexOf(';');
			if (semi >= 0) {
				String p = path.substring(semi + 1);
				if (p.startsWith("jsessionid=")) {
					session = p.substring("jsessionid=".length());
				}
				path = path.substring(0, semi);
			}
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			if (!path.startsWith(iContext + "/")) {
				Send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring(iContext.length() + 1);
			if (!name.endsWith(".jsp")) {
				SendIcon(ex, name);
				return;
			}
			Map<String, List<String>> params = Query(ex.getRequestURI().getRawQuery());
			String posted = null;
			if ("POST".equals(ex.getRequestMethod())) {
				posted = Posted(ex);
			}
			WCWF_TJspRequest req = new WCWF_TJspRequest(name, params, posted);
			Document answer;
			try {
				answer = Answer(req, session);
			} catch (WCWF_EException e) {
				answer = Error(e.getErrorCode(), e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				answer = Error(sErrBadXML, String.valueOf(e.getMessage()));
			}
			Format f = Format.getRawFormat();
			f.setEncoding("UTF-8");
			Send(ex, 200, "text/xml; charset=UTF-8", new XMLOutputter(f).outputString(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			Send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Document Answer(WCWF_TJspRequest req, String session) throws Exception {
		String action = req.getParameter("action");
		WCWF_IJsp page = action == null ? null : iPages.get(req.getName() + "#" + action);
		if (page == null && action == null) {
			page = iPages.get(req.getName());
		}
		if (page == null) {
			throw new WCWF_EException(sErrUnknownPage, "No page " + req.getName() + (action == null ? "" : " for action " + action));
		}
		if (!req.getName().equals("OpenSession.jsp")) {
			req.iUser = SessionUser(session);
			if (req.iUser == null && req.getParameter("username") != null) {
				req.iUser = iData.User(req.getParameter("username"), req.getParameter("password"));
			}
			if (req.iUser == null) {
				throw new WCWF_EException(sErrSessionLost, "Your session has expired, please log in again");
			}
		}
		return page.Answer(req);
	}

	public static Document Error(int code, String message) {
		Element root = new Element("error");
		root.addContent(new Element("code").setText(Integer.toString(code)));
		root.addContent(new Element("message").setText(message));
		return new Document(root);
	}

	private static Map<String, List<String>> Query(String raw) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
				String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
				List<String> l = params.get(k);
				if (l == null) {
					l = new ArrayList<String>();
					params.put(k, l);
				}
				l.add(v);
			}
		}
		return params;
	}

	// the XML of part "datafile" of a multipart body (its transfer encoding undone), or the whole body
	private static String Posted(HttpExchange ex) throws Exception {
		byte[] body = ReadAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			MimeMultipart multi = new MimeMultipart(new ByteArrayDataSource(body, type));
			BodyPart part = multi.getBodyPart(0);
			for (int i = 0; i < multi.getCount(); i++) {
				String[] cid = multi.getBodyPart(i).getHeader("Content-ID");
				String[] disp = multi.getBodyPart(i).getHeader("Content-Disposition");
				if ((cid != null && cid[0].replaceAll("[<>]", "").equals("datafile"))
						|| (disp != null && disp[0].contains("name=\"datafile\""))) {
					part = multi.getBodyPart(i);
					break;
				}
			}
			return new String(ReadAll(part.getInputStream()), StandardCharsets.UTF_8);
		}
		return new String(body, StandardCharsets.UTF_8);
	}

	private void SendIcon(HttpExchange ex, String name) throws IOException {
		String lower = name.toLowerCase();
		File f = iData.Icon(name);
		if (f == null || !(lower.endsWith(".png") || lower.endsWith(".gif"))) {
			Send(ex, 404, "text/plain", ("no icon " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Send(ex, 200, lower.endsWith(".png") ? "image/png" : "image/gif", Files.readAllBytes(f.toPath()));
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static void Send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		File data = new File(System.getProperty("webcenter.data", "stubs/webcenter"));
		File workflows = new File(System.getProperty("webcenter.workflows", new File(data, "workflows").getPath()));
		WCWF_TWebCenterServer server = new WCWF_TWebCenterServer(new WCWF_TWebCenterData(data, workflows),
				Integer.getInteger("webcenter.port", 8080), System.getProperty("webcenter.context", "/WebCenter"),
				Long.getLong("webcenter.session.timeout", 1800) * 1000);
		server.Start();
		System.out.println("WebCenter server stand-in: ServerURL=" + server.getServerURL() + " data " + data + " workflows " + workflows);
	}
}
