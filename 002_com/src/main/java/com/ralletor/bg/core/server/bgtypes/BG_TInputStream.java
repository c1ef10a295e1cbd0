package com.ralletor.bg.core.server.bgtypes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Data input stream tuned for BG messages.
 * 
 */
public class BG_TInputStream implements BG_IInputStream
{

    private static final String sBG_TDict = new String("BG_TDict").intern();

    private static final String sBG_TArray = new String("BG_TArray").intern();

    private static final String sBG_TTime = new String("BG_TTime").intern();

    private static final String sBG_TString = new String("BG_TString").intern();

    /**
     * Large enough for the longest fixed read, 9 bytes in PullBG_TUInt64. Class names up to 40
     * bytes also reuse the buffer.
     */
    private static final int sBufferLen = 40;
    /**
     * Strings shorter than 256 characters are decoded into the shared char buffer; longer ones get
     * their own array.
     */
    private static final int sBufferCLen = 256;

    private DataInputStream iInput;

    /**
     * These buffers are overwritten by every read, so one stream must be read by only one caller
     * at a time.
     */
    private byte iBuffer[] = new byte[sBufferLen];
    private char iBufferC[] = new char[sBufferCLen];

    /**
     * Also set by ReadPackable around each generated class, which leaves it false afterwards.
     */
    private boolean iInternKeys = false;

    /**
     * This can be called as long as the corresponding setInputStream is
     * executed.
     */
    public BG_TInputStream()
    {
        // iInput stays null until SetInputStream is given a stream, and any read before that
        // throws NullPointerException.
        this(null);
    }

    /**
     */
    public BG_TInputStream(InputStream input)
    {
        SetInputStream(input);
    }

    /**
     * Returns the underlying DataInputStream.
     */
    public final DataInputStream GetDataInputStream()
    {
        return iInput;
    }

    /**
     * This call makes a BG_TInputStream usable again with another input
     * stream.
     * 
     * @param InputStream
     *            the InputStream.
     */
    public final void SetInputStream(InputStream InputStream)
    {
        if (InputStream == null)
        {
            iInput = null;
        }
        else if (InputStream instanceof DataInputStream)
        {
            // An existing DataInputStream is used directly, so reads here and through it share one
            // position.
            iInput = (DataInputStream) InputStream;
        }
        else
        {
            iInput = new DataInputStream(InputStream);
        }
    }

    /**
     * This call indicates whether, when reading dictionaries, the keys are
     * stored in a specially interned representation. This will allow the caller
     * to do further work on the keys in a faster way. WARNING: the caller will
     * need to make sure that the dictionary is not written while such keys are
     * used (so be carefull).
     * 
     * @param InternKeys
     */
    public final void SetHashtableKeysIntern(boolean InternKeys)
    {
        iInternKeys = InternKeys;
    }

    /**
     * Generic read method - reads the type identifier of the next object from
     * the stream and returns the object that follows it. Can return:
     * <ul>
     * <li>null for the null identifier.
     * <li>Byte, Short, Integer, Long.
     * <li>BG_TUInt8, BG_TUInt16, BG_TUInt32, BG_TUInt64.
     * <li>Boolean, Character, Float, Double.
     * <li>BG_IPackable.
     * <li>Hashtable.
     * <li>Vector.
     * </ul>
     * Throws a BG_TStreamException if the type is not recognized.
     */
    public final Object ReadObject() throws IOException
    {
        // Every value is preceded by one type byte; ReadObjectOfType consumes only the payload.
        byte bExtractedType = iInput.readByte();
        return ReadObjectOfType(bExtractedType);
    }

    private final Object ReadObjectOfType(byte aType) throws IOException
    {
        Object retval = null;
        switch (aType)
        {
        case BG_TBGTypes.sType_TNull:
            break;
        case BG_TBGTypes.sType_TInt8:
            retval = new Byte(iInput.readByte());
            break;
        case BG_TBGTypes.sType_TInt16:
            retval = new Short(iInput.readShort());
            break;
        case BG_TBGTypes.sType_TInt32:
            retval = new Integer(iInput.readInt());
            break;
        case BG_TBGTypes.sType_TInt64:
            retval = new Long(iInput.readLong());
            break;
        case BG_TBGTypes.sType_TUInt8:
            // Unsigned types receive the raw big-endian bytes in iBuffer, which the next read
            // overwrites.
            iInput.readFully(iBuffer, 0, 1);
            retval = new BG_TUInt8(iBuffer);
            break;
        case BG_TBGTypes.sType_TUInt16:
            iInput.readFully(iBuffer, 0, 2);
            retval = new BG_TUInt16(iBuffer);
            break;
        case BG_TBGTypes.sType_TUInt32:
            iInput.readFully(iBuffer, 0, 4);
            retval = new BG_TUInt32(iBuffer);
            break;
        case BG_TBGTypes.sType_TUInt64:
            iInput.readFully(iBuffer, 0, 8);
            retval = new BG_TUInt64(iBuffer);
            break;
        case BG_TBGTypes.sType_TBool:
            retval = iInput.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            break;
        case BG_TBGTypes.sType_TChar:
            // A char is a single byte on the wire, unlike the two bytes of readChar.
            retval = new Character((char) iInput.readByte());
            break;
        case BG_TBGTypes.sType_TFloat:
            retval = new Float(iInput.readFloat());
            break;
        case BG_TBGTypes.sType_TDouble:
            retval = new Double(iInput.readDouble());
            break;
        case BG_TBGTypes.sType_IPackable:
        case BG_TBGTypes.sType_Superclass:
            retval = ReadPackable();
            break;
        case BG_TBGTypes.sType_TAny:
            retval = ReadAny();
            break;
        case BG_TBGTypes.sType_TString:
            retval = ReadString();
            break;
        case BG_TBGTypes.sType_TFileInfo:
            retval = ReadFileInfo();
            break;
        case BG_TBGTypes.sType_TURL:
            retval = ReadURL();
            break;
        case BG_TBGTypes.sType_TUserInfo:
            retval = ReadUserInfo();
            break;
        case BG_TBGTypes.sType_TDict:
            retval = ReadHashtable();
            break;
        case BG_TBGTypes.sType_TArray:
            retval = ReadVector();
            break;
        case BG_TBGTypes.sType_TList:
            retval = ReadList();
            break;
        case BG_TBGTypes.sType_TTime:
            retval = ReadDate();
            break;
        case BG_TBGTypes.sType_TTree:
            retval = ReadTree();
            break;
        default:
            // The type is reported unsigned, e.g. byte -1 as 255.
            throw new BG_TStreamException("BG_TInputStream.ReadObject:Unknown Object:"
                    + String.valueOf(0xff & aType));
        }
        return retval;
    }

    /**
     * Reads a length-prefixed class name, then the body and a trailing EndOfPackable byte. Four
     * names are decoded here; others go to the class found by GetBGClassFor.
     */
    private final Object ReadPackable() throws IOException
    {
        Object objBG = null;
        String classNam = null;
        // Read the class name (length encoded):
        int len = iInput.readInt();
        if (len > sBufferLen)
        {
            byte b[] = new byte[len];
            iInput.readFully(b);
            classNam = new String(b).intern();
        }
        else
        {
            iInput.readFully(iBuffer, 0, len);
            classNam = new String(iBuffer, 0, len).intern();
        }
        // Use one of the recognized classes:
        if (classNam.compareTo(sBG_TDict) == 0)
        {
            objBG = ReadHashtable();
            byte EndOfPackable = iInput.readByte();
            if (EndOfPackable != BG_TBGTypes.sType_EndOfPackable)
            {
                throw new BG_TStreamException("ReadPackable:Hastable<" + EndOfPackable + "><"
                        + BG_TBGTypes.sType_EndOfPackable + ">");
            }
            return objBG;
        }
        else if (classNam.compareTo(sBG_TArray) == 0)
        {
            objBG = ReadVector();
            byte EndOfPackable = iInput.readByte();
            if (EndOfPackable != BG_TBGTypes.sType_EndOfPackable)
            {
                throw new BG_TStreamException("ReadPackable:Vector<" + EndOfPackable + "><"
                        + BG_TBGTypes.sType_EndOfPackable + ">");
            }
            return objBG;
        }
        else if (classNam.compareTo(sBG_TTime) == 0)
        {
            objBG = ReadDate();
            byte EndOfPackable = iInput.readByte();
            if (EndOfPackable != BG_TBGTypes.sType_EndOfPackable)
            {
                throw new BG_TStreamException("ReadPackable:Date:<" + EndOfPackable + "><"
                        + BG_TBGTypes.sType_EndOfPackable + ">");
            }
            return objBG;
        }
        else if (classNam.compareTo(sBG_TString) == 0)
        {
            // Old format:
            return ReadStringOld();
        }

        Class c = null;
        try
        {
            // A failing lookup is treated like an unknown name and falls through to the superclass
            // search.
            c = BG_TBGTypes.GetBGClassFor(classNam);
        }
        catch (Exception e)
        {
            c = null;
        }

        if (c != null)
        {
            // JavaBG-generated class - use standard Pack/UnPack:
            try
            {
                objBG = c.newInstance();
            }
            catch (Exception ee)
            // Very unlikely. 
            {
                throw new BG_TStreamException(BG_TStreamException.MessageFrom(c.getName(), ee));
            }
            try
            {

                // Generated classes can ask for interned dictionary keys. The finally below resets
                // the flag to false, also on failure, whatever the caller had set before.
                SetHashtableKeysIntern(BG_TBGTypes.GetInternKeyStringsForClass(classNam));
                // The class version of the UnPack
                // is used:
                ((BG_IPackable) objBG).BG_UnPack(this);
                byte EndOfPackable = iInput.readByte();
                if (EndOfPackable != BG_TBGTypes.sType_EndOfPackable)
                {
                    throw new BG_TStreamException("Missing EndOfPackable:" + c.getName());
                }
                // Integrate subclass/class name knowledge:
                if (objBG instanceof BG_EException)
                {
                    ((BG_EException) objBG).SetSubClassName(classNam);
                }
            }
            catch (IOException ianoex)
            {
                throw ianoex;
            }
            finally
            {
                SetHashtableKeysIntern(false);
            }
        }
        else
        {
            // Unrecognized type. We will loop down super blocks until we find
            // one
            // and then skip to the end of packable:
            try
            {
                // For an unknown class name, single fields are skipped until the first Superclass
                // block. That block is decoded as the nearest known ancestor, recursively, so its
                // own unknown ancestors are searched the same way.
                boolean endFound = false;
                while (objBG == null && !endFound)
                {
                    byte superType = iInput.readByte();
                    switch (superType)
                    {
                    case BG_TBGTypes.sType_EndOfPackable:
                        endFound = true;
                        break;
                    case BG_TBGTypes.sType_Superclass:
                        objBG = ReadObjectOfType(superType);
                        break;
                    default:
                        // Skip:
                        ReadObjectOfType(superType);
                        break;
                    }
                }
                // The rest of the unknown subclass's fields after the ancestor block are skipped
                // up to this object's EndOfPackable, so the stream ends up just past the object.
                while (!endFound)
                {
                    byte finallyEnd = iInput.readByte();
                    switch (finallyEnd)
                    {
                    case BG_TBGTypes.sType_EndOfPackable:
                        endFound = true;
                        break;
                    default:
                        ReadObjectOfType(finallyEnd);
                        break;
                    }
                }
                // EndOfPackable was reached without any Superclass block, so there is nothing to
                // return. The catch below wraps this as BG_TStreamException.
                if (objBG == null)
                {
                    throw new ClassNotFoundException(classNam);
                }
                // Integrate subclass name knowledge:
                if (objBG instanceof BG_EException)
                {
                    ((BG_EException) objBG).SetSubClassName(classNam);
                }
            }
            catch (Exception free)
            {
                throw new BG_TStreamException(BG_TStreamException.MessageFrom("ReadPackable:(super of)"
                        + BG_TBGTypes.GetBGFullClassNameFor(classNam), free));
            }
        }
        return objBG;
    }

    /**
     * BG_TUInt64 using the stream in the optimal way.
     */
    public final long PullBG_TUInt64() throws IOException
    {
        // Read packed:
        iInput.readFully(iBuffer, 0, 9);
        return BG_TUInt64.BG_UnPackFast(iBuffer);
    }

    /**
     * BG_TUInt32 using the stream in the optimal way.
     */
    public final long PullBG_TUInt32() throws IOException
    {
        // Read packed:
        iInput.readFully(iBuffer, 0, 5);
        return BG_TUInt32.BG_UnPackFast(iBuffer);
    }

    /**
     * BG_TUInt16 using the stream in the optimal way.
     */
    public final int PullBG_TUInt16() throws IOException
    {
        // Read packed:
        iInput.readFully(iBuffer, 0, 3);
        return BG_TUInt16.BG_UnPackFast(iBuffer);
    }

    /**
     * BG_TUInt8 using the stream in the optimal way.
     */
    public final short PullBG_TUInt8() throws IOException
    {
        // Read packed:
        iInput.readFully(iBuffer, 0, 2);
        return BG_TUInt8.BG_UnPackFast(iBuffer);
    }

    /**
     * BG_TInt64 using the stream in the optimal way.
     */
    public long PullBG_TInt64() throws IOException
    {
        // The signed Pull methods require the exact type byte and report a mismatch with the byte
        // shown signed.
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TInt64)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readLong();
    }

    /**
     * BG_TInt32 using the stream in the optimal way.
     */
    public int PullBG_TInt32() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TInt32)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readInt();
    }

    /**
     * BG_TInt16 using the stream in the optimal way.
     */
    public short PullBG_TInt16() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TInt16)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readShort();
    }

    /**
     * BG_TInt8 using the stream in the optimal way.
     */
    public byte PullBG_TInt8() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TInt8)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readByte();
    }

    /**
     * BG_TBool using the stream in the optimal way.
     */
    public boolean PullBG_TBool() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TBool)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readBoolean();
    }

    /**
     * BG_TFloat using the stream in the optimal way.
     */
    public float PullBG_TFloat() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TFloat)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readFloat();
    }

    /**
     * BG_TDouble using the stream in the optimal way.
     */
    public double PullBG_TDouble() throws IOException
    {
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_TDouble)
        {
            throw new BG_TStreamException("Unexpected value" + bExtractedType);
        }
        return iInput.readDouble();
    }

    /**
     * Layout: packed UInt32 length, a Raw type byte, an ignored 4-byte int, then len two-byte
     * chars. For example, "ab" has length 2 followed by 4 character bytes.
     */
    private final String ReadString() throws IOException
    {
        // Read one character at a time:
        iInput.readFully(iBuffer, 0, 5);
        long len = BG_TUInt32.BG_UnPackFast(iBuffer);
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_Raw)
        {
            throw new BG_TStreamException("ReadString:2:" + String.valueOf(0xff & bExtractedType));
        }
        iInput.readInt(); // Value is ignored.
        if ((int) len < sBufferCLen)
        {
            for (int i = 0; i < len; i++)
            {
                iBufferC[i] = iInput.readChar();
            }
            return new String(iBufferC, 0, (int) len);
        }
        else
        {
            char b[] = new char[(int) len];
            for (int i = 0; i < len; i++)
            {
                b[i] = iInput.readChar();
            }
            return new String(b);
        }
    }

    /**
     * Obsolete functions
     * 
     * @deprecated
     */
    private final String ReadStringOld() throws IOException
    {
        iInput.readFully(iBuffer, 0, 5);
        long len = BG_TUInt32.BG_UnPackFast(iBuffer);
        byte bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_Raw)
        {
            throw new BG_TStreamException("ReadStringOld:2");
        }
        iInput.readInt(); // Value is ignored.
        // Unlike ReadString, the old form ends with its own EndOfPackable, because it is wrapped
        // as a packable.
        char b[] = new char[(int) len];
        // Read one character at a time:
        for (int i = 0; i < len; i++)
        {
            b[i] = iInput.readChar();
        }
        bExtractedType = iInput.readByte();
        if (bExtractedType != BG_TBGTypes.sType_EndOfPackable)
        {
            throw new BG_TStreamException("ReadStringOld:3<" + bExtractedType + "><"
                    + BG_TBGTypes.sType_EndOfPackable + ">");
        }
        return new String(b);
    }

    /**
     * Seconds and microseconds, each a packed UInt32, are combined into milliseconds, dropping
     * sub-millisecond detail. For example, secs=10 and mics=2500 give 10002 ms. secs is at most
     * 4294967295, so secs*1000 fits in a long.
     */
    private final Date ReadDate() throws IOException
    {
        // Read packed:
        iInput.readFully(iBuffer, 0, 5);
        long secs = BG_TUInt32.BG_UnPackFast(iBuffer);
        iInput.readFully(iBuffer, 0, 5);
        long mics = BG_TUInt32.BG_UnPackFast(iBuffer);
        return new Date((secs * 1000) + (mics / 1000));
    }

    /**
     * Reads a Hashtable from the stream. ONLY BG compatible.
     * 
     * @see Hashtable
     */
    private final Hashtable ReadHashtable() throws IOException
    {
        // Packed UInt32 entry count, followed by alternating key and value objects.
        iInput.readFully(iBuffer, 0, 5);
        long len = BG_TUInt32.BG_UnPackFast(iBuffer);
        Hashtable retval = null;
        // Always use an initial capacity of at least one:
        int siz = (int) len;
        // A count of zero, or one above Integer.MAX_VALUE that turns negative in the cast, gives
        // capacity 1. The loop still runs over the full long count.
        if (siz <= 0)
        {
            siz = 1;
        }
        retval = new Hashtable(siz);
        synchronized (retval)
        {
            // Now for the elements:
            for (long i = 0; i < len; i++)
            {
                Object key = ReadObject();
                Object val = ReadObject();
                if (!iInternKeys)
                {
                    // Hashtable rejects null, so a TNull key or value makes put throw
                    // NullPointerException.
                    retval.put(key, val);
                }
                else
                {
                    try
                    {
                        // Keys that are not Strings fail the cast and are stored unchanged.
                        String strKey = ((String) key).intern();
                        retval.put(strKey, val);
                    }
                    catch (Exception eLim)
                    {
                        retval.put(key, val);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Reads a Vector from the stream. ONLY BG compatible.
     * 
     * @see Vector
     */
    private final Vector ReadVector() throws IOException
    {
        // Layout: TInt32 lower bound, TInt32 exclusive upper bound, two TBool flags, then one
        // element per index. For example, bounds 2 and 5 give [null, null, e2, e3, e4].
        Object obj = null;
        // First the start index:
        byte b = iInput.readByte();
        if (b != BG_TBGTypes.sType_TInt32)
        {
            throw new BG_TStreamException("ReadVector:1");
        }

        int lowerBound = iInput.readInt();
        if (lowerBound < 0)
        {
            throw new BG_TStreamException("ReadVector:negative indices not supported.");
        }

        // Now the end index:
        b = iInput.readByte();
        if (b != BG_TBGTypes.sType_TInt32)
        {
            throw new BG_TStreamException("ReadVector:2");
        }
        int upperBound = iInput.readInt();

        // Now follow two boolean flags, which are skipped:
        b = iInput.readByte();
        if (b != BG_TBGTypes.sType_TBool)
        {
            throw new BG_TStreamException("ReadVector:3");
        }

        iInput.readBoolean();
        b = iInput.readByte();
        if (b != BG_TBGTypes.sType_TBool)
        {
            throw new BG_TStreamException("ReadVector:4");
        }
        iInput.readBoolean();

        // Now for the elements:
        Vector retval = new Vector(upperBound + 2);
        synchronized (retval)
        {
            int i = 0;
            // Pad the positions below the lower bound with null:
            for (i = 0; i < lowerBound; i++)
            {
                retval.addElement(null);
            }
            for (i = lowerBound; i < upperBound; i++)
            {
                obj = ReadObject();
                // An Any holding null or an illegal kind arrives as BG_TAnyNull and is stored as a
                // real null.
                if (obj instanceof BG_TAnyNull)
                {
                    retval.addElement(null);
                }
                else
                {
                    retval.addElement(obj);
                }
            }
        }
        return retval;
    }

    private final Object ReadAny() throws IOException
    {
        // An Any starts with a TUInt8 type byte and a kind byte. Both the Illegal and Null kinds
        // give the shared BG_TAnyNull marker instead of null.
        byte header = iInput.readByte();
        if (header != BG_TBGTypes.sType_TUInt8)
        {
            throw new BG_TStreamException("ReadAny:1");
        }
        byte anyType = iInput.readByte();
        if (anyType == BG_TBGTypes.sAnyType_Illegal)
        {
            return BG_TAnyNull.sInstance;
        }
        if (anyType == BG_TBGTypes.sAnyType_Null)
        {
            return BG_TAnyNull.sInstance;
        }
        // Otherwise the object follows with its own type identifier:
        return ReadObject();
    }

    private final BG_TFileInfo ReadFileInfo() throws IOException
    {
        BG_TFileInfo retval = new BG_TFileInfo();
        retval.BG_UnPack(this);
        return retval;
    }

    private final BG_TURL ReadURL() throws IOException
    {
        BG_TURL retval = new BG_TURL();
        retval.BG_UnPack(this);
        return retval;
    }

    private final BG_TUserInfo ReadUserInfo() throws IOException
    {
        BG_TUserInfo retval = new BG_TUserInfo();
        retval.BG_UnPack(this);
        return retval;
    }

    private final BG_TTree ReadTree() throws IOException
    {
        BG_TTree retval = new BG_TTree();
        retval.BG_UnPack(this);
        return retval;
    }

    private final BG_TList ReadList() throws IOException
    {
        BG_TList retval = new BG_TList();
        retval.BG_UnPack(this);
        return retval;
    }

    /**
     * This function is declared on the interface and facilitates the use of
     * simple string comparison to retrieve object definitions from a binary
     * stream in an unknown function hierarchy.
     * 
     * @see BG_IInputStream#ExtractClassHeader
     */
    public void ExtractClassHeader(String classname) throws IOException
    {
        // Only works with current format, not supported for old format:
        iInput.readFully(iBuffer, 0, 5);
        if (iBuffer[0] != BG_TBGTypes.sType_Superclass)
        {
            throw new BG_TStreamException("Superclass expected:" + iBuffer[0]);
        }

        long firstWord = (((long) (0xff & iBuffer[1])) << 8) | ((long) (0xff & iBuffer[2]));
        int secondWord = (((int) (0xff & iBuffer[3])) << 8) | ((int) (0xff & iBuffer[4]));
        long len = 0xffffffffL & ((firstWord << 16) | (0xffffL & secondWord));

        // Names longer than 40 bytes get their own array.
        byte nameBuf[] = (len > sBufferLen) ? new byte[(int) len] : iBuffer;
        iInput.readFully(nameBuf, 0, (int) len);
        // Decoded with the platform default charset, as in ReadPackable.
        String stored = new String(nameBuf, 0, (int) len);
        // On a match, the stream is left at the first field of the class.
        if (!classname.equals(stored))
        {
            throw new BG_TStreamException(classname + "<>" + stored);
        }
    }

    public void ExtractClassTrailer(String classname) throws BG_TStreamException, IOException
    {
        // Only the single EndOfPackable byte is consumed; classname is not compared.
        if (iInput.readByte() != BG_TBGTypes.sType_EndOfPackable)
        {
            throw new BG_TStreamException("End of packable expected");
        }
    }

}
