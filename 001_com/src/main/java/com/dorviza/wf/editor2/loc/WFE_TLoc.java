/*
 * Static access point for a process-wide localizer and image provider. Both start null and are
 * installed through the setters. While no localizer is set, translation returns the key unchanged,
 * so callers still get text before setup.
 */
package com.dorviza.wf.editor2.loc;

public class
    WFE_TLoc{

    private static WFE_ILocalizer sLoc = null;
    private static WFE_IImageProvider sImageProvider = null;

    public static void
        setLocalizer (WFE_ILocalizer l){

        sLoc = l;
    }

    public static void
        setImageProvider (WFE_IImageProvider ip){

        sImageProvider = ip;
    }

    public static String
        translate (String inKey){

        String
            retval = inKey;

        if (sLoc!=null) 
            retval = sLoc.translate (inKey);

        return retval;
    }

    public static String
        translate (String inKey, Object ... inArgs){

        // Without a localizer the arguments are not applied; the raw key is returned as is.
        String
            retval = inKey;

        if (sLoc!=null) 
            retval = sLoc.translate (inKey, inArgs);

        return retval;
    }

    /**
     * Returns null until setImageProvider has been called.
     */
    public static WFE_IImageProvider
        getImageProvider (){

        return sImageProvider;
    }

}
