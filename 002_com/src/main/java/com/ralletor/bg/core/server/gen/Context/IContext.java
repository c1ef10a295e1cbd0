/*
 * Declares accessors for launch kind (applet or application), named parameters, document and code
 * base URLs, a Properties set and a settable server host.
 */
package com.ralletor.bg.core.server.gen.Context;

import java.net.URL;
import java.util.Properties;

public interface IContext
{

    public boolean isApplet();

    public boolean isApplication();

    public String getParameter(String name);

    public URL getDocumentBase();

    public URL getCodeBase();

    public Properties getBGProperties();

    public String getServerHost();

    public void setServerHost(String host);

}
