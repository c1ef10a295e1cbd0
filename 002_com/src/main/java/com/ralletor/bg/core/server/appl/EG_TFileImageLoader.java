package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Default icon loader for image files.
 *
 */
public class EG_TFileImageLoader
    implements
        EG_IImageResourceLoader
{
    /**
     * Only the entries that were existing directories when SetProperties ran. They are searched in
     * configured order, and the first root holding the file wins.
     */
    private File[] iRoots;
    private String[] iExts;
    private String iPostFix;

    /**
     * @see com.ralletor.bg.core.server.appl.EG_IImageResourceLoader#SetProperties
     */
    public void SetProperties(Properties iniProps)
    {
        // This loader requires two values:
        // - extension = Extensions used for icons; separator char is ';'.
        // - root = Directories to look for icons; separator char is ';'.
        // Optional:
        // - postfix = Suffix appended to the id for a second search pass.

        String exts = iniProps.getProperty("extension"); //$NON-NLS-1$
        String roots = iniProps.getProperty("root"); //$NON-NLS-1$
        iPostFix = iniProps.getProperty("postfix"); //$NON-NLS-1$

        // Both "extension" and "root" must be set, since StringTokenizer throws
        // NullPointerException on a null string. Empty tokens are skipped, so "a;;b" yields two
        // entries.
        StringTokenizer st = new StringTokenizer(exts, ";"); //$NON-NLS-1$

        ArrayList rts = new ArrayList(5);
        while (st.hasMoreTokens())
        {
            rts.add(st.nextToken());
        }
        // Extensions are appended to the id as given, so they carry their own dot: ".png" turns
        // "open" into "open.png".
        iExts = (String[])rts.toArray(new String[rts.size()]);
        rts.clear();

        st = new StringTokenizer(roots, ";"); //$NON-NLS-1$
        while (st.hasMoreTokens())
        {
            File dir = new File(st.nextToken());
            // Unusable entries are dropped without notice. If none remain, every lookup returns
            // null.
            if (dir.exists() && dir.isDirectory())
            {
                rts.add(dir);
            }
        }
        iRoots = (File[])rts.toArray(new File[rts.size()]);
    }

    /**
     * @see com.ralletor.bg.core.server.appl.EG_IImageResourceLoader#CreateImage
     */
    public Image CreateImage(String id) throws Exception
    {
        // First we run through the id.<ext> list to see if something is found.
        Image retval = null;
        // Search order for id "open", postfix "_mac", extensions ".png;.gif": open.png, open.gif,
        // open_mac.png, open_mac.gif, then plain open. Each name is tried in all roots before the
        // next name.
        for (int i = 0; retval == null && i < iExts.length; i++)
        {
            retval = FindImage(id + iExts[i]);
        }

        // If led nowhere, but we have a 'postfix': We run again through the
        // id<postfix>.<ext> list to see if something there.
        if (retval == null && iPostFix != null)
        {
            String platformName = id + iPostFix;
            for (int i = 0; retval == null && i < iExts.length; i++)
            {
                retval = FindImage(platformName + iExts[i]);
            }
        }

        // If nothing found yet, we try without suggested extension.
        if (retval == null)
        {
            retval = FindImage(id);
        }

        return retval;
    }

    private Image FindImage(String name) throws Exception
    {
        Image retval = null;
        File iconFile = null;
        for (int i = 0; retval == null && i < iRoots.length; i++)
        {
            iconFile = new File(iRoots[i], name);
            if (iconFile.exists())
            {
                // Only existence is checked. Toolkit.createImage loads the data lazily, so the
                // returned Image is not proof of a decodable file.
                retval = Toolkit.getDefaultToolkit().createImage(iconFile.getCanonicalPath());
            }
        }
        return retval;
    }
}
