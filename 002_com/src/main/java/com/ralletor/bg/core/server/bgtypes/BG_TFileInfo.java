/*
 * Holds the metadata of one file or directory entry (kind, URL, owner, size, three timestamps and
 * a file-type string) and converts it to and from two forms. BG_Pack and BG_UnPack move the fields
 * through a binary stream in one fixed order that both methods must share. BG_WriteTo and
 * BG_ReadFrom write and parse a text form: a DIR or FILE keyword, the URL, an optional OWNER part
 * and an optional brace block holding the size and times. toString renders that text form.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Date;

/**
 * Information about a file or directory identified by a Uniform Resource Locator
 * (URL).
 */
public final class BG_TFileInfo implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable
{


    /**
     * Keywords of the text form; BG_ReadFrom matches them exactly, so case matters.
     */
    private static final String sDirectoryKey = "DIR";
    private static final String sFileKey = "FILE";
    private static final String sOwnerKey = "OWNER";

    /**
     * Values for iType; BG_WriteTo writes DIR only for sDirectory and FILE for any other byte, so
     * a type of, say, 5 is read back as sFile.
     */
    public final static byte sDirectory = 0;
    public final static byte sFile = 1;

    private byte iType;
    private BG_TURL iURL;
    private BG_TUserInfo iOwner;
    private double iSize;
    private java.util.Date iAccessTime;
    private java.util.Date iModificationTime;
    private java.util.Date iCreationTime;
    private String iFileType;


    /**
     * Fields keep Java defaults here: iType is 0, which equals sDirectory, the references are null
     * and the size is 0.0.
     */
    BG_TFileInfo()
	{}

    public byte GetType()
	{
		return iType;
	}

    public BG_TURL GetURL()
	{
		return iURL;
	}

    public BG_TUserInfo GetOwner()
	{
		return iOwner;
	}

    public double GetSize()
	{
		return iSize;
	}

    public java.util.Date GetAccessTime()
	{
		return iAccessTime;
	}

    public java.util.Date GetModificationTime()
	{
		return iModificationTime;
	}

    public java.util.Date GetCreationTime()
	{
		return iCreationTime;
	}

    public String GetFileType()
	{
		return iFileType;
	}


    public void SetFileType(String fileType)
	{
		iFileType = fileType;
	}

    public void SetType(byte bType)
	{
		iType = bType;
	}

    public void SetOwner(BG_TUserInfo oOwner)
	{
		iOwner = oOwner;
	}

    public void SetURL(BG_TURL urlFile)
	{
		iURL = urlFile;
	}

    public void SetSize(double dSize)
	{
		iSize = dSize;
	}

    public void SetAccessTime(java.util.Date dtAccess)
	{
		iAccessTime = dtAccess;
	}

    public void SetModificationTime(java.util.Date dtModification)
	{
		iModificationTime = dtModification;
	}

    public void SetCreationTime(java.util.Date dtCreation)
	{
		iCreationTime = dtCreation;
	}

	
    public String toString()
	{
		return BG_THumanReadableOutputStream.AsString(this);
	}
	
    /**
     * super.clone makes a shallow copy, so the URL, owner and Date objects are shared between the
     * original and the clone; the class is Cloneable, and if the exception still came, null would
     * be returned.
     */
    public Object clone()
	{
		Object myClone = null;
		try
		{
			myClone = super.clone();
		}
		catch (CloneNotSupportedException e)
		{    // should never happen....
		}
		return myClone;
	}

////////////////////////////////////////////////////////////////////////
///////////////////////// implement the BG_IPackable Interface /////////
////////////////////////////////////////////////////////////////////////

    public final void BG_Pack(BG_IOutputStream BGOut) throws IOException
	{
		// The type is widened to short for the unsigned 8-bit write; the order of these calls is
		// the binary layout and must match BG_UnPack line for line.
		BGOut.PushBG_TUInt8((short) iType);
		BGOut.WriteObject(iURL);
		BGOut.WriteObject(iOwner);
		BGOut.PushBG_TDouble(iSize);
		BGOut.WriteObject(iAccessTime);
		BGOut.WriteObject(iModificationTime);
		BGOut.WriteObject(iCreationTime);
		BGOut.WriteObject(iFileType);
	}

    public final void BG_UnPack(BG_IInputStream BGIn) throws IOException
	{
		// Each ReadObject result is cast, so a stream holding a different type in a slot throws
		// ClassCastException.
		iType = (byte) BGIn.PullBG_TUInt8();
		iURL = (BG_TURL) BGIn.ReadObject();
		iOwner = (BG_TUserInfo) BGIn.ReadObject();
		iSize = BGIn.PullBG_TDouble();
		iAccessTime = (java.util.Date) BGIn.ReadObject();
		iModificationTime = (java.util.Date) BGIn.ReadObject();
		iCreationTime = (java.util.Date) BGIn.ReadObject();
		iFileType = (String) BGIn.ReadObject();
	}

////////////////////////////////////////////////////////////////////////
///////////////////////// implement the BG_IHumanReadable Interface /////
////////////////////////////////////////////////////////////////////////

	public void BG_WriteTo(PrintWriter s) throws IOException
	{
		BG_THumanReadableOutputStream BGOut = new BG_THumanReadableOutputStream(s);
		String indent = BGOut.IndentString();

		// Each entry starts on a new line at the writer's current indent.
		BGOut.WriteRawln("");
		BGOut.WriteRaw(indent);

		byte typ = GetType();
		if (typ == sDirectory)
		{
			BGOut.WriteRaw(sDirectoryKey + " ");
		}
		else
		{
			BGOut.WriteRaw(sFileKey + " ");
		}

		BGOut.WriteObject(iURL);

		// The OWNER part is written only when an owner is set, and BG_ReadFrom treats it as
		// optional.
		if (iOwner != null)
		{
			BGOut.WriteRaw(indent + sOwnerKey + " ");
			BGOut.WriteObject(iOwner);
		}

		// The whole brace block depends on iAccessTime alone: with a null access time the size,
		// the other two times and the file type are not written even if set.
		if (iAccessTime !=null)
		{
				BGOut.WriteRaw(indent + "{");
				// The size is boxed as a Double so the reader's ReadObject returns one and the
				// cast at the '{' case works.
				BGOut.WriteObject(new Double(iSize));
				BGOut.WriteRaw(indent);
				BGOut.WriteObject(iAccessTime);
				BGOut.WriteRaw(indent);
				BGOut.WriteObject(iModificationTime);
				BGOut.WriteRaw(indent);
				BGOut.WriteObject(iCreationTime);
				BGOut.WriteRaw(indent);
				BGOut.WriteObject(iFileType);

				BGOut.WriteRaw(indent);
				BGOut.WriteRawln("}");
		}
	}

	public void BG_ReadFrom(StreamTokenizer s) throws java.io.IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
		int token;


		// The entry must open with a word token; a number, quote or brace goes to the default
		// branch and throws.
		token = s.nextToken();
		switch (token)
		{
			case StreamTokenizer.TT_WORD:
			{
				// We are receiving something like
				// DIR URL
				// FILE URL
				// DIR URL OWNER
				// FILE URL OWNER
				// DIR URL OWNER { size, access-time, ... }
				// FILE URL OWNER { size, access-time, ... }
				if (s.sval.compareTo(sDirectoryKey) == 0)
				{
					iType = sDirectory;
				}
				else if (s.sval.compareTo(sFileKey) == 0)
				{
					iType = sFile;
				}
				else
				{
					throw new BG_EHRSyntaxError("ParseBG_TFileInfo:UnExpected keyword <" + s.sval + "> at line " + s.lineno());
				}

                // read the stuff
                iURL = (BG_TURL) BGIn.ReadObject();

                // now continue to parse until the closing '}' of the enclosing object
                boolean cont = true;
                // OWNER parts and brace blocks may come in any order and any number of times,
                // later ones overwriting earlier values; the loop ends only on a '}', so end of
                // input falls to the default branch and throws.
                while (cont)
                {
                    token = s.nextToken();
                    switch (token)
                    {
                        case StreamTokenizer.TT_WORD:
                        {
                            // the owner of the file
                            if (s.sval.compareTo(sOwnerKey) == 0)
                            {
                                iOwner = (BG_TUserInfo) BGIn.ReadObject();
                            }
                            else
                            {
                                throw new BG_EHRSyntaxError("ParseBG_TFileInfo:UnExpected keyword <" + s.sval + "> at line " + s.lineno());
                            }
                            break;
                        }
						case '{':
						{
							// The five values are read in the order BG_WriteTo writes them; a size
							// that is not parsed as a Double throws ClassCastException.
							iSize = ((Double) BGIn.ReadObject()).doubleValue();
							iAccessTime = (java.util.Date)BGIn.ReadObject();
							iModificationTime = (java.util.Date)BGIn.ReadObject();
							iCreationTime = (java.util.Date)BGIn.ReadObject();
							iFileType = (String)BGIn.ReadObject();
							
                            token = s.nextToken();
                            // Exactly one '}' must follow the fifth value, closing this block.
                            if (token != '}')
							{
                                throw new BG_EHRSyntaxError("ParseBG_TFileInfo:UnExpected character <" + s.ttype + "> at line " + s.lineno());
							}
							break;
						}
                        case '}':
                        {
                            // The '}' belongs to the enclosing object, so it is pushed back for
                            // the caller to consume.
                            s.pushBack();
                            cont = false;
                            break;
                        }
                        default:
                        {
                            throw new BG_EHRSyntaxError("ParseBG_TFileInfo:UnExpected character <" + s.ttype + "> at line " + s.lineno());
                        }
                    }
           		}
				break;
			}
			default:
			{
				throw new BG_EHRSyntaxError("ParseBG_TFileInfo:UnExpected character <" + s.ttype + "> at line " + s.lineno());
			}
		}
	}
}
