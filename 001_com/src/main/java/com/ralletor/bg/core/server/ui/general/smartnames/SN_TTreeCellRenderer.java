/*
 * Renders a tree node as an SN_TLabel wrapped in a scroll pane with both scroll bars turned off.
 * Each call picks colours from the selection and focus state, pushes them onto the pane, its
 * viewport and the label, then takes the icon and text from the value. The same instance is
 * returned for every node, so all state set here is overwritten on the next call.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

// Tree cell renderer showing the value in an SN_TLabel (with SmartName support)

public class SN_TTreeCellRenderer extends JScrollPane implements TreeCellRenderer {
	protected SN_TLabel iLabel;
	
	public SN_TTreeCellRenderer(SN_TModel model) {
		super();
		iLabel = new SN_TLabel(model);
		iLabel.setOpaque(true);
		iLabel.setBorder(BG_TDefaultTableCellRenderer.DEFAULT_BORDER);
		iLabel.setFont(UIManager.getFont("Tree.font"));
		setViewportView(iLabel);
		getViewport().setBorder(null);
		setBorder(null);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		// Fixes the preferred size computed for the empty label; each render call below clears it
		// again.
		setPreferredSize(this.getPreferredSize());
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Color fg, bg;
		setComponentOrientation(tree.getComponentOrientation());
		if (isSelected) {
			// Inactive selection colours are used only when the tree's client property is true and
			// BG_TFocusColor reports the tree as not active; otherwise the look-and-feel tree
			// selection colours apply.
			Boolean paintActiveSelectionBackground = (Boolean) tree.getClientProperty("paintInactiveSelectionBackground");
			if ((paintActiveSelectionBackground != null) && (paintActiveSelectionBackground.booleanValue()) && (!BG_TFocusColor.isActive(tree))) {
				bg = BG_TFocusColor.getInactiveSelectionBackground();
				fg = BG_TFocusColor.getInactiveSelectionForeground();
			} else {
				bg = UIManager.getColor("Tree.selectionBackground");
				fg = UIManager.getColor("Tree.selectionForeground");
			}
		} else {
			bg = tree.getBackground();
			fg = tree.getForeground();
		}
		
		this.setBackground(bg);
		iLabel.setBackground(bg);
		getViewport().setBackground(bg);
		this.setForeground(fg);
		iLabel.setForeground(fg);
		getViewport().setForeground(fg);
		// Only selected nodes get a template foreground, so templates inside the text follow the
		// selection colour; unselected nodes pass null.
		iLabel.setTemplateForeground(isSelected ? fg : null);
		
		// An Icon value shows only the icon, a JLabel value lends both icon and text, and any
		// other value shows its toString, with null shown as empty text.
		if (value instanceof Icon) {
			iLabel.setIcon((Icon) value);
			iLabel.setText("");
		}
		else if (value instanceof JLabel) {
			iLabel.setIcon(((JLabel)value).getIcon());
			iLabel.setText(((JLabel)value).getText());
		}
		else {
			iLabel.setIcon(null);
			iLabel.setText(value == null ? "" : value.toString());
		}
		
		setEnabled(tree.isEnabled());
		setFont(tree.getFont());
		// Clearing the fixed size lets the pane report a preferred size from the label's new
		// content.
		setPreferredSize(null);
		return this;
	}
}
