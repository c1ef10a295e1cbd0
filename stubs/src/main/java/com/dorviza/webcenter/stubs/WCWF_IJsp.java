/*
 * Part of the WebCenter server stand-in (see WCWF_TWebCenterServer): one JSP page of the WebCenter server
 * that the applet calls. It answers the request with an XML document, or throws WCWF_EException, which the
 * server sends as <error><code>N</code><message>..</message></error>.
 */
package com.dorviza.webcenter.stubs;

import com.dorviza.webcenter.wfe.ui.WCWF_EException;

import org.jdom.Document;

public interface WCWF_IJsp {

	Document Answer(WCWF_TJspRequest request) throws WCWF_EException, Exception;
}
