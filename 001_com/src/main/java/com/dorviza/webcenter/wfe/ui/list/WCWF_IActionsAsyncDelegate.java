/*
 * Callback for an asynchronous fetch: it receives the JDOM document on success or the exception on
 * failure.
 */
package com.dorviza.webcenter.wfe.ui.list;

import org.jdom.Document;

public interface WCWF_IActionsAsyncDelegate {

  public void documentFetched(Document xml);

  public void error(Exception e);
}
