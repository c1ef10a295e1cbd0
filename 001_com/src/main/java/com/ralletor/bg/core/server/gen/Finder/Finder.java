/*
 * Static accessor for the configuration server proxy; it returns null.
 */
package com.ralletor.bg.core.server.gen.Finder;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public class Finder {

    public static CFS_TProxy getConfigServer() {
        return null;
    }
    

}
