/*
 * Holds a snapshot of one storage volume (device type, loaded or ejected state, total and free
 * size, name, serial and file system) and converts it to and from the binary BG stream and a
 * human-readable text form. The binary form carries every field; the text form writes name, serial
 * and file system only when the volume is loaded, and BG_ReadFrom mirrors that condition.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class BG_TVolumeInfo implements BG_IPackable, BG_IHumanReadable {

    /**
     * Device type codes; they are packed as BG_TUInt8 values and written as the words UNKNOWN,
     * FIXED, REMOVABLE or NETWORK in text form.
     */
    public static final int DeviceType_Unknown = 0;
    public static final int DeviceType_Fixed = 1;
    public static final int DeviceType_Removable = 2;
    public static final int DeviceType_Network = 3;

    public static final int DeviceState_Loaded = 0;
    public static final int DeviceState_Ejected = 1;

    /**
     * Defaults describe an ejected volume of unknown type with zero sizes and empty strings.
     */
    private int iType = DeviceType_Unknown;
    private int iState = DeviceState_Ejected;
    private double iSize = 0.0;
    private double iAvailable = 0.0;
    private String iName = "";
    private String iSerial = "";
    private String iFileSystem = "";

    public int Type() {
        return iType;
    }

    public int State() {
        return iState;
    }

    public double Size() {
        return iSize;
    }

    public double Available() {
        return iAvailable;
    }

    public String Name() {
        return iName;
    }

    public String Serial() {
        return iSerial;
    }

    public String FileSystem() {
        return iFileSystem;
    }

    /**
     * Field order must match BG_UnPack exactly; type and state travel as unsigned 8-bit wrappers
     * and the sizes as Double.
     */
    public void BG_Pack( final BG_IOutputStream out ) throws IOException {
        out.WriteObject( new BG_TUInt8( iType ) );
        out.WriteObject( new BG_TUInt8( iState ) );
        out.WriteObject( new Double( iSize ) );
        out.WriteObject( new Double( iAvailable ) );
        out.WriteObject( iName );
        out.WriteObject( iSerial );
        out.WriteObject( iFileSystem );
    }

    public void BG_UnPack( final BG_IInputStream in ) throws IOException {
        iType = ( ( BG_TUInt8 )in.ReadObject() ).intValue();
        iState = ( ( BG_TUInt8 )in.ReadObject() ).intValue();
        iSize = ( ( Double )in.ReadObject() ).doubleValue();
        iAvailable = ( ( Double )in.ReadObject() ).doubleValue();
        iName = ( String )in.ReadObject();
        iSerial = ( String )in.ReadObject();
        iFileSystem = ( String )in.ReadObject();
    }

    public void BG_WriteTo( final PrintWriter s ) throws IOException {
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream( s );
        // IncrementIndent returns the prefix placed before each raw line below; DecrementIndent at
        // the end restores the previous level.
        final String indent = out.IncrementIndent();

        out.WriteRawln( "" /* package separator */ );


        // A type outside the four constants writes no line here.
        switch( iType ) {

            case DeviceType_Unknown: 
                out.WriteRawln( indent + "UNKNOWN" );
                break;

            case DeviceType_Fixed: 
                out.WriteRawln( indent + "FIXED" );
                break;

            case DeviceType_Removable: 
                out.WriteRawln( indent + "REMOVABLE" );
                break;

            case DeviceType_Network: 
                out.WriteRawln( indent + "NETWORK" );
                break;
        }


        if( iState == DeviceState_Loaded )
            out.WriteRawln( indent + "LOADED" );
        else
            out.WriteRawln( indent + "EJECTED" );
        

        // Free space comes before total, as "available/size", and BG_ReadFrom reads them back in
        // that order.
        out.WriteRaw( indent );
        out.WriteObject( new Double( iAvailable ) );
        out.WriteRaw( "/" );
        out.WriteObject( new Double( iSize ) );
        out.WriteRawln( "" /* package separator */ );


        // Name, serial and file system are left out for an ejected volume.
        if( iState == DeviceState_Loaded ) {

            out.WriteObject( iName );
            out.WriteRawln( "" /* package separator */ );

            out.WriteObject( iSerial );
            out.WriteRawln( "" /* package separator */ );

            out.WriteObject( iFileSystem );
            out.WriteRawln( "" /* package separator */ );
        }


        out.DecrementIndent();
    }


    public void BG_ReadFrom( final StreamTokenizer s ) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream in = new BG_THumanReadableInputStream( s );

        // Type and state are read as bare words straight from the tokenizer that also backs the
        // wrapper's later reads; any other word or token kind raises BG_EHRSyntaxError.
        if ( s.nextToken() != StreamTokenizer.TT_WORD )
            throw new BG_EHRSyntaxError( "Illegal input" );
        else if ( s.sval.equals( "UNKNOWN" ) )
            iType = DeviceType_Unknown;
        else if ( s.sval.equals( "FIXED" ) )
            iType = DeviceType_Fixed;
        else if ( s.sval.equals( "REMOVABLE" ) )
            iType = DeviceType_Removable;
        else if ( s.sval.equals( "NETWORK" ) )
            iType = DeviceType_Network;
        else
            throw new BG_EHRSyntaxError( "Unknown device-type" );


        if ( s.nextToken() != StreamTokenizer.TT_WORD )
            throw new BG_EHRSyntaxError( "Illegal input" );
        else if ( s.sval.equals( "LOADED" ) )
            iState = DeviceState_Loaded;
        else if ( s.sval.equals( "EJECTED" ) )
            iState = DeviceState_Ejected;
        else
            throw new BG_EHRSyntaxError( "Unknown device-state" );


        // A value that is not a Double here throws ClassCastException rather than
        // BG_EHRSyntaxError.
        iAvailable = ( ( Double )in.ReadObject() ).doubleValue();
        iSize = ( ( Double )in.ReadObject() ).doubleValue();

        
        // When the state is EJECTED the string fields keep whatever values they held before.
        if( iState == DeviceState_Loaded ) {

            iName = ( String )in.ReadObject();
            iSerial = ( String )in.ReadObject();
            iFileSystem = ( String )in.ReadObject();
        }
    }
}
