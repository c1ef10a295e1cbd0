/*
 * Holds a time span as whole seconds plus microseconds that converts to and from a fractional
 * double. The binary form is two Integer objects, seconds first and then micros, and BG_UnPack
 * must read them back in that same order; the human-readable form writes and reads one Double and
 * goes through FromDouble.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

/**
 * Analog to the C++ timeval structure: seconds plus microseconds.
 * 
 */
public class BG_TInterval implements Serializable, BG_IPackable, BG_IHumanReadable
{

    private int iSeconds;

    private int iMicros;

    BG_TInterval()
    {
        iSeconds = 0;
        iMicros = 0;
    }

    public BG_TInterval(int Seconds, int Microseconds)
    {
        iSeconds = Seconds;
        iMicros = Microseconds;
    }

    public BG_TInterval(double SecondsWithMicroFraction)
    {
        FromDouble(SecondsWithMicroFraction);
    }

    public int GetSeconds()
    {
        return iSeconds;
    }

    public int GetMicros()
    {
        return iMicros;
    }

    public void SetSeconds(int iSeconds)
    {
        this.iSeconds = iSeconds;
    }

    public void SetMicros(int iMicros)
    {
        this.iMicros = iMicros;
    }

    public double doubleValue()
    {
        return (iSeconds + (iMicros / 1000000.));
    }

    public final void BG_Pack(BG_IOutputStream BGOut) throws IOException
    {
        BGOut.WriteObject(new Integer(iSeconds));
        BGOut.WriteObject(new Integer(iMicros));
    }

    public final void BG_UnPack(BG_IInputStream BGIn) throws IOException
    {
        iSeconds = ((Integer) BGIn.ReadObject()).intValue();
        iMicros = ((Integer) BGIn.ReadObject()).intValue();
    }

    public void BG_WriteTo(PrintWriter s) throws IOException
    {
        BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(s);
        BGOut.WriteObject(new Double(doubleValue()), false);
    }

    public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
        FromDouble(((Double) BGIn.ReadObject()).doubleValue());
    }

    private void FromDouble(double SecondsWithMicroFraction)
    {
        // Floor rather than truncation keeps micros non-negative for negative input: -1.5 gives -2
        // seconds and 500000 micros.
        iSeconds = (int) Math.floor(SecondsWithMicroFraction);
        // Rounding can reach a full second: 2.9999996 gives 2 seconds and round(999999.6) =
        // 1000000 micros.
        iMicros = (int) Math.round(1000000. * (SecondsWithMicroFraction - iSeconds));
        // Carries that full second over, so 2.9999996 ends as 3 seconds and 0 micros.
        if (iMicros >= 1000000)
        {
            iSeconds++;
            iMicros -= 1000000;
        }
    }

}
