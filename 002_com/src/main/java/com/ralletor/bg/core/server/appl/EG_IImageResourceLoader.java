package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.util.Properties;

/**
 * Interface to be implemented by icon loaders for the application icons.
 *
 */
public interface EG_IImageResourceLoader {
    /**
     * Set properties for the subsequent resource load actions.
     * 
     * @param iniProps
     *            Properties to be used from now on. Must not be
     *            <code>null</code>.
     */
    public void SetProperties(Properties iniProps);

    /**
     * Load the indicated icon.
     * 
     * @param id
     *            ID header of the requested resource. Cannot be null.
     * 
     * @return The required image, or <code>null</code> if no image is present
     *         with this id.
     * 
     * @exception Exception
     *                When anything goes wrong during the load operation.
     */
    public Image CreateImage(String id) throws Exception;
}
