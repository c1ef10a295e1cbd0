/*
 * Holds client connection settings and a cache of task types and project attributes, which it
 * fetches as XML from a server. Each request goes through getURL, which joins a servlet name to
 * sServerURL and appends the query parameters. getURLDocument then opens the connection, parses
 * the reply with JDOM and throws WCWF_EException when the root element is named error.
 * getAllActions and getAttributes fill the static caches only when they are empty, so every
 * instance shares sTasks, sUnits, sRestrictedSets and sAttributes until a reset or a forced
 * refresh.
 */
package com.dorviza.webcenter.wfe.ui.list;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeViewWrapper;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.openide.util.Exceptions;

public final class WCWF_TActions {

    /**
     * Values for sMode: in sSetupMode the current task type is found by sID, in any other mode by
     * sTaskTypeID.
     */
    public final static int sSetupMode = 0;
    public final static int sFeedbackMode = 1;
    public URL sServerURL;
    public String sSessionID = null;
    public int sMode;
    public String sUserLang = "en";
    public String sID;
    public String sTaskTypeID;
    public boolean sEdit = false;
    public boolean sAutoRefresh = false;
    public boolean sIsTemplate = false;
    public String sProjectID;
    public final boolean sConnect2WebCenter = false;
    public final String sLocalHost = "http://wfe-host.example:2110/";
    /**
     * When true, getURL sends sSessionID as a jsessionid path parameter and leaves out sUsername
     * and sPassword.
     */
    public boolean sSessionMode;
    public String sUsername;
    public String sPassword;
    public boolean sShowSaveButton = false;
    public boolean sDebug = false;
    public boolean sOffline = false;
    /**
     * Static, so every instance shares these caches; resetStaticVariables clears them together
     * with sCurrentTaskType.
     */
    public static Hashtable<String, Element> sUnits;
    public static Hashtable<String, Element> sRestrictedSets;
    public static WCWF_TProjectAttributeWrapper sAttributes[];
    public static Vector<WCWF_TTaskTypeViewWrapper> sTasks;
    public WCWF_TTaskTypeViewWrapper sCurrentTaskType;
    public boolean sKeepSessionAlive = true;
    public String sMasterTask = "";
    public String sStartStatus = null;
    public String sWebCenterVersion;

    public WCWF_TActions() {
    }

    /**
     * Forces the next getAllActions or getAttributes call to fetch again; the task vector is
     * emptied before it is dropped, so any code still holding that vector sees it empty.
     */
    public void resetStaticVariables() {
        if (sTasks != null) {
            sTasks.removeAllElements();
            sTasks = null;
        }
        sCurrentTaskType = null;
        sUnits = null;
        sRestrictedSets = null;
        sAttributes = null;
    }

    public void resetStaticAttributes() {
        sAttributes = null;
    }

    /**
     * Returns every cached task type except the current one, and fetches the list first when none
     * is cached or force_refresh is set. The current task type is kept while its ID still matches
     * the reference ID; otherwise it is looked up again in the cache.
     */
    public Vector<WCWF_TTaskTypeViewWrapper> getAllActions(boolean force_refresh) throws WCWF_EException {
        List<Element> children;
        Hashtable<WCWF_TTaskTypeViewWrapper, Boolean> h = null;

        if (sTasks == null
                || force_refresh) {
            try {
                Document doc;
                Hashtable<String, Object> params;
                params = new Hashtable<String, Object>();
                params.put("verbose", "0");
                params.put("loadicons", "1");
                params.put("workflow", "0");
                System.out.println("GET TASK TYPES FROM ACTIONS");
                doc = getURLDocument("GetTaskTypes.jsp", params);
                if (doc.getRootElement().getName().equals("error")) {
                    throw new WCWF_EException(doc);
                }
                children = doc.getRootElement().getChildren();
                // The wrappers are collected as Hashtable keys, so wrappers that are equal under
                // equals are kept only once, and sTasks receives them in hash order rather than in
                // the server's order.
                h = new Hashtable<WCWF_TTaskTypeViewWrapper, Boolean>(children.size());
                for (Element child : children) {
                    h.put(new WCWF_TTaskTypeViewWrapper(child, this), Boolean.TRUE);
                }
                System.out.println("Number of task types: " + h.size());
            } catch (JDOMException ex) {
                ex.printStackTrace();
            }
            if (sTasks == null) {
                sTasks = new Vector<WCWF_TTaskTypeViewWrapper>();
            }
            // The vector is cleared under its own lock before it is refilled, so a forced refresh
            // replaces the list instead of appending to it.
            synchronized (sTasks) {
                sTasks.removeAllElements();
                if (h != null) {
                    Enumeration<WCWF_TTaskTypeViewWrapper> en = h.keys();
                    while (en.hasMoreElements()) {
                        WCWF_TTaskTypeViewWrapper task = en.nextElement();
                        sTasks.addElement(task);
                    }
                }
            }
        }
        boolean currentTaskTypeIsInvalid = true;
        // Example: in setup mode with sID "T1", the cached task whose getTaskType().getID() is
        // "T1" becomes the current one.
        String refTaskType = sMode == sSetupMode ? sID : sTaskTypeID;
        if (sCurrentTaskType != null) {
            if (sCurrentTaskType.getTaskType().getID().equals(refTaskType)) {
                currentTaskTypeIsInvalid = false;
            }
        }
        // If no cached task matches, sCurrentTaskType keeps its previous value, which may be null.
        if (currentTaskTypeIsInvalid) {
            for (int i = 0; i < sTasks.size(); ++i) {
                WCWF_TTaskTypeViewWrapper task = sTasks.get(i);
                if (task.getTaskType().getID().equals(refTaskType)) {
                    sCurrentTaskType = task;
                    break;
                }
            }
            if (sCurrentTaskType != null) {
                System.out.println("Name of the current task is: " + sCurrentTaskType.getTaskType().getName());
            }
        }
        // A new Vector is returned, so callers can change it without touching the cache; remove
        // deletes only the first equal element.
        Vector<WCWF_TTaskTypeViewWrapper> realactions = new Vector<WCWF_TTaskTypeViewWrapper>();
        realactions.addAll(sTasks);
        if (realactions.contains(sCurrentTaskType)) {
            realactions.remove(sCurrentTaskType);
        }
        return realactions;
    }

    /**
     * Pings the server on a background thread; the empty delegate ignores both the reply and any
     * failure.
     */
    public void keepSessionAlive() throws WCWF_EException, JDOMException {
        getURLDocumentAsync("sessionalive.jsp", null, new WCWF_IActionsAsyncDelegate() {
            @Override
            public void error(Exception ex) {
            }

            @Override
            public void documentFetched(Document doc) {
            }
        });
    }

    /**
     * Linear search by task type ID that includes the current task type; sTasks must already be
     * loaded, because this method does not fetch.
     */
    public WCWF_TTaskTypeViewWrapper getTask(String id) {
        for (int i = 0; i < sTasks.size(); ++i) {
            if (sTasks.get(i).getTaskType().getID().equals(id)) {
                return sTasks.get(i);
            }
        }
        return null;
    }

    /**
     * Appends only when no equal wrapper is cached yet; like getTask, it needs sTasks to exist.
     */
    public void addTask(WCWF_TTaskTypeViewWrapper w) {
        if (!sTasks.contains(w)) {
            sTasks.add(w);
        }
    }

    /**
     * Searches the list from getAllActions, which loads the cache when needed but leaves out the
     * current task type, so asking for the current ID returns null. Server errors are printed and
     * also give null.
     */
    public WCWF_TTaskTypeViewWrapper getWrapper(String tasktypeid) {
        try {
            Vector<WCWF_TTaskTypeViewWrapper> t = getAllActions(false);
            for (int i = 0; i < t.size(); ++i) {
                WCWF_TTaskTypeViewWrapper wrap = t.get(i);
                if (wrap.getTaskType().getID().equals(tasktypeid)) {
                    return wrap;
                }
            }
        } catch (WCWF_EException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    public String doc2String(Document doc) {
        return el2String(doc.getRootElement());
    }

    /**
     * On an I/O error the message text is returned in place of the XML, so both outcomes reach the
     * caller as a plain String.
     */
    public static String el2String(Element el) {
        try {
            XMLOutputter xmlOut = new XMLOutputter();
            StringWriter sw = new StringWriter();
            xmlOut.output(el, sw);
            return sw.toString();
        } catch (IOException ex) {
            return "Error in reading XML: " + ex.getMessage();
        }
    }

    public URL getURL(String servlet, Hashtable<String, Object> params) {
        return getURL(servlet, params, true);
    }

    /**
     * The image path is percent-encoded and fetched without credentials, but getURL still adds
     * ajax=1 to the query.
     */
    public ImageIcon getImage(String inImage) throws IOException {
        URL image = getURL(EncodeRFC2396(inImage), null, false);
        return new ImageIcon(ImageIO.read(image));
    }

    public Document getURLDocument(String servlet, Hashtable<String, Object> params) throws JDOMException, WCWF_EException {
        return getURLDocument(servlet, params, true);
    }

    public void getURLDocumentAsync(String servlet, WCWF_IActionsAsyncDelegate delegate) {
        getURLDocumentAsync(servlet, null, delegate);
    }

    public void getURLDocumentAsync(final String servlet, final Hashtable<String, Object> params, final WCWF_IActionsAsyncDelegate delegate) {
        getURLDocumentAsync(servlet, params, true, delegate);
    }

    /**
     * Runs the blocking getURLDocument on a new thread for each call and passes either the
     * document or any exception to the delegate on that thread, not on the caller's thread.
     */
    public void getURLDocumentAsync(final String servlet, final Hashtable<String, Object> params, final boolean credentials, final WCWF_IActionsAsyncDelegate delegate) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document d = getURLDocument(servlet, params, credentials);
                    delegate.documentFetched(d);
                } catch (Exception e) {
                    delegate.error(e);
                }
            }
        });
        t.start();
    }

    public Document getURLDocument(String servlet, Hashtable<String, Object> params, boolean credentials) throws JDOMException, WCWF_EException {
        URL url = getURL(servlet, params, credentials);
        long before = System.currentTimeMillis();
        // The full URL may carry credentials or the session id, so only the servlet is logged
        System.out.println("URL: " + servlet);
        SAXBuilder builder;
        Document doc = null;
        try {
            builder = new SAXBuilder();
            // Do not resolve external entities in the server response
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Caching is turned off so every call reads a fresh reply from the server.
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            doc = builder.build(conn.getInputStream());
        } catch (IOException ex) {
            // I/O failures become code 999 carrying the exception's message.
            throw new WCWF_EException(999, ex.getMessage());
        }
        long after = System.currentTimeMillis();
        long elapsed = after - before;
        // Milliseconds times 0.001 gives seconds: 1500 ms prints 1.5.
        System.out.println("Call took: " + (elapsed * 0.001) + " seconds");
        if (doc.getRootElement().getName().equals("error")) {
            throw new WCWF_EException(doc);
        }
        return doc;
    }

    /**
     * Returns null after printing the error when encoding or URL building fails.
     */
    public URL getURL(String servlet, Hashtable<String, Object> params, boolean credentials) {
        try {
            if (params == null) {
                params = new Hashtable<String, Object>();
            }
            // The caller's Hashtable is changed in place: ajax, and outside session mode username
            // and password, remain in it after the call.
            params.put("ajax", "1");
            String postfix = null;
            // Joins the two parts with exactly one slash: server path /wc/ with servlet /X.jsp
            // gives /wc/X.jsp, and path /wc with X.jsp also gives /wc/X.jsp.
            if (sServerURL.getPath().endsWith("/") && servlet.startsWith("/")) {
                servlet = servlet.substring(1);
            } else if (!sServerURL.getPath().endsWith("/") && !servlet.startsWith("/")) {
                servlet = "/".concat(servlet);
            }
            postfix = servlet;
            if (credentials) {
                if (!sSessionMode) {
                    params.put("username", sUsername);
                    params.put("password", sPassword);
                } else if (sSessionID != null) {
                    postfix = postfix + ";jsessionid=" + sSessionID;
                }
            }
            // Because ajax is always set, the query is never empty; the parameters appear in the
            // Hashtable's key order.
            if (params != null && !params.isEmpty()) {
                postfix = postfix + "?";
                Enumeration<String> keys = params.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    Object value = params.get(key);
                    // A String value gives one key=value pair and a List repeats the key for each
                    // element, so ids=[a,b] gives ids=a&ids=b; values of any other type are
                    // skipped.
                    if (value instanceof String) {
                        if (!postfix.endsWith("?")) {
                            postfix += "&";
                        }
                        postfix += key + "=" + URLEncoder.encode((String) value, "UTF-8");
                    } else if (value instanceof List) {
                        List l = (List) value;
                        for (Object l1 : l) {
                            String v = (String) l1;
                            if (!postfix.endsWith("?")) {
                                postfix += "&";
                            }
                            postfix += key + "=" + URLEncoder.encode(v, "UTF-8");
                        }
                    }
                }
            }
            // Protocol, host and port come from sServerURL, and the path string carries the
            // jsessionid part and the query.
            URL u = new URL(sServerURL, sServerURL.getPath() + postfix);

            return u;
        } catch (UnsupportedEncodingException ex) {
            Exceptions.printStackTrace(ex);
        } catch (MalformedURLException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Builds a URL on a fixed host; the last parameter is tasktypeid in setup mode and taskid
     * otherwise, both set to sID, and action and sID are inserted as given.
     */
    public URL getActionURL(String action) {
        try {
            URL u = new URL("http://wfe-host.example:2110/?action=" + action + "&" + (sMode == sSetupMode ? "tasktypeid" : "taskid") + "=" + sID);
            return u;
        } catch (MalformedURLException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Replaces sUnits with the attribute_unit children keyed by their id attribute, where a later
     * duplicate id overwrites an earlier one; units must not be null, unlike the argument of
     * setRestrictedSets.
     */
    public void setUnits(Element units) {
        List children = units.getChildren("attribute_unit");
        sUnits = new Hashtable<String, Element>(children.size());
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.get(i);
            sUnits.put(child.getAttributeValue("id"), child);
        }
    }

    /**
     * A null element leaves the previous sRestrictedSets in place.
     */
    public void setRestrictedSets(Element rs) {
        if (rs != null) {
            List children = rs.getChildren("restricted_set");
            sRestrictedSets = new Hashtable<String, Element>(children.size());
            for (int i = 0; i < children.size(); i++) {
                Element child = (Element) children.get(i);
                sRestrictedSets.put(child.getAttributeValue("id"), child);
            }
        }
    }

    public void resetAttributes() {
        sAttributes = null;
    }

    public WCWF_TProjectAttributeWrapper[] getAttributes() {
        return getAttributes(false);
    }

    /**
     * Returns the cached attributes, fetching them when none are cached or force is set. Error
     * replies arrive from getURLDocument as WCWF_EException, so after a parse or server failure
     * the method returns the old cache, or an empty array, without storing it.
     */
    public WCWF_TProjectAttributeWrapper[] getAttributes(boolean force) {
        if (sAttributes == null || force) {
            try {
                Document doc = getURLDocument("GetAttributeListXML.jsp", null);
                Element root = doc.getRootElement();
                if (!root.getName().equals("error")) {
                    Element attribute_list = root.getChild("attribute_list");
                    Element attribute_unit_list = root.getChild("attribute_unit_list");
                    // Units and restricted sets must be loaded before the loop, because
                    // createAttribute looks each attribute up in them by id.
                    setUnits(attribute_unit_list);
                    Element restricted_set_list = root.getChild("restricted_set_list");
                    setRestrictedSets(restricted_set_list);
                    List<Element> attribute_children = attribute_list.getChildren();
                    sAttributes = new WCWF_TProjectAttributeWrapper[attribute_children.size()];
                    for (int i = 0; i < attribute_children.size(); i++) {
                        Element child = attribute_children.get(i);
                        WCWF_TProjectAttributeWrapper w = createAttribute(child);
                        sAttributes[i] = w;
                    }
                } else {
                    sAttributes = new WCWF_TProjectAttributeWrapper[0];
                }
            } catch (JDOMException ex) {
                ex.printStackTrace();
                return sAttributes != null ? sAttributes : new WCWF_TProjectAttributeWrapper[0];
            } catch (WCWF_EException ex) {
                ex.printStackTrace();
                return sAttributes != null ? sAttributes : new WCWF_TProjectAttributeWrapper[0];
            }
        }
        return sAttributes;
    }

    /**
     * The wrapper's type is the type text of its matching unit, and its allowed values come from
     * the matching restricted set. The unit id must be present in sUnits and restricted_set_id
     * must be present; an empty id sets no restricted set, while an unknown id sets an empty list.
     */
    public WCWF_TProjectAttributeWrapper createAttribute(Element child) {
        WCWF_TProjectAttributeWrapper w = new WCWF_TProjectAttributeWrapper(
                child.getAttributeValue("id"),
                child.getChildText("name"));
        String unitID = child.getChildText("attribute_unit_id");
        w.setType(sUnits.get(unitID).getChildText("type"));
        w.setDescription(child.getChildText("description"));
        String restrictedSet = child.getChildText("restricted_set_id");
        if (!restrictedSet.equals("")) {
            Element rs = sRestrictedSets.get(restrictedSet);
            if (rs != null) {
                List rss = rs.getChild("restricted_set_value_list").getChildren("restricted_set_value");
                ArrayList<String> rsArray = new ArrayList<String>(rss.size());
                for (int j = 0; j < rss.size(); j++) {
                    Element vel = (Element) rss.get(j);
                    rsArray.add(vel.getChildText("value"));
                }
                w.setRestrictedSet(rsArray);
            } else {
                w.setRestrictedSet(new ArrayList<String>());
            }
        }
        return w;
    }

    /**
     * Encodes each character outside the allowed set as one %XX per UTF-8 byte, and returns the
     * input object itself when nothing needed encoding.
     */
    public static String EncodeRFC2396(String st) {
        if (st == null) {
            return null;
        }
        StringBuilder retval = new StringBuilder(st.length() + 20);
        boolean cnv = false;
        final char[] charArr = new char[1];
        for (int i = 0; i < st.length(); ++i) {
            char ch = st.charAt(i);
            if (('0' <= ch && ch <= '9') || ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '!' || ch == '-' || ch == '_' || ch == '.' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')' || ch == ',' || ch == ';' || ch == ':' || ch == '$' || ch == '&' || ch == '+' || ch == '=' || ch == '?' || ch == '/' || ch == '[' || ch == ']' || ch == '@') {
                retval.append(ch);
            } else {
                cnv = true;
                try {
                    charArr[0] = ch;
                    byte[] bytes = new String(charArr).getBytes("UTF8");
                    for (int j = 0; j < bytes.length; ++j) {
                        retval.append('%');
                        // Masking with 255 maps a signed byte to 0 to 255, and toHexString writes
                        // lower-case digits, so a space becomes %20 and é becomes %c3%a9.
                        retval.append(Integer.toHexString(bytes[j] & 255));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return (cnv ? retval.toString() : st);
    }
}
