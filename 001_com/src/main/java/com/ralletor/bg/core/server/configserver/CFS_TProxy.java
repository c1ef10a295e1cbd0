/*
 * Declares branch lookup, name lookup, value setting and key listing for configuration branches;
 * each method returns null whatever its arguments.
 */
package com.ralletor.bg.core.server.configserver;

import java.util.Hashtable;

public class CFS_TProxy {

    public Object BranchAt(String branch) {
        return null;
    }

    public Object Get(String name) {
        return null;
    }

    public Object SetAt(String branch, Hashtable values) {
        return null;
    }

    public Object KeysAt(String branch) {
        return null;
    }

}
