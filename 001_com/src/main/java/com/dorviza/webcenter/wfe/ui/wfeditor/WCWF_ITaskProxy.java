/*
 * Describes a serializable task entry: id, name, two icon sizes, category, default ticket id and
 * deprecation flag.
 */
package com.dorviza.webcenter.wfe.ui.wfeditor;

import java.io.Serializable;

import javax.swing.ImageIcon;

public interface WCWF_ITaskProxy extends Serializable {

	String getID();

	String getName();

	ImageIcon getIcon();

	ImageIcon getSmallIcon();

	String getCategoryID();

	String getCategoryName();

	String getDefaultTicketID();

    boolean isDeprecated();

}
