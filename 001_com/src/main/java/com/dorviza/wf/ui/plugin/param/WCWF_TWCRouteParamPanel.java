package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.dorviza.webcenter.wfe.shared.Loc;
import com.dorviza.webcenter.wfe.ui.list.WCWF_TActions;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.ui.plugin.model.WCWF_TWCRoute;
import com.dorviza.wf.ui.plugin.route.WCWF_TRouteLayoutFactory;
import com.dorviza.wf.ui.plugin.route.WFE_IRouteAttributeLayout;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A combo of route attributes sits on top. Below the separator is the layout panel of the active
 * attribute, swapped whenever the selection changes.
 */
public class WCWF_TWCRouteParamPanel extends WCWF_TAbstractParamPanel {

	private JComboBox mAttributeBox = new JComboBox();
	private JPanel mCurrentAttributePanel = null;
	private WCWF_TRouteLayoutFactory mLayoutManager;

	// The route manager.
	private WFR_TRouteManager mRouteManager;

	public WCWF_TWCRouteParamPanel() {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(Box.createVerticalStrut(10));
		// The minimum size is fixed from the preferred size of the still-empty combo.
		mAttributeBox.setMinimumSize(mAttributeBox.getPreferredSize());
		mAttributeBox.setMaximumRowCount(30);
		JPanel theAttributePanel = new JPanel();
		theAttributePanel.setOpaque(false);
		theAttributePanel.setLayout(new BoxLayout(theAttributePanel,
				BoxLayout.X_AXIS));
		theAttributePanel.add(Box.createHorizontalStrut(10));
		theAttributePanel.add(new JLabel(Loc.translate("wfui.route.panel.attribute")));
		theAttributePanel.add(Box.createHorizontalStrut(5));
		theAttributePanel.add(mAttributeBox);
		theAttributePanel.add(Box.createHorizontalStrut(10));
		add(theAttributePanel);

		add(Box.createVerticalStrut(10));
		add(new BG_TSeparator(SwingConstants.HORIZONTAL));
		// Setting the minimum panel size.
		this.setMinimumSize(new Dimension(600, 400));
		this.setPreferredSize(new Dimension(700, 450));
		// Create the factory providing the attribute layouts.
		mLayoutManager = new WCWF_TRouteLayoutFactory();
	}

	/**
	 * Load a new attribute panel, replacing the current one.
	 * 
	 * @param inPanel
	 *            The panel to load.
	 */
	public void loadNewPanel(JPanel inPanel) {
		// Remove the old panel.
		if (mCurrentAttributePanel != null)
			remove(mCurrentAttributePanel);
		// Add the new panel.
		add(inPanel);
		// Kept so the next load removes exactly this panel. At most one attribute panel sits below
		// the separator.
		mCurrentAttributePanel = inPanel;
		// Both calls are needed so the swapped panel is laid out again and redrawn.
		repaint();
		revalidate();

	}

	@Override
	public void dispose() {
	}

	@Override
	public void setPrivileges(WFE_IPrivileges inPrivileges) {
		super.setPrivileges(inPrivileges);
	}

	@Override
	public boolean notifyCancel() {
		// Does nothing.
		return true;
	}

	@Override
	public boolean notifyOK() {
		((WCWF_TWCRoute) iNode).setRouteManager(mRouteManager);
		iNode.updateTooltip();
		return true;
	}

	@Override
	public void drawComponents() {
		// The factory is reset on every draw before the context is set again.
		mLayoutManager.reset();
		if (iNode != null) {
			// The attribute choice can be changed only in setup mode.
			boolean isEnabled = (iNode.getContext().getActions().sMode == WCWF_TActions.sSetupMode);
			mAttributeBox.setEnabled(isEnabled);
			// Set the context.
			mLayoutManager.setContext(iNode.getContext());
			// Getting the route manager.
			mRouteManager = ((WCWF_TWCRoute) iNode).getRouteManager();
			// Set the model.
			mAttributeBox.setModel(new AttributeBoxModel());
			// Set the renderer.
			mAttributeBox.setRenderer(new AttributeBoxRenderer());
			// The first panel shown belongs to the manager's current active attribute.
			JPanel thePanel = mLayoutManager.getAttributeLayout(
					mRouteManager.getActiveAttribute()).drawPanel();
			// Load the panel.
			loadNewPanel(thePanel);
		}
	}

	/**
	 * @see com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel#useSystemInsets()
	 */
	@Override
	public boolean useSystemInsets() {
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Private classes.
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * The model for the attribute name combo box. This class retrieve data from
	 * the route manager.
	 * 
	 */
	private class AttributeBoxModel extends DefaultComboBoxModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Get the selected element.
		 * 
		 * @return The selected element.
		 */
		@Override
		public Object getSelectedItem() {
			// Selection and items live in the route manager, not in this model. mRouteManager must
			// already be assigned by drawComponents before the box queries it.
			return mRouteManager.getActiveAttribute();
		}

		/**
		 * Set the selected element.
		 * 
		 * @param inObject
		 *            The element to set.
		 */
		@Override
		public void setSelectedItem(Object inObject) {
			// Selection sets the manager's active attribute first. A null layout leaves the
			// previous panel in place.
			mRouteManager.setActiveAttribute((WFR_TRouteAttribute) inObject);
			// Get the new panel.
			WFE_IRouteAttributeLayout theLayout = mLayoutManager
					.getAttributeLayout((WFR_TRouteAttribute) inObject);
			if (theLayout != null) {
				JPanel thePanel = theLayout.drawPanel();
				loadNewPanel(thePanel);
			}
		}

		/**
		 * Get the element at inIndex in the combo box.
		 * 
		 * @param inIndex
		 *            The index of the element to get.
		 * @return The element.
		 */
		@Override
		public Object getElementAt(int inIndex) {
			return mRouteManager.getAttribute(inIndex);
		}

		/**
		 * Get the combo box size.
		 * 
		 * @return The size of the combo box.
		 */
		@Override
		public int getSize() {
			return mRouteManager.getAttributeCount();
		}

	}

	/**
	 * The renderer for the combo box.
	 * 
	 */
	private class AttributeBoxRenderer implements ListCellRenderer {

		/**
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
		 *      java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			try {
				WFR_TRouteAttribute theAttribute = (WFR_TRouteAttribute) value;
				JComponent theComp;
				// An attribute with ID "SEP" is drawn as a separator line instead of a label.
				if (theAttribute.getID().equals("SEP"))
					theComp = new JSeparator();
				else {
					// The leading space and the border pad the text inside the popup.
					JLabel theLabel = new JLabel(" " + theAttribute.getName());
					theLabel.setOpaque(true);
					theLabel.setBorder(new EmptyBorder(1, 2, 1, 1));
					theComp = theLabel;
				}
				if (isSelected) {
					theComp.setBackground(list.getSelectionBackground());
					theComp.setForeground(list.getSelectionForeground());
				} else {
					theComp.setBackground(list.getBackground());
					theComp.setForeground(list.getForeground());
				}
				theComp.setFont(list.getFont());
				return theComp;

			} catch (Exception e) {
				// Any exception, such as a null or non-attribute value, makes this return null
				// instead of a component.
				return null;
			}
		}
	}
}
