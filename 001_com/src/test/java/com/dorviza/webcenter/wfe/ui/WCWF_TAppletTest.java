/*
 * Checks that a script launched through the applet is evaluated on the page the applet sits in,
 * using a stub that records each script it is asked to evaluate.
 */
package com.dorviza.webcenter.wfe.ui;

import static org.junit.Assert.assertEquals;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.junit.Test;

public class WCWF_TAppletTest {

	/** A page whose window object is the applet's context, as a browser's plug-in hands it. */
	static class Page extends JSObject implements AppletContext, AppletStub {
		/**
		 * Every string passed to eval, in order, for the test to compare.
		 */
		final List<String> iEvaluated = new ArrayList<String>();
		public Object eval(String s) { iEvaluated.add(s); return null; }
		/**
		 * The other members do nothing or return null; only eval is looked at.
		 */
		public Object call(String m, Object... a) { return null; }
		public Object getMember(String n) { return null; }
		public void setMember(String n, Object v) { }
		public void removeMember(String n) { }
		public Object getSlot(int i) { return null; }
		public void setSlot(int i, Object v) { }
		public AudioClip getAudioClip(URL u) { return null; }
		public Image getImage(URL u) { return null; }
		public Applet getApplet(String n) { return null; }
		public Enumeration<Applet> getApplets() { return null; }
		public void showDocument(URL u) { }
		public void showDocument(URL u, String t) { }
		public void showStatus(String s) { }
		public void setStream(String k, InputStream s) { }
		public InputStream getStream(String k) { return null; }
		public Iterator<String> getStreamKeys() { return null; }
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return null; }
		public URL getCodeBase() { return null; }
		public String getParameter(String n) { return null; }
		/**
		 * Returning itself makes the stub's context the same object as the page, so the applet
		 * reaches the page through setStub alone.
		 */
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int w, int h) { }
	}

	@Test
	public void theFullScreenToggleRunsInThePagesWindow() {
		WCWF_TApplet applet = new WCWF_TApplet();
		Page page = new Page();
		applet.setStub(page);
		applet.launchJavaScript("toggleFullScreen()");
		// Exactly one evaluation, of the script text unchanged, is expected.
		assertEquals("[toggleFullScreen()]", page.iEvaluated.toString());
	}
}
