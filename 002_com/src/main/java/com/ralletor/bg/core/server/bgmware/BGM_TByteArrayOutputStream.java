package com.ralletor.bg.core.server.bgmware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/** Optimized version off ByteArrayOutputStream.
 *  Optimizations:
 *  (1) buffer size given by caller
 *  (2) public access to buf
 *  (3) ToSocket method which does the size prefix
 *  (4) Prepare methods which care for initial consistency
 *      GetBuf instead of toByteArray
 */
public final class BGM_TByteArrayOutputStream extends ByteArrayOutputStream
{
    /** Constructor
     */
    public
    BGM_TByteArrayOutputStream(int aSize)
    {
	super(aSize);
    }

    /** Inplace access to public buffer - to piceprint stuff into
     */
    public final byte[]
	GetBuf()
    {
	// This is the backing array, not a copy; only the first size() bytes are valid.
	return this.buf;
    }
    
    /** write buffer to socket - and send it out
     */
    final void
	ToSocket(Socket aSocket) throws IOException
    {
	// The frame length excludes the 4-byte prefix reserved by Prepare and is written big-endian.
	// Example: 300 payload bytes give 00 00 01 2C.
	int size = this.size()-4;
	byte[] outbuf = this.GetBuf();
	outbuf[0] = (byte) ((size >> 24) & 0xff); // Make UINT32
	outbuf[1] = (byte) ((size >> 16) & 0xff);
	outbuf[2] = (byte) ((size >> 8 ) & 0xff);
	outbuf[3] = (byte) ((size      ) & 0xff);
	aSocket.getOutputStream().write(outbuf, 0, this.size());
	aSocket.getOutputStream().flush();
    } /*EOP*/

	/**
	 * Must run before any payload write, or ToSocket overwrites the first four payload bytes with
	 * the length.
	 */
	final void
	Prepare() throws IOException
	{
		this.reset();
		this.write(0); // reserve 4 bytes for UINT32 Length
		this.write(0);
		this.write(0);
		this.write(0);
	}
} /*eof*/
