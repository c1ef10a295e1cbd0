/*
 * Lists the local machine's file shares, each with a local path and whether it is shared over AFP
 * and SMB and under what name, and caches that list for a set time. A native call fills a flat
 * list with five strings per share. DoGetShared cuts that list into TShareInfo records tagged with
 * the short local host name. TShareInfo then tells whether a host and share pair refers to it, and
 * how much of a given path lies under its local path. The constructor calls BG_TUtils.LoadDLL
 * before any native call is made.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

class BG_TShareInfoProvider {

    /**
     * Strings per share in the native list, in this order: path, AFP flag, AFP name, SMB flag, SMB
     * name.
     */
    private static int sFields = 5;

    private String iHost;

    /**
     * The default cache lifetime is 60000 ms. setCacheTime changes it.
     */
    private long iCacheTime = 60 * 1000;

    private long iCacheUpdTime;

    private TShareInfo[] iShareInfo;

    BG_TShareInfoProvider() {
        BG_TUtils.LoadDLL();
        try {
            iHost = InetAddress.getLocalHost().getHostName();
            // Only the part before the first dot is kept, so "alpha.lan" becomes "alpha"; ind > 0
            // means a name that starts with a dot is left as it is.
            int ind = iHost.indexOf('.');
            if (ind > 0)
                iHost = iHost.substring(0, ind);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // After any failure the host becomes "", so it is never null when records are built.
            if (iHost == null)
                iHost = "";
        }

    }

    void setCacheTime(long v) {
        iCacheTime = v;
    }

    /**
     * The list is refreshed when recalc is set, when there is no list yet, or when it is at least
     * iCacheTime old. The lock keeps callers from refreshing at the same time, and all callers get
     * the same array.
     */
    synchronized TShareInfo[] getShared(boolean recalc) {
        long now = System.currentTimeMillis();
        if (recalc || iShareInfo == null
                || now - iCacheUpdTime >= iCacheTime) {
            iCacheUpdTime = now;
            iShareInfo = DoGetShared(iHost);
        }
        return iShareInfo;
    }

    private static TShareInfo[] DoGetShared(String host) {
        ArrayList sharesInfo = new ArrayList(sFields * 20);
        int rt = nFillInfoShares(sharesInfo);
        TShareInfo[] retval = null;
        // A positive return code gives an empty array. Otherwise integer division drops any
        // incomplete group, so 11 strings give 2 shares.
        if (rt > 0)
            retval = new TShareInfo[0];
        else {
            retval = new TShareInfo[sharesInfo.size() / sFields];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = new TShareInfo(host);
                retval[i].setLocalPath((String) sharesInfo.get(i * sFields));
                retval[i].setAFPShared((String) sharesInfo.get(i * sFields
                        + 1));
                retval[i].setAFPShareName((String) sharesInfo.get(i * sFields
                        + 2));
                retval[i].setSMBShared((String) sharesInfo.get(i * sFields
                        + 3));
                retval[i].setSMBShareName((String) sharesInfo.get(i * sFields
                        + 4));
            }
        }
        return retval;
    }

    private static native int nFillInfoShares(ArrayList sharesInfo);

    static class TShareInfo {

        private String iShortHostName;

        private String iLocalPath;

        private boolean iAFPShared;

        private String iAFPShareName;

        private boolean iSMBShared;

        private String iSMBShareName;

        private TShareInfo(String host) {
            iShortHostName = host;
        }

        private void setLocalPath(String v) {
            iLocalPath = v;
        }

        private void setAFPShared(String v) {
            // A share counts as shared only when the flag is exactly "1".
            iAFPShared = "1".equals(v);
        }

        private void setAFPShareName(String v) {
            iAFPShareName = v;
        }

        private void setSMBShared(String v) {
            iSMBShared = "1".equals(v);
        }

        private void setSMBShareName(String v) {
            iSMBShareName = v;
        }

        String getPath() {
            return iLocalPath;
        }

        String getHost() {
            return iShortHostName;
        }

        /**
         * The AFP name wins when AFP sharing is on. Otherwise the SMB name is returned even if SMB
         * sharing is off.
         */
        String getShareName() {
            return iAFPShared ? iAFPShareName : iSMBShareName;
        }

        boolean Matches(String host, String share) {
            if (host == null)
                return false;
            boolean retval = MatchesHost(host);
            if (retval)
                retval = MatchesShareName(share);
            return retval;
        }

        private boolean MatchesHost(String host) {
            // The comparison ignores case and also tries the part of the host before its first
            // dot, so "ALPHA.lan" matches "alpha".
            boolean retval = host.equalsIgnoreCase(iShortHostName);
            if (!retval) {
                int ind = host.indexOf('.');
                if (ind > 0)
                    retval = host.substring(0, ind).equalsIgnoreCase(
                            iShortHostName);
            }
            return retval;
        }

        private boolean MatchesShareName(String share) {
            boolean retval = false;
            // The AFP name is checked first, then the SMB name, and each only if that protocol is
            // shared.
            if (iAFPShared)
                retval = iAFPShareName.equalsIgnoreCase(share);
            if (!retval && iSMBShared)
                retval = iSMBShareName.equalsIgnoreCase(share);
            return retval;
        }

        /**
         * Returns the length of the local path when the path equals it or goes on with a
         * separator, else -1. With local path "/Vol/data", "/Vol/data/x" gives 9, while
         * "/Vol/database" gives -1 because its char at 9 is 'b'.
         */
        int IsHoming(String path) {
            int retval = -1;
            int len1 = path.length(), len2 = iLocalPath.length();
            if (len1 >= len2 && path.startsWith(iLocalPath)
                    && (len1 == len2 || path.charAt(len2) == File.separatorChar))
                retval = len2;
            return retval;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(80).append("ShareInfo:(")
                    .append(iShortHostName).append(") ").append(iLocalPath);
            if (iAFPShared)
                buf.append(" via AFP as ").append(iAFPShareName);
            if (iSMBShared)
                buf.append(" via SMB as ").append(iSMBShareName);
            return buf.toString();
        }

    }

}
