/*
 * Callback for reporting a database alert with subject, message, their argument vectors and an
 * optional exception.
 */
package com.ralletor.bg.core.server.gen.db;

import java.util.Vector;

public interface DB_IAlerter
{
    void SendAlert(String alerter,
                   String subj, Vector subjArgs,
                   String msg, Vector msgArgs,
                   Exception e);
}
