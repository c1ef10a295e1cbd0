/*
 * Carries a token's payload object together with a producer-type label, and lets the BG stream
 * layer persist it either as human-readable text (BG_WriteTo/BG_ReadFrom) or as packed binary
 * (BG_Pack/BG_UnPack). Both formats write a version marker, the producer type and the payload in
 * that order, and each reader consumes them in that same order. Duplicate makes a deep copy by
 * writing the object to an in-memory binary stream and reading it back.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

import org.apache.log4j.Logger;

/**
 * <code>WF_TWFTokenData</code> is the object that may be carried by the Workflow tokens.
 */
public final class WF_TWFTokenData implements BG_IHumanReadable, BG_IPackable {

    private static Logger sLogger = Logger
	    .getLogger(WF_TWFTokenData.class);

    /**
     * Written first by both writers; both readers read it back as a Short before the other two
     * fields.
     */
    private static final Short sVersion1 = new Short((short) 1);

    private String iProducerType;

    private Object iData;


    public Object getData() {
	return iData;
    }

    public String getProducerType() {
	return iProducerType;
    }

    void setProducerType(String v) {
	iProducerType = v;
    }

    void setData(Object v) {
	iData = v;
    }


    @Override
    public void BG_WriteTo(PrintWriter s) throws IOException {
	BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(
		s);
	// Field order here must match BG_ReadFrom: version, producer type, then payload.
	BGOut.IncrementIndent();
	BGOut.WriteObject(sVersion1);
	BGOut.WriteObject(iProducerType);
	BGOut.WriteObject(iData);
	BGOut.DecrementIndent();
    }

    @Override
    public void BG_ReadFrom(StreamTokenizer s) throws IOException,
	    BG_EHRSyntaxError {
	BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
	Short version = (Short) BGIn.ReadObject();
	Object v = BGIn.ReadObject();
	iProducerType = (String) v;
	v = BGIn.ReadObject();
	iData = v;
    }


    @Override
    public final void BG_Pack(BG_IOutputStream BGOut) throws IOException {
	BGOut.WriteObject(WF_TWFTokenData.sVersion1);
	BGOut.WriteObject(iProducerType);
	BGOut.WriteObject(iData);
    }

    @Override
    public final void BG_UnPack(BG_IInputStream BGIn) throws IOException {
	// Reads in the order BG_Pack wrote; the version is read only to move past it.
	Short version = (Short) BGIn.ReadObject();
	Object v = BGIn.ReadObject();
	iProducerType = (String) v;
	v = BGIn.ReadObject();
	iData = v;
    }

    WF_TWFTokenData Duplicate() {
	    // a fresh copier per call, so no buffers are shared between callers
	    return (WF_TWFTokenData)new TCopier().Copy(this);
    }

    private static class TCopier {

	private TByteArrayOutputStream iBuf = new TByteArrayOutputStream(32*1024);
	private BG_TOutputStream iOut = new BG_TOutputStream(iBuf);

	TCopier() {
	    super();
	}

	/**
	 * The buffer is reset before each write so leftover bytes from an earlier copy are not read
	 * back. Any failure while writing or reading is caught, and the result is then null.
	 */
	Object Copy(Object src) {
	    Object retval = null;
	    try {
		iBuf.reset();
		iOut.WriteObject(src);
		BG_TInputStream inp = new BG_TInputStream(new ByteArrayInputStream(iBuf.GetBuf()));
		retval = inp.ReadObject();
	    } catch (Throwable t) {
	    }
	    return retval;
	}

    }

    private static class TByteArrayOutputStream extends ByteArrayOutputStream {

	    public TByteArrayOutputStream(int size) {
		super(size);
	    }

	    /**
	     * Returns the protected backing array without copying, so it can be longer than the bytes
	     * actually written.
	     */
	    byte[] GetBuf() {
		return buf;
	    }


    }

}
