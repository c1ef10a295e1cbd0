package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Default icon loader for image files in a JAR archive.
 * 
 */
public class EG_TJarImageLoader
    implements
        EG_IImageResourceLoader
{
    private static final String APPLE_AWT_CONTENT_SCALE_FACTOR = "apple.awt.contentScaleFactor";

    private String iRoot;
    private String[] iExts;
    private String iPostFix;

    private float iScaleFactor = 1; // 1 = standard display, 2 = Retina HiDPI display (Mac only)

    /**
     * Constructor.
     */
    public EG_TJarImageLoader()
    {
        try
        {
            // The property is absent on toolkits that do not report it, giving null and factor 1.
            // A non-Float value fails the cast and is caught below, also leaving 1.
            Float scaleFactor = (Float)Toolkit.getDefaultToolkit().getDesktopProperty(
                    APPLE_AWT_CONTENT_SCALE_FACTOR);
            iScaleFactor = (scaleFactor == null) ? 1 : scaleFactor.floatValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @see com.ralletor.bg.core.server.appl.EG_IImageResourceLoader#SetProperties
     */
    public void SetProperties(Properties iniProps)
    {
        // This loader requires two values:
        // - extension = Extensions used for icons; separator char is ';'.
        // - root = Resource path prefix for icons.
        // Optional:
        // - postfix = Suffix appended to the id for a second search pass.

        iRoot = iniProps.getProperty("root"); //$NON-NLS-1$
        String exts = iniProps.getProperty("extension"); //$NON-NLS-1$
        iPostFix = iniProps.getProperty("postfix"); //$NON-NLS-1$

        StringTokenizer st = new StringTokenizer(exts, ";"); //$NON-NLS-1$

        ArrayList<String> rts = new ArrayList<String>(5);
        while (st.hasMoreTokens())
        {
            rts.add(st.nextToken());
        }
        iExts = (String[])rts.toArray(new String[rts.size()]);
    }

    /**
     * @see com.ralletor.bg.core.server.appl.EG_IImageResourceLoader#CreateImage
     */
    public Image CreateImage(String id) throws Exception
    {
        // First try if we are on a HiDPI display and if there is a higher
        // resolution image...
        Image retval = createRetinaImage(id);

        // The fallback order matches the file loader: every extension for id, then for id plus
        // postfix, then the bare id.
        if (retval == null)
        {
            // If not on a HiDPI display or if there is not higher Resolution
            // image, we proceed here:

            // First we run through the id.<ext> list to see if something is
            // found.
            for (int i = 0; retval == null && i < iExts.length; i++)
            {
                // The root is joined to the id without a separator, so it must supply its own:
                // "icons/" + "open" + ".png" gives "icons/open.png".
                retval = findImage(iRoot + id + iExts[i]);
            }

            // If led nowhere, but we have a 'postfix': We run again through the
            // id<postfix>.<ext> list to see if something there.
            if (retval == null && iPostFix != null)
            {
                String platformName = id + iPostFix;
                for (int i = 0; retval == null && i < iExts.length; i++)
                {
                    retval = findImage(iRoot + platformName + iExts[i]);
                }
            }

            // If nothing found yet, we try without suggested extension.
            if (retval == null)
            {
                retval = findImage(iRoot + id);
            }
        }

        return retval;
    }

    private Image findImage(String resource) throws Exception
    {
        // getClassLoader returns null for classes from the bootstrap loader. The system class
        // loader is then used instead.
        ClassLoader classLoader = getClass().getClassLoader();
        URL resourceUrl = null;
        if (classLoader != null)
        {
            resourceUrl = classLoader.getResource(resource);
        }
        if (resourceUrl == null)
        {
            resourceUrl = ClassLoader.getSystemResource(resource);
        }

        if (resourceUrl == null)
        {
            return null;
        }

        Image lowResolutionImage = Toolkit.getDefaultToolkit().createImage(resourceUrl);

        return lowResolutionImage;
    }

    private Image createRetinaImage(String id) throws Exception
    {
        // This is an exact float comparison, so a factor such as 1.5 skips the high-resolution
        // search.
        if (iScaleFactor != 2)
        {
            return null; // Not running on a Retina display
        }

        Image retval = null;

        // There is no bare-id pass here. A miss returns null and CreateImage falls back to the
        // normal search.
        String hiDpiName = id + "@2x"; // append Suffix for High Resolution

        // First we run through the id@2x.<ext> list to see if something is
        // found.
        for (int i = 0; retval == null && i < iExts.length; i++)
        {
            retval = findImage(iRoot + hiDpiName + iExts[i]);
        }

        // If led nowhere, but we have a 'postfix': We run again through the
        // id<postfix>@2x.<ext> list to see if something there.
        if (retval == null && iPostFix != null)
        {
            String platformHiDpiName = id + iPostFix + "@2x";
            for (int i = 0; retval == null && i < iExts.length; i++)
            {
                retval = findImage(iRoot + platformHiDpiName + iExts[i]);
            }
        }

        if (retval != null)
        { // found image, so we wrap it in an apple.awt.CImage
            retval = createScaledImage(retval, 2.0f);
        }

        return retval;
    }

    private Image createScaledImage(Image image, float scaleFactor)
    {
        Image hiDPICapableImage = image;

        try
        {
            // Any reflection failure is caught and the unscaled image is returned. Callers then
            // get the full-size image.
            Class<?> cImageClass = Class.forName("apple.awt.CImage");

            Method getCreator = cImageClass.getDeclaredMethod("getCreator");
            getCreator.setAccessible(true);
            Object creator = getCreator.invoke(null);

            Image nativeImage = (Image)creator.getClass().getMethod("createImage", Image.class).invoke(
                    creator,
                    image);

            Method getNSImage = nativeImage.getClass().getDeclaredMethod("getNSImage");
            getNSImage.setAccessible(true);
            Object pointer = getNSImage.invoke(nativeImage);

            // The logical size is half the pixel size: a 64x64 "@2x" file yields a 32x32 image.
            int scaledWidth = (int)(image.getWidth(null) / scaleFactor);
            int scaledHeight = (int)(image.getHeight(null) / scaleFactor);

            hiDPICapableImage = (BufferedImage)creator.getClass().getMethod(
                    "createImageWithSize",
                    new Class[] {long.class, int.class, int.class}).invoke(creator, pointer,
                    scaledWidth, scaledHeight);

            // Detach the native image pointer from nativeImage; it is now
            // held by the scaled image.
            Field fNSImage = nativeImage.getClass().getDeclaredField("fNSImage");
            fNSImage.setAccessible(true);
            fNSImage.setLong(nativeImage, 0);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hiDPICapableImage;
    }
}
