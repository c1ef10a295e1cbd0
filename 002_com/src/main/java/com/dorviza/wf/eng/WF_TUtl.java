/*
 * Static DOM helpers for reading workflow XML. They find a child element by name, either among
 * direct children with an optional attribute match or deep through all descendants. They also read
 * an element's first text node, read an attribute, or find the first element child. GetTextOfChild
 * chains a deep lookup with text extraction and yields null when either step finds nothing.
 */
package com.dorviza.wf.eng;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

abstract class WF_TUtl {
	private static Logger sLogger = Logger.getLogger(WF_TUtl.class);

	public static String GetTextOfChild(Element el, String chld) {
		return GetElText(GetChildEl(el, chld, true));
	}

	/**
	 * With deep set, the first matching descendant in document order is taken. Without it, only
	 * direct children are scanned, with no attribute filter.
	 */
	public static Element GetChildEl(Element el, String chld, boolean deep) {
		Element retval = null;
		if (!deep) {
			retval = GetChildEl(el, chld, null, null);
		} else {
			NodeList lst = el.getElementsByTagName(chld);
			if (lst != null && lst.getLength() > 0)
				retval = (Element)lst.item(0);
		}
		return retval;
	}
	
	public static Element GetChildEl(Element el, String chld) {
		return GetChildEl(el, chld, true);
	}
	
	/**
	 * When att is non-null, attVal must be non-null as well, because equals is called on it.
	 */
	static Element GetChildEl(Node top, String elmNam, String att,
			String attVal) {
		Element retval = null;
		Node n = top.getFirstChild();
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE 
					&&  elmNam.equals(n.getNodeName())
					&&  (att == null || attVal.equals(((Element)n).getAttribute(att)))) {
				retval = (Element)n;
				break;
			}
			n = n.getNextSibling();
		}
		return retval;
	}
	static String GetElText(Element n) {
		Text t = GetElTextAsEl(n);
		return t != null ? t.getNodeValue() : null;
	}

	/**
	 * Returns only the first Text child, skipping other nodes. For <a><b/>x</a> the result is x.
	 */
	private static Text GetElTextAsEl(Element n) {		
		Text retval = null;
		if (n != null) {
			Node nc = n.getFirstChild();
			while (retval == null &&  nc != null) {
				if (nc.getNodeType() == Node.TEXT_NODE)
					retval = (Text)nc;
				else
					nc = nc.getNextSibling();
			}
		}
		return retval;
	}
	
	static String GetElAttr(Element n, String att) {
		return (n.getAttribute(att));
	}
	/**
	 * Null-safe, and skips whitespace text and other non-element children.
	 */
	static Element GetFirstElement(Element el) {
		Element retval = null;
		if (el == null)
			return retval;
		NodeList lst = el.getChildNodes();
		if (lst != null) {
			Node n = null;
			for (int i=0; retval == null &&  i < lst.getLength(); i++) {
				n = lst.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					retval = (Element)n;
				}
			}
		}
		return retval;
	}
}
