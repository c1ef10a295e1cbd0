package com.ralletor.bg.core.server.bgmware;

/** Class for static communication buffers.
 */
public class BGM_TBuf
{
    
    /////////////////////// METHODS    ////////////////////////

    /** Return internal buffer
     */
    public byte[]
    GetBuffer()
    {
	return this.iStorage;
    }

    /** Return true length of buffer - if that is lesser the capacity
     */
    public int
    GetLength()
    {
	return this.iLength;
    } //EOM

    /**
     * The caller sets the valid byte count, which may be below the capacity.
     */
    public void
    SetLength(int aL)
    {
	this.iLength = aL;
    } //EOM

    /** Ensure buffer capacity of at least the requested one
     */
    public void
    EnsureCapacity(int aCapacity)
    {
	// Only grows. Old contents are not copied, so call this before reading into the buffer.
	if (this.iStorage == null || this.iStorage.length < aCapacity) {
	    this.iStorage = new byte[aCapacity];
	}
    } //EMO
    
    /////////////////////////// FIELDS /////////////////////////////////////
    private int    iLength  = 0;
    private byte[] iStorage = null;
    
} /*eof*/
