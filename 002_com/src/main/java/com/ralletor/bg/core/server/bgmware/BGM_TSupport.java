package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** Support class for BG Middleware.
 */
public abstract class BGM_TSupport
{
    /** Port number for the BGMD-Server: 8088, or the setting bgm.bgmd.port
     */
    public static final int DAEMON_PORT = Integer.getInteger("bgm.bgmd.port", 8088).intValue();

    /** Number of internal connection attempts */
    static final int CONNECT_ATTEMPTS = 5;

    /** Number of milli seconds between one connection attempt.
     */

    static final int CONNECT_INTERVAL = 1000;

    /** Number of internal method call attempts */
    static int RPC_ATTEMPTS = 5;

    static {
	try {
	    // The system property bgmware.rpc.attempts overrides the attempt count; any error reading
	    // it leaves the default of 5.
	    BGM_TSupport.RPC_ATTEMPTS = Integer.getInteger("bgmware.rpc.attempts", 5).intValue();
	} catch (Throwable ignore) {
	}
    }

    /** Lower port number for the servers
     */
    public static final int SERVER_PORT_MIN = 8100;
    
    /** Upper port number for the servers
     */
    public static final int SERVER_PORT_MAX = 8999;


    //////////////////////////// I/O ///////////////////////////////7

    /** Read block out of Socket - Bytes Handling
     */
    public static void
	ReadBytes(Socket aSocket, byte[] aBuffer, int aSize) throws IOException
    {
	// Loops until exactly aSize bytes are in, and returns at once for 0. End of stream before that
	// throws IOException with no message. A zero-length read waits 0.1 s and retries.
	InputStream iniS = aSocket.getInputStream();
	int len1 = 0;
	int len2 = aSize;
	int reader = 0;
	while (len1 < len2) {
	    reader = iniS.read(aBuffer, len1, len2 - len1);
	    if (reader > 0) {
		len1 += reader;
	    } else if (reader == 0) {
		try {
		    Thread.sleep(100); // 0.1s
		} catch (Throwable ignore) {}
	    } else {
		throw new IOException();
	    }
	}
    } //EOP

    /** Read block out of Socket into the given buffer - as encoded
     */
    public static void
	ReadBlock(Socket aSocket, BGM_TBuf aBuffer ) throws IOException
    {	
	// Reuses aBuffer's storage when it is large enough; only the first GetLength bytes belong to
	// this block.
	int size = BGM_TSupport.ReadLength(aSocket);
	aBuffer.EnsureCapacity(size);
	BGM_TSupport.ReadBytes(aSocket, aBuffer.GetBuffer(), size);
	aBuffer.SetLength(size);
    } //EOP

    public static byte[]
	ReadBlock(Socket aSocket) throws IOException
    {	
	int size = BGM_TSupport.ReadLength(aSocket);
	// A length with the top bit set arrives negative. It is printed here, and the array allocation
	// below then throws NegativeArraySizeException.
	if (size < 0) {
	    try {
		Thread thr = Thread.currentThread();
		System.out.println("Read(from socket) for size " + size + " on thread " + thr.getName());
	    } catch (Throwable ignore) {}
	}
	// Reads in chunks of at most 8192 bytes, so a large announced length is not allocated up
	// front. Example: 20000 bytes arrive as 8192, 8192 and 3616. A size of 0 gives an empty array.
	byte[] chunk = new byte[size < 0 ? size : Math.min(size, 8192)];
	ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
	for (int got = 0; got < size; ) {
	    int n = Math.min(chunk.length, size - got);
	    BGM_TSupport.ReadBytes(aSocket,chunk,n);
	    collected.write(chunk, 0, n);
	    got += n;
	}
	return collected.toByteArray();
    } //EOM

    /** Read 4 byte UINT32 length out of socket - delivered as int 
     */
    static final int
	ReadLength(Socket aSocket) throws IOException
    {	
	byte[] sizbuf = new byte[4];
	BGM_TSupport.ReadBytes(aSocket,sizbuf,4);
	// Big-endian. Values above 2^31-1 come out negative; for example, 80 00 00 00 gives
	// -2147483648.
	int size = ((int)(sizbuf[0] & 0xff) << 24)
	    | ((int)(sizbuf[1] & 0xff) << 16)
	    | ((int)(sizbuf[2] & 0xff) << 8)
	    | ((int)(sizbuf[3] & 0xff));
	return size;
    } //EOM

    /////////////////////// WRITE to SOCKET ////////////////////////////

    /** Write the object to the socket */
    public static final void
	WriteBlock(Socket aSocket, BGM_TByteArrayOutputStream aOutputBuf, Object aParam)
	throws IOException
    {
	// Prepare reserves the 4-byte length that ToSocket fills in, so nothing may be written to the
	// buffer before this.
	aOutputBuf.Prepare();
	BG_TOutputStream bgout = new BG_TOutputStream(aOutputBuf);
	bgout.WriteObject(aParam);
	aOutputBuf.ToSocket(aSocket);
    } //EOP
    
    /** Write to socket from the object-list to be written */
    public static final void
	WriteBlock(Socket aSocket, BGM_TByteArrayOutputStream aOutputBuf, Object[] aParams, int aNum) 
	throws IOException
    {
	aOutputBuf.Prepare();
	BG_TOutputStream bgout = new BG_TOutputStream(aOutputBuf);
	// Only the first aNum entries are written; an aNum beyond the array length throws.
	for ( int k = 0; k < aNum; k++ ) {
	    bgout.WriteObject(aParams[k]);
	}
	aOutputBuf.ToSocket(aSocket);
    } //EOP

    /** Write to socket from the object-list to be written
     */
    static final void
	WriteBlock(Socket aSocket, BGM_TByteArrayOutputStream aOutputBuf, Object[] aParams) 
	throws IOException
    {
	BGM_TSupport.WriteBlock(aSocket, aOutputBuf, aParams, aParams.length);
    } //EOP

    /** Write to socket a first object followed by a second one wrapped
     *  as ANY structure.
     */
    static final void
	WriteBlock(Socket aSocket, BGM_TByteArrayOutputStream aOutputBuf, Object aTValue, Object aType)
	throws IOException
    {
	aOutputBuf.Prepare();
	BG_TOutputStream bgout = new BG_TOutputStream(aOutputBuf);
	bgout.WriteObject(aTValue);
	// The second object is bracketed by the ANY prefix and postfix markers.
	bgout.WriteBG_TAnyPrefix(aType);
	bgout.WriteObject(aType);
	bgout.WriteBG_TAnyPostfix();
	aOutputBuf.ToSocket(aSocket);
    } //EOP
} /*eof*/
