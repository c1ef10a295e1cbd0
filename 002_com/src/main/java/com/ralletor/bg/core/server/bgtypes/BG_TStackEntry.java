package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.Serializable;

/**
 * STACK QUANTUM. One stack call.
 */

public class BG_TStackEntry implements Serializable, BG_IPackable {

    /**
     * Function or function:file or any other quantum name.
     */
    private String iFunction;

    /**
     * File name.
     */
    private String iFileName;

    /**
     * Line number.
     */
    private BG_TUInt32 iLineNr;

    /**
     * Default constructor
     */
    BG_TStackEntry() {
    }

    /**
     * Construct a stack entry from it parts.
     */
    BG_TStackEntry(String func, String fileName, int lineNr) {
        iFunction = func;
        iFileName = fileName;
        // The line number is kept in the unsigned 32-bit wrapper so it packs as BG_TUInt32.
        iLineNr = new BG_TUInt32(lineNr);
    }

    /**
     * @return function.
     */
    public String GetFunction() {
        return iFunction;
    }

    /**
     * @return file name.
     */
    public String GetFileName() {
        return iFileName;
    }

    /**
     * @return line number.
     */
    public BG_TUInt32 GetLineNr() {
        return iLineNr;
    }

    /**
     * Stringify the stack entry
     */
    public String toString() {
        // Falls back to "" if formatting fails, for example when iLineNr is null in a
        // default-constructed entry.
        String retval = (String) null;
        try {
            retval = new StringBuffer(120).append(iFunction).append(" (")
                    .append(iFileName).append(":").append(iLineNr.intValue())
                    .append(")").toString();
        } catch (Throwable e) {
            // NOP
        } finally {
            if (retval == null)
                retval = "";
        }
        return retval;
    }

    public final void BG_Pack(BG_IOutputStream BGOut) throws IOException {
        // The field order must match BG_UnPack: function, file name, line number.
        BGOut.WriteObject(iFunction);
        BGOut.WriteObject(iFileName);
        BGOut.WriteObject(iLineNr);
    }

    public final void BG_UnPack(BG_IInputStream BGIn) throws IOException {
        iFunction = (String) BGIn.ReadObject();
        iFileName = (String) BGIn.ReadObject();
        iLineNr = (BG_TUInt32) BGIn.ReadObject();
    }

}
