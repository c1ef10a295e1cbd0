/*
 * Round-trips auto node parameters through XML. Each test builds nodes from the test context's
 * auto node definition for a type, writes one with toXML under action/parameters and reads the
 * element into a fresh node with fromXML. The first test checks that values come back typed and
 * that saving again gives the same list. The second hand-writes the saved parameters element with
 * separate attribute name and value entries plus an unknown one, and checks what reloading keeps.
 */
package com.dorviza.wf.ui.plugin.model;

import static org.junit.Assert.assertEquals;

import com.dorviza.webcenter.wfe.ui.WCWF_TTestContext;
import com.dorviza.webcenter.wfe.ui.WCWF_TTestView;
import com.dorviza.wf.editor2.WFE_TResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class WCWF_TWCAutoNodeTest {

	/**
	 * Both the saved and the reopened node come from here, so they share the definition, the type
	 * and an id such as "sendmail_1".
	 */
	private static WCWF_TDefaultAutoNode node(WCWF_TTestContext context, String type) {
		WCWF_TDefaultAutoNode node = new WCWF_TDefaultAutoNode(context.getApplicationHandler().getAutoNode(type), context);
		node.setType(type);
		node.setID(type + "_1");
		return node;
	}

	/**
	 * Flattens each parameter to "Name=Value" in document order, so comparing two results also
	 * compares the order.
	 */
	private static List<String> parameters(Element xml) {
		List<String> values = new ArrayList<String>();
		for (Object p : xml.getChild("action").getChild("parameters").getChildren())
			values.add(((Element) p).getChildText("Name") + "=" + ((Element) p).getChildText("Value"));
		return values;
	}

	@Test
	public void savedParametersComeBackTypedWhenTheWorkflowIsReopened() throws Exception {
		WCWF_TTestContext context = WCWF_TTestView.open().iContext;
		WCWF_TDefaultAutoNode node = node(context, "sendmail");
		node.saveParameter("mail.retries", "7");
		node.saveParameter("mail.attach", "true");
		node.saveParameter("mail.sendto", "mail.sendto.c.user");
		node.saveParameter("mail.user", "grp.11");
		WFE_TResourceManager resources = new WFE_TResourceManager(new Element("resources"));
		Element saved = node.toXML(resources);

		WCWF_TDefaultAutoNode reopened = node(context, "sendmail");
		reopened.fromXML(saved, resources);
		// getValue returns a typed value: the saved text "7" comes back as the Integer 7 and
		// "true" as Boolean.TRUE.
		assertEquals(7, reopened.getParameter("mail.retries").getValue());
		assertEquals(Boolean.TRUE, reopened.getParameter("mail.attach").getValue());
		assertEquals("a radio option's own parameter", "grp.11", reopened.getParameter("mail.user").getValue());
		// Saving the reopened node must give the same name and value pairs, in the same order, as
		// the first save.
		assertEquals(parameters(saved), parameters(reopened.toXML(resources)));
	}

	@Test
	public void attributeNodesReadTheOlderSingleAttributeFormatAndDropUnknownAttributes() throws Exception {
		WCWF_TTestContext context = WCWF_TTestView.open().iContext;
		WFE_TResourceManager resources = new WFE_TResourceManager(new Element("resources"));
		Element saved = node(context, "setprojectattr").toXML(resources);
		Element old = saved.getChild("action").getChild("parameters");
		// Clears every parameter the fresh node wrote, so only the three hand-built entries below
		// are read back.
		old.removeContent();
		for (String[] p : new String[][] { { "project.attvalue", "ACME" }, { "project.attname", "customer" },
				{ "gone", "x" } }) {
			Element parameter = new Element("parameter");
			parameter.addContent(new Element("Name").setText(p[0]));
			parameter.addContent(new Element("Value").setText(p[1]));
			old.addContent(parameter);
		}
		WCWF_TDefaultAutoNode reopened = node(context, "setprojectattr");
		reopened.fromXML(saved, resources);
		// The project.attname value ("customer") and the project.attvalue value ("ACME") merge
		// into one parameter, and "gone" is dropped.
		assertEquals("[customer=ACME]", parameters(reopened.toXML(resources)).toString());
	}
}
