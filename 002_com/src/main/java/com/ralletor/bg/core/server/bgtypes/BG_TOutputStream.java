/*
 * Encodes Java values into a tagged binary stream: each value goes out as a one-byte type tag from
 * BG_TBGTypes followed by its payload, all through one DataOutputStream. WriteObject picks the
 * encoding from the runtime type. Maps and Lists call WriteObject again for each element and wrap
 * each value in a TAny prefix that records its kind. Packable objects either get a dedicated tag
 * and then pack themselves through BG_Pack(this), or are framed by WritePackable with their class
 * name and a closing 255 byte. The public Push and header methods let those BG_Pack calls write
 * fields into the same stream in order.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BG_TOutputStream implements BG_IOutputStream {

    /**
     * The single sink for every write, so multi-byte values come out in DataOutputStream's
     * big-endian order.
     */
    private DataOutputStream iOutput;

    public BG_TOutputStream(OutputStream s) {
        // An existing DataOutputStream is used as it is, so it is not wrapped a second time.
        if (s instanceof DataOutputStream)
            iOutput = (DataOutputStream) s;
        else
            iOutput = new DataOutputStream(s);
    }

    /**
     * Bytes written straight to this stream carry no type tags, so they must match exactly what
     * the reader expects at that point.
     */
    public DataOutputStream GetDataOutputStream() {
        return iOutput;
    }

    public final void WriteObject(Object obj) throws IOException {
        // Null is written as the TNull tag alone, with no payload.
        if (obj == null)
            iOutput.writeByte(BG_TBGTypes.sType_TNull);
        else if (obj instanceof String)
            WriteString((String) obj);
        else if (obj instanceof Number) {

            // The unsigned wrapper types are tested before the boxed primitives and handed to
            // their own static BG_PackFast along with their widened value.
            if (obj instanceof BG_TUInt32)
                BG_TUInt32.BG_PackFast(iOutput, ((BG_TUInt32) obj).longValue());
            else if (obj instanceof BG_TUInt64)
                BG_TUInt64.BG_PackFast(iOutput, ((BG_TUInt64) obj).longValue());
            else if (obj instanceof BG_TUInt16)
                BG_TUInt16.BG_PackFast(iOutput, ((BG_TUInt16) obj).intValue());
            else if (obj instanceof BG_TUInt8)
                BG_TUInt8.BG_PackFast(iOutput, ((BG_TUInt8) obj)
                        .shortValue());
            else if (obj instanceof Integer) {
                // Signed values are a tag plus a fixed-width payload, e.g. Integer 7 becomes the
                // TInt32 tag followed by 00 00 00 07.
                iOutput.writeByte(BG_TBGTypes.sType_TInt32);
                iOutput.writeInt(((Integer) obj).intValue());
            }  // Int
            else if (obj instanceof Long) {
                iOutput.writeByte(BG_TBGTypes.sType_TInt64);
                iOutput.writeLong(((Long) obj).longValue());
            }  // Long
            else if (obj instanceof Short) {
                iOutput.writeByte(BG_TBGTypes.sType_TInt16);
                iOutput.writeShort(((Short) obj).intValue());
            }  // Short
            else if (obj instanceof Double) {
                iOutput.writeByte(BG_TBGTypes.sType_TDouble);
                iOutput.writeDouble(((Double) obj).doubleValue());
            } else if (obj instanceof Byte) {
                iOutput.writeByte(BG_TBGTypes.sType_TInt8);
                iOutput.writeByte(((Byte) obj).intValue());
            } else if (obj instanceof Float) {
                iOutput.writeByte(BG_TBGTypes.sType_TFloat);
                iOutput.writeFloat(((Float) obj).floatValue());
            } else if (obj instanceof BG_IPackable)
                WritePackable((BG_IPackable) obj);
            else
                throw new BG_TStreamException(
                        "BG_TOutputStream.WriteObject:Unsupported Object:"
                                + obj.getClass().getName());

        } else if (obj instanceof BG_IPackable) {
            // Each of these five types gets its own tag and then packs itself; any other packable
            // goes through WritePackable, which frames it with its class name.
            if (obj instanceof BG_TURL)
                WriteURL((BG_TURL) obj);
            else if (obj instanceof BG_TFileInfo)
                WriteFileInfo((BG_TFileInfo) obj);
            else if (obj instanceof BG_TUserInfo)
                WriteUserInfo((BG_TUserInfo) obj);
            else if (obj instanceof BG_TTree)
                WriteTree((BG_TTree) obj);
            else if (obj instanceof BG_TList)
                WriteList((BG_TList) obj);
            else
                WritePackable((BG_IPackable) obj);
        } else if (obj instanceof Date)
            WriteDate((Date) obj);
          else if (obj instanceof Map)

            synchronized (obj) {
                // The map is locked while it is written, because the entry count goes out first
                // and must match the pairs that follow, so code locking the same map cannot change
                // it in between.
                WriteHashtable((Map) obj);
            }

        else if (obj instanceof List)

            synchronized (obj) {
                WriteVector((List) obj);
            }
        else if (obj instanceof Boolean) {
            iOutput.writeByte(BG_TBGTypes.sType_TBool);
            iOutput.writeBoolean(((Boolean) obj).booleanValue());
        } else if (obj instanceof Character) {
            iOutput.writeByte(BG_TBGTypes.sType_TChar);
            // Only the low 8 bits of the char are kept, e.g. U+0141 is written as 0x41.
            iOutput.writeByte(0xFF & ((Character) obj).charValue());
        } else if (obj instanceof BG_TAnyNull) {
            // BG_TAnyNull is written as a bare TAny prefix with kind 0 and no value after it.
            WriteBG_TAnyPrefix(obj);
            WriteBG_TAnyPostfix();
        } else if (obj instanceof Throwable)
            WritePackable(BG_EException.ThrowExc((Throwable) obj));
        else
            throw new BG_TStreamException(
                    "BG_TOutputStream.WriteObject:Unsupported Object:"
                            + obj.getClass().getName());

    }

    /**
     * Layout: TString tag, packed char count, Raw tag, a 4-byte byte count of two bytes per char,
     * then the chars as UTF-16; "hi" gives count 2, raw size 4, then 4 bytes.
     */
    private final void WriteString(String str) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TString);
        int l = str.length();
        BG_TUInt32.BG_PackFast(iOutput, l);
        iOutput.writeByte(BG_TBGTypes.sType_Raw);
        iOutput.writeInt(l * 2);
        iOutput.writeChars(str);
    }

    /**
     * Milliseconds since the epoch are split into whole seconds and a remainder in microseconds,
     * e.g. 1500 ms gives secs 1 and mics 500000, and both are packed as UInt32.
     */
    private final void WriteDate(Date d) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TTime);
        long l = d.getTime();
        long secs = l / 1000;
        long mics = (l - secs * 1000) * 1000;
        BG_TUInt32.BG_PackFast(iOutput, secs);
        BG_TUInt32.BG_PackFast(iOutput, mics);
    }

    /**
     * Layout: TDict tag, packed entry count, then each key written plainly, followed by its value
     * inside a TAny prefix so the reader learns the value's kind.
     */
    private final void WriteHashtable(Map hT) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TDict);
        BG_TUInt32.BG_PackFast(iOutput, hT.size());
        Iterator iter = hT.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object val = hT.get(key);
            WriteObject(key); // Write Key
            // Null and BG_TAnyNull values are not wrapped again, because writing BG_TAnyNull
            // already emits its own prefix and wrapping would give two.
            if (val == null)
                WriteObject(BG_TAnyNull.sInstance); // Write Null
            else if (val instanceof BG_TAnyNull)
                WriteObject(val); // Write BG_TAnyNull
            else {
                WriteBG_TAnyPrefix(val);
                WriteObject(val); // Write Val
                WriteBG_TAnyPostfix();
            }

        }
    }

    /**
     * Layout: TArray tag, lower bound 0 and upper bound size as tagged Int32 values, the fixed
     * tagged booleans true then false, then each element handled like a dictionary value; 3
     * elements give bounds 0 and 3 and indexes 0 to 2.
     */
    private final void WriteVector(List v) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TArray);
        int lowerBound = 0;
        int upperBound;
        iOutput.writeByte(BG_TBGTypes.sType_TInt32);
        iOutput.writeInt(lowerBound);
        upperBound = v.size();
        iOutput.writeByte(BG_TBGTypes.sType_TInt32);
        iOutput.writeInt(upperBound);
        iOutput.writeByte(BG_TBGTypes.sType_TBool);
        iOutput.writeBoolean(true);
        iOutput.writeByte(BG_TBGTypes.sType_TBool);
        iOutput.writeBoolean(false);

        for (int i = lowerBound; i < upperBound; i++) {
            Object obj = v.get(i);
            if (obj == null)
                WriteObject(BG_TAnyNull.sInstance); // Write Null
            else if (obj instanceof BG_TAnyNull)
                WriteObject((BG_TAnyNull) obj); // Write BG_TAnyNull
            else {
                WriteBG_TAnyPrefix(obj);
                WriteObject(obj); // Write Obj
                WriteBG_TAnyPostfix();
            }
        }
    }

    /**
     * Writes the TAny tag, then a TUInt8 tag and one kind byte: 0 for BG_TAnyNull, the IPackable
     * kind for Throwables (which WriteObject writes as packables), and otherwise the kind
     * GetAnyTypeForClass maps the class to.
     */
    public final void WriteBG_TAnyPrefix(Object val) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TAny); // BG_TAny Sig
        byte anyType;
        if (val instanceof BG_TAnyNull) {
            anyType = 0;
        } else if (val instanceof Throwable)
            anyType = BG_TBGTypes.sAnyType_IPackable;
        else {
            anyType = BG_TBGTypes.GetAnyTypeForClass(val);
            // A class with no legal kind aborts the write with BG_TStreamException.
            if (anyType == BG_TBGTypes.sAnyType_Illegal) {
                String clName;
                if (val != null)
                    clName = val.getClass().getName();
                else
                    clName = "null";
                throw new BG_TStreamException(
                        "BG_TOutputStream.WriteBG_TAnyPrefix:Unsupported Object:"
                                + clName);
            }
        }
        iOutput.writeByte(BG_TBGTypes.sType_TUInt8);
        iOutput.writeByte(anyType);

    }

    /**
     * Writes nothing. Each container value ends with a call here, so any closing marker added in
     * this method would apply to all of them.
     */
    public final void WriteBG_TAnyPostfix() throws IOException {
    }

    /**
     * Layout: IPackable tag, a 4-byte length of the class's simple name in default-charset bytes,
     * the name, the object's own fields, then 255; a class named Foo writes length 3 and then its
     * three letters. The package is not part of the name.
     */
    private final void WritePackable(BG_IPackable obj) throws IOException {
        byte[] name = obj.getClass().getSimpleName().getBytes();
        iOutput.writeByte(BG_TBGTypes.sType_IPackable);
        iOutput.writeInt(name.length);
        iOutput.write(name);

        obj.BG_Pack(this);
        iOutput.writeByte(255);
    }

    /**
     * The Push methods write one field for use inside BG_Pack; the unsigned ones go through
     * BG_PackFast, and the others write a tag plus a fixed-width value just as WriteObject does.
     */
    public final void PushBG_TUInt32(long l) throws IOException {
        BG_TUInt32.BG_PackFast(iOutput, l);
    }

    public final void PushBG_TUInt16(int i) throws IOException {
        BG_TUInt16.BG_PackFast(iOutput, i);
    }

    public final void PushBG_TUInt8(short s) throws IOException {
        BG_TUInt8.BG_PackFast(iOutput, s);
    }

    public final void PushBG_TInt32(int i) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TInt32);
        iOutput.writeInt(i);
    }

    public final void PushBG_TInt16(short s) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TInt16);
        iOutput.writeShort(s);
    }

    public final void PushBG_TInt8(byte b) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TInt8);
        iOutput.writeByte(b);
    }

    public final void PushBG_TBool(boolean b) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TBool);
        iOutput.writeBoolean(b);
    }

    public final void PushBG_TFloat(float f) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TFloat);
        iOutput.writeFloat(f);
    }

    public final void PushBG_TDouble(double d) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_TDouble);
        iOutput.writeDouble(d);
    }

    /**
     * Unlike WritePackable, the dedicated writers below emit only their own tag before
     * self-packing: no class name and no 255 trailer.
     */
    private final void WriteURL(BG_TURL url) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TURL);
        url.BG_Pack(this);

    }

    private final void WriteFileInfo(BG_TFileInfo fI) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TFileInfo);
        fI.BG_Pack(this);

    }

    private final void WriteUserInfo(BG_TUserInfo usr) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TUserInfo);
        usr.BG_Pack(this);

    }

    private final void WriteTree(BG_TTree tree) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TTree);
        tree.BG_Pack(this);

    }

    private final void WriteList(BG_TList lst) throws IOException {

        iOutput.writeByte(BG_TBGTypes.sType_TList);
        lst.BG_Pack(this);

    }

    /**
     * Writes the Superclass tag, the name's char count as 4 big-endian bytes written one at a time
     * (e.g. 300 becomes 00 00 01 2C), and then the name's bytes.
     */
    public void InsertClassHeader(String name) throws IOException {
        iOutput.writeByte(BG_TBGTypes.sType_Superclass);
        int l = name.length();
        iOutput.write((l >>> 24) & 0xFF);
        iOutput.write((l >>> 16) & 0xFF);
        iOutput.write((l >>> 8) & 0xFF);
        iOutput.write((l >>> 0) & 0xFF);
        iOutput.write(name.getBytes());
    }

    /**
     * Ends the section with the same 255 marker that WritePackable uses.
     */
    public void InsertClassTrailer(String name) throws IOException {
        iOutput.writeByte(255);
    }

}
