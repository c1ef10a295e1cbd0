/*
 * Route attribute layout for task specification attributes. It chooses the rule editor from the
 * attribute's type and restricted value set, and it fills the parameter combo with the
 * specifications of the current task type. When the user picks a specification, actionPerformed
 * copies that specification's restricted set and type onto the attribute. If either one changed,
 * it drops the cached rule layout so that the next getRuleLayout call builds a matching editor,
 * and then repaints the panel.
 */
package com.dorviza.wf.ui.plugin.route;

import com.dorviza.webcenter.wfe.ui.WCWF_IViewContext;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationViewWrapper;
import com.dorviza.webcenter.wfe.ui.webcenter.WCWF_TTaskTypeSpecificationWrapper;
import com.dorviza.wf.route.WCWF_TProjectAttributeWrapper;
import com.dorviza.wf.route.WCWF_TRouteTaskSpecAttribute;
import com.dorviza.wf.route.WCWF_TWCBaseRoute;

import java.awt.event.ActionEvent;

public class WCWF_TRouteTaskSpecAttributeLayout extends WCWF_TWCBaseRouteLayout {
	private WFE_IRouteRuleLayout mRuleLayout = null;

	public WCWF_TRouteTaskSpecAttributeLayout(WCWF_TWCBaseRoute inFileNameAttribute,
			WCWF_TRouteLayoutFactory inLayoutFactory, WCWF_IViewContext context) {
		super(inFileNameAttribute, inLayoutFactory, context);
	}

	@Override
	public WFE_IRouteRuleLayout getRuleLayout() {
		// The result is cached until actionPerformed resets it. A non-empty restricted set always
		// gives the enum layout, whatever the type. Otherwise FLOAT or NUMBER gives numeric,
		// DATETIME gives date, and any other type gives string. For example, type NUMBER with the
		// set {A,B} gives the enum layout.
		if (mRuleLayout == null) {
			WCWF_TRouteTaskSpecAttribute taskSpecAttribute = (WCWF_TRouteTaskSpecAttribute) mAttribute;
			if (taskSpecAttribute.getRestrictedSet() == null || taskSpecAttribute.getRestrictedSet().isEmpty()) {
				String type = taskSpecAttribute.getType();
				// getType is dereferenced here, so a null type throws when the set is empty.
				if (type.equals("FLOAT") || type.equals("NUMBER")) {
					mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
				} else if (type.equals("DATETIME")) {
					mRuleLayout = new WCWF_TRouteDateRuleLayout();
				} else
					mRuleLayout = new WFE_TRouteStringRuleLayout();
			} else
				mRuleLayout = new WCWF_TRouteEnumRuleLayout();
		}
		return mRuleLayout;
	}

	public String getParameterLabel() {
		return "Specification";
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The base class runs first and has already stored the selected name as the parameter key.
		super.actionPerformed(arg0);

		if (arg0.getSource() == mJobParam) {
			final Object selectedItem = mJobParam.getSelectedItem();

			// typed text in the editable combo box is not a known specification
			if (!(selectedItem instanceof WCWF_IWCBaseRouteListInterface)) {
				return;
			}

			final WCWF_IWCBaseRouteListInterface selectedObject = (WCWF_IWCBaseRouteListInterface) selectedItem;

			WCWF_TProjectAttributeWrapper projectAttribute = null;

			// A linear search over the current task type's specs for the first one whose attribute
			// name equals the selected entry's name.
			WCWF_TTaskTypeSpecificationViewWrapper specview = iContext.getActions().sCurrentTaskType.getSpecs();
			WCWF_TTaskTypeSpecificationWrapper[] specs = specview.getSpecs();
			for (int i = 0; i < specs.length; i++) {
				WCWF_TProjectAttributeWrapper wcwf_TProjectAttributeWrapper = specs[i].getAttribute();

				if (wcwf_TProjectAttributeWrapper.getName().equals(selectedObject.getName())) {
					projectAttribute = wcwf_TProjectAttributeWrapper;
					break;
				}
			}

			if (null != projectAttribute) {
				boolean repaint = false;
				WCWF_TRouteTaskSpecAttribute taskSpecAttribute = (WCWF_TRouteTaskSpecAttribute) mAttribute;

				if (!taskSpecAttribute.getRestrictedSet().equals(projectAttribute.getRestrictedSet())) {
					// The flag passed along is true exactly when the specification's new
					// restricted set is empty.
					boolean trimmValues = projectAttribute.getRestrictedSet().size() == 0;
					taskSpecAttribute.setRestrictedSet(projectAttribute.getRestrictedSet(), trimmValues);
					repaint = true;
				}

				if (!taskSpecAttribute.getType().equals(projectAttribute.getType())) {
					taskSpecAttribute.setType(projectAttribute.getType());
					repaint = true;
				}
				if (repaint) {
					// Clearing the cache makes getRuleLayout rebuild the editor for the new type
					// or set.
					mRuleLayout = null;
					mPanel.repaint();
				}
			}
		}
	}

	@Override
	public WCWF_IWCBaseRouteListInterface[] FetchObjects() {
		// Built on the first call only. Later calls return the same array, one entry per spec, in
		// spec order.
		if (iObjects == null) {
			WCWF_TTaskTypeSpecificationViewWrapper specview = iContext.getActions().sCurrentTaskType.getSpecs();
			WCWF_TTaskTypeSpecificationWrapper[] specs = specview.getSpecs();
			iObjects = new WCWF_IWCBaseRouteListInterface[specs.length];
			for (int i = 0; i < specs.length; i++) {
				final WCWF_TProjectAttributeWrapper projectAttribute = specs[i].getAttribute();
				iObjects[i] = new WCWF_IWCBaseRouteListInterface() {

					public String getName() {
						return projectAttribute.getName();
					}

					public String getLocName() {
						return projectAttribute.getLocName();
					}

					// Returns the localized name so that the editable combo's text field shows the
					// same text as the list.
					public String toString() {
						return getLocName();
					}

				};
			}
		}
		return iObjects;
	}

}
