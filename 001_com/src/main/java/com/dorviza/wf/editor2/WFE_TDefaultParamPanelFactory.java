package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;

/**
 * Creates the parameter panel of the class that the node names.
 */
public class WFE_TDefaultParamPanelFactory implements WFE_IParamPanelFactory {

	/**
	 * @return the panel, or <code>null</code> when the node names none or the panel cannot be made
	 */
	public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode node) {
		String className = node.getParamPanelClassName();
		if (className == null)
			return null;
		try {
			// Loaded and initialised through the node's class loader, so the panel class has to be
			// visible to it.
			Class<?> cl = Class.forName(className, true, node.getClass().getClassLoader());
			return (WFE_TAbstractParamPanel) cl.getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			// Any failure, including a class that is not a WFE_TAbstractParamPanel, is printed and
			// gives null, the same as naming no panel.
			t.printStackTrace();
			return null;
		}
	}
}
