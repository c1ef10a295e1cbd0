/*
 * Abstract image provider that leaves the mapping from a resource name to an ImageIcon to its
 * subclasses.
 */
package com.dorviza.webcenter.wfe.ui;

import com.dorviza.wf.editor2.loc.WFE_IImageProvider;

import javax.swing.ImageIcon;

public abstract class WCWF_TWFImageProvider implements WFE_IImageProvider {

  public WCWF_TWFImageProvider() {
    super();
  }

  public abstract ImageIcon getImageIcon(String inResourceName);

}
