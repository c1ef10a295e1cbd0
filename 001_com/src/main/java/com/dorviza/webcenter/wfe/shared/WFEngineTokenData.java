/*
 * Keeps workflow token data as a tree of Hashtables whose leaves are Strings, and moves that tree
 * to and from DOM XML, raw XML text and BG text or packed streams. Files go under "files" as
 * nested tables keyed file0, file1 and so on, each with "id", "name" and an optional "processed"
 * flag of "1" or "0". Errors go under "errors" as error0, error1 and so on, each with "id" and
 * "message". Copying drops every value that is neither a String nor a Hashtable, and the token
 * copy constructors also drop "subtask" and "status" keys.
 */
package com.dorviza.webcenter.wfe.shared;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WFEngineTokenData implements BG_IHumanReadable, BG_IPackable
{
    private static final long serialVersionUID = 1421746759512286392L;
    
    private static DocumentBuilder sDocBuilder;
    /**
     * Root of the tree; each value is a String or a nested Hashtable. BG_ReadFrom and BG_UnPack
     * replace this whole table, not merge into it.
     */
    private Hashtable<String, Object> iData = new Hashtable<String, Object>();

    public WFEngineTokenData()
    {
    }

    public WFEngineTokenData(Element el)
    {
        this();
        // Fills the new token from the child elements of el; the tag name of el itself is not
        // stored.
        fromXML(el);
    }

    public WFEngineTokenData(Hashtable copy)
    {
        this();
        ArrayList<String> keysToIgnore = new ArrayList<String>();
        // No keys are skipped here, but nested tables are still rebuilt by parseHashtable, so
        // values of any other type are left out.
        parseHashtable(copy, iData, keysToIgnore);
    }

    public WFEngineTokenData(String xml, DocumentBuilderFactory factory)
    {
        this();
        try
        {
            // The text is encoded with the platform default charset before parsing. If parsing
            // fails, the stack trace is printed and the token stays empty.
            ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
            InputSource is = new InputSource(bis);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities resolve to empty content
            builder.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(is);

            // Children of the root element become the top-level keys, so the "tokendata" element
            // written by toXML can be read back this way.
            fromXML(doc.getDocumentElement());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public WFEngineTokenData(WFEngineTokenData copy)
    {
        this(copy, false);
    }

    public WFEngineTokenData(WFEngineTokenData copy, boolean ignorefiles)
    {
        this();
        // The ignore list goes down into every nested table. For example, a "status" key inside a
        // nested table is dropped too, not just the top-level one.
        ArrayList<String> keysToIgnore = new ArrayList<String>();
        keysToIgnore.add("subtask");
        keysToIgnore.add("status");
        if (ignorefiles)
            keysToIgnore.add("files");
        parseHashtable(copy.getData(), iData, keysToIgnore);
    }

    public Hashtable<String, Object> getData()
    {
        // Returns the live table, so changes made by callers change this token.
        return iData;
    }

    /**
     * Deep-copies from into to, one key at a time. Keys must be Strings or the cast throws
     * ClassCastException. String values are shared, Hashtable values are copied recursively, and
     * any other value is skipped without notice.
     */
    private static void parseHashtable(Hashtable from, Hashtable to, ArrayList<String> ignoreKeys)
    {
        Enumeration keys = from.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            if (ignoreKeys.contains(key))
                continue;
            else
            {
                Object value = from.get(key);
                if (value instanceof String)
                    to.put(key, value);
                else if (value instanceof Hashtable)
                {
                    Hashtable h = new Hashtable();
                    parseHashtable((Hashtable) value, h, ignoreKeys);
                    to.put(key, h);
                }
            }
        }
    }

    public void setStatus(String status)
    {
        iData.put("status", status);
    }

    /**
     * Stores outputs as one comma-joined string. For example, ["a","b"] builds "a,b," and the
     * trailing comma is then removed, giving "a,b". An empty vector gives "".
     */
    public void setTrigger(String trigger, Vector<String> outputs)
    {
        iData.put("trigger", trigger);
        StringBuffer buf = new StringBuffer();
        for (String output : outputs)
        {
            buf.append(output);
            buf.append(",");
        }
        if (buf.length() > 0)
            buf.deleteCharAt(buf.length() - 1);
        iData.put("outputs", buf.toString());
    }

    public String getStatus()
    {
        return (String) iData.get("status");
    }

    public void setTaskTimer(String timer)
    {
        iData.put("timer", timer);
    }

    public String getTaskTimer()
    {
        return (String) iData.get("timer");
    }

    public void setTaskID(String taskID)
    {
        iData.put("taskid", taskID);
    }

    public String getTaskID()
    {
        return (String) iData.get("taskid");
    }

    public void setProjectID(String projectID)
    {
        iData.put("projectid", projectID);
    }

    public String getProjectID()
    {
        return (String) iData.get("projectid");
    }

    /**
     * Picks the first free key counting up from the current size. For example, with file0 and
     * file2 present (file1 removed), size is 2, "file2" is taken, so the new entry becomes file3.
     * If "files" is missing or is not a Hashtable, a new table replaces it.
     */
    public void addFile(String fileid, String filename)
    {
        Object files = iData.get("files");
        Hashtable h = new Hashtable();
        if (files instanceof Hashtable)
        {
            h = (Hashtable) files;
        }
        int taskNumber = h.size();
        while (h.containsKey("file" + Integer.toString(taskNumber)))
            taskNumber++;
        Hashtable<String, String> newfile = new Hashtable<String, String>();
        newfile.put("id", fileid);
        newfile.put("name", filename);
        h.put("file" + Integer.toString(taskNumber), newfile);
        iData.put("files", h);
    }

    /**
     * Matches ids without regard to case and removes only the first match found. It returns at
     * once, so the enumeration is not used after the table changes. Each entry must be a table
     * with a non-null "id", or the cast or the compare throws.
     */
    public void removeFile(String versionid)
    {
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            Enumeration keys = h.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Hashtable file = (Hashtable) h.get(key);
                String fileid = (String) file.get("id");
                if (fileid.equalsIgnoreCase(versionid))
                {
                    h.remove(key);
                    return;
                }
            }
        }
    }

    /**
     * Sets "processed" to "1" or "0" on the first entry whose id matches without regard to case.
     * Nothing happens if no entry matches.
     */
    public void setFileProcessed(String versionid, boolean processed)
    {
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            Enumeration keys = h.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Hashtable file = (Hashtable) h.get(key);
                String fileid = (String) file.get("id");
                if (fileid.equalsIgnoreCase(versionid))
                {
                    if (processed)
                        file.put("processed", "1");
                    else
                        file.put("processed", "0");
                    return;
                }
            }
        }
    }

    /**
     * Gives one flag per file entry in Hashtable enumeration order, which is not the file0, file1
     * order. A missing "processed" counts as false.
     */
    public List<Boolean> getFilesProcessed()
    {
        List<Boolean> retval = new ArrayList<Boolean>();
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            Enumeration keys = h.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Hashtable file = (Hashtable) h.get(key);
                String processed = (String) file.get("processed");
                if (processed != null && "1".equals(processed))
                    retval.add(true);
                else
                    retval.add(false);
            }
        }
        return retval;
    }

    /**
     * Returns true when there is no files table or when it is empty. Otherwise each entry needs
     * "processed" equal to "1".
     */
    public boolean allFilesProcessed()
    {
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            Enumeration keys = h.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Hashtable file = (Hashtable) h.get(key);
                String processed = (String) file.get("processed");
                if (processed == null || !"1".equals(processed))
                    return false;
            }
        }
        return true;
    }

    /**
     * Gives the file ids in Hashtable enumeration order. Each entry must be a table, or the cast
     * throws.
     */
    public Vector<String> getFiles()
    {
        Vector<String> retval = new Vector<String>();
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            if (h != null)
            {
                Enumeration keys = h.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    Hashtable file = (Hashtable) h.get(key);
                    retval.add((String) file.get("id"));
                }
            }
        }
        return retval;
    }

    /**
     * Same walk as getFiles, but reads "name" instead of "id".
     */
    public Vector<String> getFileNames()
    {
        Vector<String> retval = new Vector<String>();
        Object files = iData.get("files");
        if (files instanceof Hashtable)
        {
            Hashtable h = (Hashtable) files;
            if (h != null)
            {
                Enumeration keys = h.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    Hashtable file = (Hashtable) h.get(key);
                    retval.add((String) file.get("name"));
                }
            }
        }
        return retval;
    }

    /**
     * The key comes from the current count with no check for free keys. For example, two existing
     * errors give "error2". The number is stored as decimal text and a null message as "".
     */
    public void addError(int number, String message)
    {
        Object errors = iData.get("errors");
        Hashtable h = new Hashtable();
        if (errors instanceof Hashtable)
        {
            h = (Hashtable) errors;
        }
        int errorNumber = h.size();
        Hashtable error = new Hashtable();
        error.put("id", Integer.toString(number));
        error.put("message", message == null ? "" : message);
        h.put("error" + Integer.toString(errorNumber), error);
        iData.put("errors", h);
    }

    public void fromXML(Element el)
    {
        // Merges into the existing data. Keys that are present in the XML overwrite current
        // values, and all other keys stay.
        Xml2Hash(iData, el);
    }

    /**
     * An element with element children becomes a nested table; any other element stores its text
     * content. When sibling tags repeat, the later one overwrites the earlier. Attributes are
     * ignored, and text mixed in beside child elements is lost. For example,
     * <files><file0><id>7</id></file0></files> becomes files -> {file0 -> {id -> "7"}}.
     */
    private static void Xml2Hash(Hashtable h, Element el)
    {
        Node n = el.getFirstChild();
        while (n != null)
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = n.getNodeName();
                if (hasChildNodes((Element) n))
                {
                    Hashtable nodeHash = new Hashtable();
                    Xml2Hash(nodeHash, (Element) n);
                    h.put(nodeName, nodeHash);
                } else
                {
                    h.put(nodeName, n.getTextContent());
                }
            }
            n = n.getNextSibling();
        }
    }

    private static boolean hasChildNodes(Element el)
    {
        // Only element children count. Text, comments and other nodes do not make the element a
        // table.
        Node n = el.getFirstChild();
        while (n != null)
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return true;
            n = n.getNextSibling();
        }
        return false;
    }

    public void toXML(Element root)
    {
        // Every key becomes an element name, so a key that is not a valid XML name makes
        // createElement throw a DOMException.
        Element tokenData = root.getOwnerDocument().createElement("tokendata");
        Hash2XML(tokenData, iData);

        root.appendChild(tokenData);
    }

    /**
     * Writes child elements in Hashtable enumeration order. A value that is neither a String nor a
     * Hashtable still gets an element, but an empty one.
     */
    private static void Hash2XML(Element root, Hashtable<String, Object> h)
    {
        Enumeration<String> keys = h.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            Object value = h.get(key);
            Element elmt = root.getOwnerDocument().createElement(key);
            if (value instanceof String)
            {
                elmt.setTextContent((String) value);
            } else if (value instanceof Hashtable)
            {
                Hash2XML(elmt, (Hashtable) value);
            }
            root.appendChild(elmt);
        }

    }

    public void BG_WriteTo(PrintWriter writer) throws IOException {
	BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(writer);
	// Writes the whole table one indent level deeper than the enclosing output.
	BGOut.IncrementIndent();
	BGOut.WriteObject(iData);
	BGOut.DecrementIndent();
    }

    public void BG_ReadFrom(StreamTokenizer tokenizer) throws IOException, BG_EHRSyntaxError {
	BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(tokenizer);
	// The object read must be a Hashtable, or the cast throws ClassCastException.
	iData = (Hashtable) BGIn.ReadObject();
    }

    final public void BG_Pack(BG_IOutputStream BGOut) throws IOException {
	BGOut.WriteObject(iData);
    }

    final public void BG_UnPack(BG_IInputStream BGIn) throws IOException {
	iData = (Hashtable) BGIn.ReadObject();
    }
}
