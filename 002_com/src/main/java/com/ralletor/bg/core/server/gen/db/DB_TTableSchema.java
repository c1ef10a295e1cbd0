package com.ralletor.bg.core.server.gen.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
	A class that describes a relation table. Conventions used are:
	<p>	
	<ul>
	 <li> GetXXX(): returns information about member attributes
	 <li> MakeXXX(): create new objects using information about the table or the parameters given
	</ul>
**/
public class DB_TTableSchema
{

	//=Constants=====================================================================

	// Modifiers for Join members
	public static final byte sJoin = 1;			// inner join
	public static final byte sJoinLeft = 2;		// left outer join
	public static final byte sJoinRight = 3;	// right outer join
	public static final byte sJoinOuter = 4;	// outer join

	// Predefined "lock" hints for SELECT operations
	public static final String sLockHintNoLock = "nolock";

	// Keys used when reading the DBMS properties
	static final String sUnicodePrefix	= "uniprefix";
    static final String sUseCreateParams	= "createparams";
    static final String sUniqueIndexWord	= "uniqueindex_word";
    static final String sLockHints	= "LockHints";
	static final String sIdentityWord	= "identity_word";
	static final String sIdentitySupportCrea	= "identity_crea";
	static final String sIdentitySupportDrop	= "identity_drop";
	static final String sDataTypes		= "datatypes";
	static final String sIndexPrefixedTable	= "table.index";
	static final String sDropIndexOnTable	    = "drop.index.postfix";
	static final String sIndexColDescSupported	= "index.col.desc";
	static final String sCreateTableStm	= "create.table";
    static final String sAlterColType1	= "alter.col.datatype1";

	// Keywords used for creating DDL statements
	private static final String sDropCol	= " DROP ";
	private static final String sAddCol		= " ADD ";
	private static final String sAlterCol	= " ALTER ";

	// Column types
	private static final String sTypChar	= "char";
	private static final String sTypnChar	= "nchar";
	private static final String sTypVarChar	= "varchar";
	private static final String sTypnVarChar	= "nvarchar";
	private static final String sTypDate	= "date";
	private static final String sTypInt	= "int";
	private static final String sTypLong	= "long";
	private static final String sTypShort	= "short";
	private static final String sTypDouble	= "double";
	private static final String sTypCLob	= "clob";
	private static final String sTypBLob	= "blob";

	// Attribute values used in the XML table description
	private static final String sIdentityOn		= "1";
	private static final String sPrimaryKeyOn	= "1";
	private static final String sNullsAllowedOff	= "0";
	private static final String sUniqueOn		= "1";
	private static final String sDescendingOn	= "1";
	private static final String sMaxLength		= "max";

	//=Attributes====================================================================

	// Table name
	private String iName;

	// Global DBMS properties
	private Hashtable iDBMSProps;

	// Datatypes
	private Hashtable iDataTypes;

	// If created from DB metadata, the xml other than the name is unknown
    private boolean iDBMetaData;

	// All columns in this table
	private short iAnt;
	private String iColNames[];
	private Hashtable<String,TTableColumn> iColumns;     

	// The table's indices
	private ArrayList<TTableIndex> iIndices;

	//=Constructor===============================================================

	/**
		Constructs an empty table description for a table known from the DB metadata.
	**/
	DB_TTableSchema (String nam, Hashtable dbmsProps)
	{
		iAnt = 0;
		iColNames = new String[20];
		iColumns = new Hashtable<String,TTableColumn>(20);
		iIndices = new ArrayList<TTableIndex>(10);
        iDBMetaData = true;

		// Get the table name
		iName = nam;
		iDBMSProps = dbmsProps;

		// Create a lookup table for datatypes
		iDataTypes = (Hashtable) dbmsProps.get (sDataTypes);
    }

	/**
		Construct a table object from an XML element tree.
		<ul>
		  <li>root	= table
			<br>@name
		  <li>COLUMN	= column
			<br>@name, @dbtyp, @length, @identity, @primary_key, @nulls
		  <li>INDEX	= index
			<br>@name, @unique
		  <li>INDEX/COLUMN	= element of index
			<br>@name, @desc
		</ul>
	**/
	public DB_TTableSchema (Element root, Hashtable dbmsProps)
	{
		// Initialize the lists
		iAnt = 0;
		iColNames = new String[20];
		iColumns = new Hashtable<String,TTableColumn>(20);
		iIndices = new ArrayList<TTableIndex>(10);
        iDBMetaData = false;

		// Get the table name
		iDBMSProps = dbmsProps;
		// Create a lookup table for datatypes
		iDataTypes = (Hashtable) dbmsProps.get (sDataTypes);
		iName = root.getAttributeValue ("name");

		List columns = root.getChildren("COLUMN");
		List idxs = root.getChildren("INDEX");

		for (Iterator it = columns.iterator();it.hasNext();)
		{
			Element el = (Element) it.next();
			// Get the Length
			String v = el.getAttributeValue ("length");
			int len;
			if ((v != null) && (v.length()>0))
			{	if (sMaxLength.equals(v))
					len = -1;
				else
					len = Integer.parseInt(v);
			}
			else
				len = 0;

			boolean uni = false;
			String dbtyp = el.getAttributeValue ("dbtyp").toLowerCase ();
			int typ = Types.BLOB;
			if (sTypnChar.equals(dbtyp))
			{	typ = Types.CHAR;
				uni = true;
			} else if (sTypnVarChar.equals(dbtyp))
			{	typ = Types.VARCHAR;
				uni = true;
			} else if (sTypChar.equals(dbtyp)) typ = Types.CHAR;
			else if (sTypVarChar.equals(dbtyp)) typ = Types.VARCHAR;
			else if (sTypDate.equals(dbtyp)) typ = Types.TIMESTAMP;
			else if (sTypInt.equals(dbtyp)) typ = Types.INTEGER;
			else if (sTypShort.equals(dbtyp)) typ = Types.SMALLINT;
			else if (sTypLong.equals(dbtyp)) typ = Types.BIGINT;
			else if (sTypDouble.equals(dbtyp)) typ = Types.DOUBLE;
			else if (sTypCLob.equals(dbtyp)) typ = Types.CLOB;
			else if (sTypBLob.equals(dbtyp)) typ = Types.BLOB;
			TTableColumn col = AddColumn (el.getAttributeValue ("name"),typ,"",len);
			v = el.getAttributeValue ("identity");
			if (sIdentityOn.equals(v))
				col.setIdentity();
			v = el.getAttributeValue ("primary_key");
			if (sPrimaryKeyOn.equals(v))
				col.setPrimaryKey();
			v = el.getAttributeValue ("nulls");
			if (sNullsAllowedOff.equals(v))
				col.setNullsAllowed(false);
			if( uni ) col.setUnicode();
		}

		for (Iterator it = idxs.iterator();it.hasNext();)
		{
			Element el = (Element) it.next();
			boolean uni = false;
			String v = el.getAttributeValue ("unique");
			if (sUniqueOn.equals(v))
			{	uni = true;
			}
			TTableIndex idx = AddIndex (iName+el.getAttributeValue ("name"),uni);

			String ascdesc = "A";
			columns = el.getChildren("COLUMN");
			for (Iterator it2 = columns.iterator();it2.hasNext();)
			{
				Element el2 = (Element) it2.next();
				ascdesc = "A";
				v = el2.getAttributeValue ("desc");
				if (sDescendingOn.equals(v))
					ascdesc = "D";
				idx.AddColumn(el2.getAttributeValue ("name"),ascdesc);
			}
		}
	}

	//=Schema Maintenance Functions============================================================

	/**
		Return the table name 
	**/
	public String GetTableName ()
	{
		return iName;
	}

	/**
		Change the table name
	**/
	void SetTableName (String v)
	{
		iName = v;
	}

	/**
		Return the column names
	**/
	public String[] GetColumnNames ()
	{
		return iColNames;
	}

	/**
		Return the PK columns
	**/
	ArrayList<String> getPrimaryKeys ()
	{
		ArrayList<String> retval = null;
		TTableColumn col;
		for (Enumeration<TTableColumn> it = iColumns.elements();it.hasMoreElements();)
		{	col = it.nextElement();
			if (col.isPrimaryKey())
			{	if (retval == null)
					retval = new ArrayList<String>(5);
				retval.add (col.iName);
			}
		}
		return retval;
	}

	/**
		Add a column to the table.
	**/
	TTableColumn AddColumn (String nam, int typ, String typNam, int len)
	{
		TTableColumn col = new TTableColumn (nam, typ, typNam, len);
		iColumns.put (nam.toUpperCase(),col);
		if (iAnt>=iColNames.length)
		{	String[] t = iColNames;
			iColNames = new String[t.length+20];
			for (int i = 0;i<t.length;i++)
				iColNames[i] = t[i];
		}
		iColNames[iAnt++] = nam;
		return col;
	}

	/**
		Add a index to the table.
	**/
	TTableIndex AddIndex (String nam, boolean unique)
	{
		TTableIndex idx = new TTableIndex (nam, unique);
		iIndices.add (idx);
		return idx;
	}

	/**
		Delete an index from the table.
	**/
	private boolean DelIndex (TTableIndex idx)
	{
		return iIndices.remove(idx);
	}

	/**
		Change the identity column.
	**/
	void SetAutoColumn (String columnName)
	{
		TTableColumn col = iColumns.get (columnName.toUpperCase());
		if (col != null)
			col.setIdentity();
	}

	/**
		Return the (maximum) lengths for the requested column names.
		If a column name is not found, the corresponding value is -1;
	**/
	public void FillColumnLengths (int[] lengths, String[] colNames)
	{
		TTableColumn col;
		for (int i = 0;i<colNames.length;i++)
		{	lengths[i] = -1;
			col = iColumns.get (colNames[i].toUpperCase());
			if (col != null)
			{	// Only the char types know how large they are
				switch (col.iTyp)
				{	case Types.NCHAR:
			        case Types.CHAR:
					case Types.NVARCHAR:
					case Types.VARCHAR:
						lengths[i] = (int) col.iCharLen;
						break;
				}
			}
		}
	}

	/**
		Return the statements needed to transform the receiver into the argument.
	**/
	String[] CheckColumns (DB_TTableSchema sch2) throws Exception
	{
		ArrayList<String> stms = new ArrayList<String>(10);
		java.util.List rt;
		TTableColumn col;
		ArrayList<String> existingColumnsChanged = new ArrayList<String>(10);

		// Are all columns in the receiver present in argument?
		for (int i = 0;i<iColNames.length;i++)
		{
			if (iColNames[i] != null)
			{
				col = iColumns.get (iColNames[i].toUpperCase());
				rt = sch2.VerifyColumn (col,false, existingColumnsChanged);
				if (rt != null)
					stms.addAll(rt);
			}
		}

		// Are all columns in the argument present in receiver?
		for (int i = 0;i<sch2.iColNames.length;i++)
		{
			if (sch2.iColNames[i] != null)
			{
				col = sch2.iColumns.get (sch2.iColNames[i].toUpperCase());
				rt = VerifyColumn (col,true, existingColumnsChanged);
				if (rt != null)
					stms.addAll(rt);
			}
		}
		
		// Drop all indices on those columns that had to change
		List<String> stms2 = MakeDropIndexStatementsForChangedColumns (existingColumnsChanged);
		String[] retval = new String[stms.size()+stms2.size()];
		int k = 0;
		for (int i = 0;i<stms2.size();i++)
			retval[k++] = stms2.get(i);
		for (int i = 0;i<stms.size();i++)
			retval[k++] = stms.get(i);
		return retval;
	}

	/**
		Return the statement needed to drop indices that reference specified columns
	**/
	private List<String> MakeDropIndexStatementsForChangedColumns (List<String> existingColumnsChanged)
	{
		ArrayList<String> stms = new ArrayList<String>(5);
		TTableIndex idx;
		ArrayList<TTableIndex> toDel = new ArrayList<TTableIndex>(iIndices.size()+1);		// Indices to be deleted from this table definition

		for (int i = 0;i<iIndices.size();i++)
		{
			idx = iIndices.get(i);
			if (idx.ContainsColumns (existingColumnsChanged))
			{
				stms.add (idx.MakeSQLDropIndex());
				toDel.add (idx);
			}
		}

		// Adjust the indices in the definition of the table
		for (int i = 0;i<toDel.size();i++)
			DelIndex (toDel.get(i));

		return stms;
	}

	/**
		Return the statements needed to transform the receiver into the argument.
		<br>This method should be invoked after the column statements, since they delete any 
		index that is on the recreated column.
	**/
	String[] CheckIndices (DB_TTableSchema sch2)
	{
		ArrayList stms = new ArrayList<String>(10);
		TTableIndex idx;

		// Are all indices in receiver present in argument?
		for (int i = 0;i<iIndices.size();i++)
		{
			idx = iIndices.get(i);
			if (! sch2.VerifyIndex (idx))
				stms.add (idx.MakeSQLDropIndex());
		}

		// Are all indices in the argument present in receiver?
		for (int i = 0;i<sch2.iIndices.size();i++)
		{
			idx = sch2.iIndices.get(i);
			if (! VerifyIndex (idx))
				stms.add (idx.MakeSQLCreateIndex());
		}

		String[] retval = new String[stms.size()];
		stms.toArray(retval);
		return retval;
	}

	/**
		Verify a single column
	**/
	private List<String> VerifyColumn (TTableColumn col, boolean shouldBe, ArrayList<String> existingColumnsChanged)
	{
		TTableColumn col2;
		List<String> retval = null;

		// Is the column present?
		col2 = iColumns.get (col.iName.toUpperCase());

		if (shouldBe)
		{
			// Column must be present
			if (col2 == null)
				retval = MakeAlterTable (sAddCol, col);
			else
			{
				switch (col.iTyp)
				{
			        case Types.CHAR:
					case Types.VARCHAR:
			            if (col2.iCharLen != col.iCharLen)
			            {
							retval = MakeAlterTable (sAlterCol, col);
							existingColumnsChanged.add (col.iName);
			            }
			            else if ((! col2.iUnicode) && col.iUnicode && (col.iTyp.intValue() == col2.iTyp.intValue()))
			            {
			            	// Check the 'result' of such ALTER stms
							List<String> lrt1 = MakeAlterTable (sAlterCol, col);
							String rt1 = (lrt1 != null) && (lrt1.size()>0)?lrt1.get(0):null;
							List<String> lrt2 = MakeAlterTable (sAlterCol, col2);
							String rt2 = (lrt2 != null) && (lrt2.size()>0)?lrt2.get(0):null;
							if (!rt1.equalsIgnoreCase(rt2))
							{	retval = new ArrayList<String>(2);
								retval.add (rt1);
								existingColumnsChanged.add (col.iName);
							}
			            }
						break;
				}
			}
		} else
		{
			// Column may not be present
			if (col2 == null)
			{	retval = MakeAlterTable (sDropCol, col);
				existingColumnsChanged.add (col.iName);
			}
		}
		return retval;
	}

	/**
		Make a DDL for column operations
	**/
	private List<String> MakeAlterTable (String op, TTableColumn col)
	{
		List<String> retval = new ArrayList<String>(3);
		StringBuilder buf = new StringBuilder(100);

		boolean ms1 = col.isPrimaryKey() && "MSSQLServer".equals(iDBMSProps.get("DBMS"));
		if (ms1)
		{	retval.add ("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = \'@table@\'".replace("@table@", iName));
			retval.add ("ALTER TABLE @table@ DROP CONSTRAINT @CONSTRAINT_NAME@".replace("@table@", iName));
		}

		buf.append ("ALTER TABLE ");
		buf.append (iName);
		String op2 = (String) iDBMSProps.get ("ColOp"+op.trim());
		if (op2 == null) op2 = op;
		buf.append (op2);
		if (sAddCol.equals(op))
		{	col.AsColumnSpec(buf, IsUseCreateParams(), true, null, true);
		} else
		{	buf.append (" COLUMN ");
			if (sDropCol.equals(op))
			{	buf.append (col.iName);
			} else
				col.AsColumnSpec (buf,IsUseCreateParams(),true,(String) iDBMSProps.get(sAlterColType1),false);
		}
		retval.add(buf.toString());
		
		if (ms1)
			retval.add ("ALTER TABLE @table@ ADD CONSTRAINT @CONSTRAINT_NAME@ PRIMARY KEY (@col@)".replace("@table@", iName).replace("@col@",col.iName));

		return retval;
	}

	/**
		Check if an index is system defined
	**/
	boolean IsSystemDefinedIndex (String indexName)
	{
		return !indexName.toUpperCase().startsWith (iName.toUpperCase());
	}

	/**
		Return true if the index can be found in the table catalog.
	**/
	private boolean VerifyIndex (TTableIndex index)
	{
		boolean retval = false;
		TTableIndex idx;

		int i = 0;
		while ((!retval) && (i<iIndices.size()))
		{
			idx = iIndices.get(i);
			retval = index.Compare(idx);
			i++;
		}
		return retval;
	}

	/**
		Impose a given order on the columns. 
	**/
	public void ImposeOrder (String[] columnNames)
	{
		if ((iColNames == null) || (iColNames.length<columnNames.length))
			iColNames = new String[columnNames.length];
		for (int i = 0;i<columnNames.length;i++)
			iColNames[i] = columnNames[i];
	}

	//=Column Lookup Functions===================================================================

	/**
		Return the number of the requested column name (1 to n).
		When the column is not found, the return value is -1.
	**/
	public short GetColumnIndex (String columnName)
	{
		return (short) (GetInternalColumnIndex (columnName)+1);
	}

	/**
		Return the data type of the requested column name.
		When the column is not found, the return value = Integer.MIN_VALUE.
	**/
	public int GetColumnType (String columnName)
	{
		int retval = Integer.MIN_VALUE;
		TTableColumn col = iColumns.get (columnName.toUpperCase());
		if (col != null)
			retval = col.iTyp;
		return retval;
	}


	/**
		Return the data type of the requested column name.
		When the column is not found, the return value = Integer.MIN_VALUE.
	**/
	public int GetColumnType (short colIndex)
	{
		return GetColumnType (iColNames[colIndex-1]);
	}

	/**
		Return the number of wide characters of the requested column name.
		When the column is not found, the return value is negative.
	**/
	int GetColumnWidth (String columnName)
	{
		int retval = -1;
		TTableColumn col = iColumns.get (columnName.toUpperCase());
		if (col != null)
			retval = (int) col.iCharLen;
		return retval;
	}


	//=Schema Access Functions===================================================================

	/**
		Return the number of columns
	**/
	public short GetAntColumns ()
	{
		return iAnt;
	}

	/**
		Do a linear search for the requested column.
		Returns a value (0..ant-1) or -2.
	**/
	private short GetInternalColumnIndex (String columnName)
	{
		short retval = -2;
		for (short i = 0;(i<iAnt) && (retval<0);i++)
		{
			if (iColNames[i].equalsIgnoreCase(columnName))
				retval = i;
		}
		return retval;
	}

	/**
		Return if 'create params' must be used to describe character datatypes.
	**/
	private boolean IsUseCreateParams ()
	{	String v = (String) iDBMSProps.get (sUseCreateParams);
		return sPrimaryKeyOn.equals(v);
	}

	/**
		Return if the table name must be used as a prefix for index names when dropping indices.
	**/
	private boolean IsUseTableNameForIndexPrefix ()
	{
		Boolean b = (Boolean) iDBMSProps.get (sIndexPrefixedTable);
		return b;
	}

	/**
		Return a string array of CREATE/DROP statements 
	**/
	private String[] GetIdentitySupport (boolean crea)
	{	String[] retval = null;
		Vector v = (Vector) iDBMSProps.get (crea?sIdentitySupportCrea:sIdentitySupportDrop);
		if (v != null)
		{	retval = new String[v.size()];
			v.copyInto (retval);
		}
		return retval;
	}

	//=DDL Functions===========================================================================

	/**
		Ensure there's an identity column
	**/
	void EnsureIdentityColumn (DB_TTableSchema sch2)
	{
		TTableColumn idCol;
		idCol = sch2.FindIdentityColumn ();
		if (idCol != null)
		{	TTableColumn col = iColumns.get (idCol.iName.toUpperCase());
			col.iAuto = true;
		}
	}

	/**
		Find the identity column in the definition
	**/
	private TTableColumn FindIdentityColumn ()
	{
		TTableColumn retval = null;
		TTableColumn col;
		for (int i = 0;(i<iAnt) && (retval == null);i++)
		{
			col = iColumns.get (iColNames[i].toUpperCase());
			if (col.iAuto)
				retval = col;
		}
		return retval;
	}

	/**
		Return the DDL for creating the table
	**/
	String[] MakeSQLCreateTable ()
	{
        if (iDBMetaData) return null;

		boolean useCreateParams = IsUseCreateParams();
		TTableColumn idCol = null;
		StringBuilder buf = new StringBuilder(300);

		String creaTabStm = (String) iDBMSProps.get (sCreateTableStm);
		if (creaTabStm != null)
			buf.append (creaTabStm);
		else
			buf.append ("CREATE TABLE ");
		buf.append (iName);
		buf.append ("(");
		// a key of several columns is one table constraint, its columns are NOT NULL
		ArrayList<String> pks = getPrimaryKeys();
		boolean onePK = (pks == null) || (pks.size() == 1);
		StringBuilder pkCols = new StringBuilder(60);
		for (int i = 0; i < iAnt;i++)
		{
			TTableColumn col = iColumns.get (iColNames[i].toUpperCase());
			if (i > 0)
				buf.append (",");
			col.AsColumnSpec (buf,useCreateParams,true,null, onePK);
			if (col.iAuto)
				idCol = col;
			if (col.isPrimaryKey())
				pkCols.append ((pkCols.length() > 0) ? "," : "").append (col.iName);
		}
		if (! onePK)
		{	buf.append (",PRIMARY KEY (");
			buf.append (pkCols);
			buf.append (")");
		}
		buf.append (")");

		ArrayList retval = new ArrayList<String>(4);
	    retval.add (buf.toString());
		if (idCol != null)
		{	String[] idsup = GetIdentitySupport (true);
			if (idsup != null)
			{	for (int i = 0;i<idsup.length;i++)
				{	idsup[i] = ReplAll (idsup[i], "@table@", GetTableName());
					idsup[i] = ReplAll (idsup[i], "@col@", idCol.iName);
					retval.add (idsup[i]);
				}
			}
		}
		String[] rt = new String[retval.size()];
		retval.toArray (rt);
	    return rt;
	}


	/**
		Return the DDL for dropping the table
	**/
	String[] MakeSQLDropTable ()
	{
		StringBuilder buf = new StringBuilder(80);

		buf.append ("DROP TABLE ");
		buf.append (iName);

		ArrayList retval = new ArrayList<String>(4);
	    retval.add (buf.toString());

		String[] idsup = GetIdentitySupport (false);
		if (idsup != null)
		{	TTableColumn idCol = FindIdentityColumn ();
			if (idCol != null)
			{	for (int i = 0;i<idsup.length;i++)
				{	idsup[i] = ReplAll (idsup[i], "@table@", GetTableName());
					if (idCol != null)
						idsup[i] = ReplAll (idsup[i], "@col@", idCol.iName);
					retval.add (idsup[i]);
				}
			}
		}
		String[] rt = new String[retval.size()];
		retval.toArray (rt);
		return rt;
	}

	/**
		Do a string replace for all patterns in the given string
	**/
	private static String ReplAll (String str, String f, String r)
	{	int idx;
		String retval = str;
		for(;(idx = retval.indexOf(f))>=0;)
			retval = retval.substring(0,idx) +r +retval.substring(idx+f.length());
		return retval;
	}

	/**
		Return the DDL for creating the indices
	**/
	String[] MakeSQLCreateIndices ()
	{
        if (iDBMetaData) return null;

		String[] retval = new String[iIndices.size()];
		int i = 0;
		for (TTableIndex idx : iIndices)
		{
			retval[i++] = idx.MakeSQLCreateIndex();
		}
		return retval;
	}

	/**
		Return the DDL for dropping the indices
	**/
	String[] MakeSQLDropIndices ()
	{
        if (iDBMetaData) return null;

		String[] retval = new String[iIndices.size()];
		int i = 0;
		for (TTableIndex idx : iIndices)
		{
			retval[i++] = idx.MakeSQLDropIndex();
		}
		return retval;
	}

	/**
		Return the DDL for recreating the PK index
	**/
	String[] MakeSQLRecreateIndexPK (ArrayList<String> pks)
	{
		String[] retval = null;
		for (TTableIndex idx : iIndices)
		{
			if ((idx.NrOfColumns() == pks.size()) && (idx.ContainsAllColumns(pks)))
			{	retval = new String[2];
				String base = "ALTER TABLE "+GetTableName();
				retval[0] = base+" DROP CONSTRAINT "+idx.iName;
				retval[1] = base+" ADD PRIMARY KEY "+idx.ListCols();
				break;
			}
		}
		return retval;
	}

	//=DML Functions===========================================================================

	/**
		Return the DML for INSERTING all columns.
		<p>The result is always ordered as the table structure; identity columns are skipped. 
		<br>The argument colIndices returns, for each name in colNames, the SQL column index (1-n)
		which can be used by a generic data repository.
	**/
	public final String MakeSQLInsert (String[] colNames, short[] colIndices)
	{
		StringBuilder buf = new StringBuilder(200);
		short ant = 0;

		buf.append ("INSERT INTO ");
		buf.append (iName);
		buf.append ("(");
		for (int i = 0; i < iAnt;i++)
		{
			TTableColumn col = iColumns.get (iColNames[i].toUpperCase());
			if (! col.iAuto)
			{	if (ant>0)
					buf.append (",");
				buf.append (iColNames[i]);
				ant++;
				// Fill the SQL col index#
				if ((colNames != null) && (colIndices != null))
				{	int k = FindStr(iColNames[i], colNames);
					if (k>=0) colIndices[k] = ant;
				}
			}
		}
		buf.append (") VALUES (?");
		for (int i = 1;i<ant;i++)
			buf.append (",?");
		buf.append (")");
		return buf.toString();
	}

	/**
		Return the DML for DELETING all rows from this table 
		<p>Optionally, a where clause can be specified (Filters.AsWhereClauseString())
	**/
	public final String MakeSQLDelete (String whereClause)
	{
		StringBuilder buf = new StringBuilder(100);

		buf.append ("DELETE FROM ");
		buf.append (iName);
		buf.append (" ");
		if (whereClause != null)
			buf.append (whereClause);
		return buf.toString();
	}

	/**
		Return the DML for general SELECT.
	**/
	public final String MakeSQLSelect (String[] cols, String whereClause, String orderBy)
	{
		return MakeSQLSelect (cols, whereClause, orderBy, null);
	}

	/**
		Return the DML for general SELECT.
	**/
	public final String MakeSQLSelect (String[] cols, String whereClause, String orderBy, String lockHint)
	{
		StringBuilder buf = new StringBuilder(200);

		buf.append ("SELECT ");
		for (int i = 0; i < cols.length;i++)
		{
			if (i>0)
				buf.append (",");
			buf.append (cols[i]);
		}
		AppendWhere (buf, whereClause, orderBy, lockHint);
		return buf.toString();
	}

	/**
		Return the DML for a SELECT with column fill information.
		<p>See MakeSQLSelect()
	**/
	public final String MakeSQLSelect2 (String[] cols, String whereClause, String orderBy, String[] colNames, short[] colIndices)
	{
		for (short i = 0;i<colIndices.length;i++)
			colIndices[i] = -1;

		StringBuilder buf = new StringBuilder(200);

		buf.append ("SELECT ");
		short k,j=0;
		for (int i = 0; i < cols.length;i++)
		{
			if (i>0)
				buf.append (",");
			buf.append (cols[i]);
			// Fill the SQL col index#
			j++;
			k = FindStr(cols[i],colNames);
			if (k>=0) colIndices[k] = j;
		}
		AppendWhere (buf, whereClause, orderBy, null);
		return buf.toString();
	}

	/**
		Return the DML for a SELECT of all columns in the table.
		<p>The characteristics are identical to MakeSQLInsert().
	**/
	public final String MakeSQLSelect (String[] exclCols, String whereClause, String orderBy, String[] colNames, short[] colIndices)
	{
		return MakeSQLSelect (exclCols, whereClause, orderBy, colNames, colIndices, null);
	}

	/**
		Return the DML for a SELECT of all columns in the table.
		<p>The characteristics are identical to MakeSQLInsert().
	**/
	public final String MakeSQLSelect (String[] exclCols, String whereClause, String orderBy, String[] colNames, short[] colIndices, String lockHint)
	{
		for (short i = 0;i<colIndices.length;i++)
			colIndices[i] = -1;

		StringBuilder buf = new StringBuilder(200);

		buf.append ("SELECT ");
		short k,j=0;
		for (short i = 0; i < iAnt;i++)
		{
			k = (exclCols != null)?FindStr(iColNames[i],exclCols):-1;
			if (k<0)
			{	if (j>0)
					buf.append (",");
				buf.append (iColNames[i]);
				// Fill the SQL col index#
				j++;
				k = FindStr(iColNames[i],colNames);
				if (k>=0) colIndices[k] = j;
			}
		}
		AppendWhere (buf, whereClause, orderBy, lockHint);
		return buf.toString();
	}

	/**
		Return the DML for general UPDATE.
	**/
	public final String MakeSQLUpdate (String[] cols, String whereClause)
	{
		StringBuilder buf = new StringBuilder(200);

		buf.append ("UPDATE ");
		buf.append (iName);
		buf.append (" SET ");
		for (int i = 0; i < cols.length;i++)
		{
			if (i>0)
				buf.append (",");
			buf.append (cols[i]);
			buf.append(" = ? ");
		}
		if (whereClause != null)
			buf.append (whereClause);
		return buf.toString();
	}


	/**
		Add the WHERE and ORDER clauses of a SQL statement
	**/
	private final void AppendWhere (StringBuilder buf, String whereClause, String orderBy, String lockHint)
	{
			buf.append (" FROM ");
			buf.append (iName);
			// Append any lock hint
			if (lockHint != null)
			{
				Hashtable h = (Hashtable) iDBMSProps.get (sLockHints);
				if (h != null)
				{
					String lh = (String) h.get (lockHint);
					if (lh != null) buf.append (lh);
				}
			}
			// Append the WHERE clause
			if ((whereClause != null) && (whereClause.length()>0))
			{	buf.append (" WHERE ");
				buf.append (whereClause);
			}
			// Append the ORDER BY clause
			if (orderBy != null)
			{	buf.append (" ORDER BY ");
				buf.append (orderBy);
			}
	}

	/**
		Compare a string with a string array and return the index or -1
	**/
	private static final short FindStr (String s, String[] a)
	{
		short retval = -1;
		if (a != null)
		{	for (short i = 0;(i<a.length) && (retval<0);i++)
			{	if (s.equalsIgnoreCase(a[i]))
					retval = i;
			}
		}
		return retval;
	}

	/**
		A compact description of a single table column.
	**/
	class TTableColumn
	{
		// Column name and typ
		String iName;
		Integer iTyp;
		long iCharLen;

		// Column specifics
		boolean iPK;				// Is this column part of the PrimaryKey?
		boolean iAuto;				// Is this column an identity column?
		boolean iUnicode;			// Is this column Unicode?
		boolean iNullsAllowed;		// Are nulls allowed in this column?
        
		TTableColumn (String nam, int typ, String typNam, int len)
		{
			iName = nam;
			iTyp = new Integer(typ);
			iCharLen = len;
			iPK = false;
			iAuto = false;
			iUnicode = false;
			iNullsAllowed = true;
			
			switch (iTyp)
			{
			        case Types.CHAR:
				case Types.VARCHAR:
            			    // A length of -1 ("max") takes the precision of the datatype
            			    if (iCharLen == -1)
            			    {
            			    	DB_TDataType dataType = (DB_TDataType) iDataTypes.get(iTyp);
            			    	iCharLen = dataType.getPrecision();
            			    }									
					break;
			}
			if (typNam.endsWith("identity"))
			{	iAuto = true;
				System.out.println("TTableColumn:Found an IDENTITY column:auto is true for "+iName);
			}
			if (iTyp.intValue() == Types.OTHER)
				if (typNam.toUpperCase().indexOf("CLOB")>=0)
					iTyp = new Integer(Types.CLOB);
		}

		void setPrimaryKey ()
		{	iPK = true;
		}

		void setIdentity ()
		{	iAuto = true;
		}

		void setUnicode ()
		{	iUnicode = true;
		}

		void setNullsAllowed (boolean b)
		{	iNullsAllowed = b;
		}

		boolean isPrimaryKey ()
		{	return iPK;
		}

		private void AsColumnSpec (StringBuilder buf, boolean useCreateParams, boolean full, String extraAlterOp, boolean crea)
		{
			buf.append (iName);
			buf.append (" ");
			if (extraAlterOp != null) 
				buf.append (extraAlterOp);
			DB_TDataType dataType = (DB_TDataType) iDataTypes.get(iTyp);
			if (iUnicode) buf.append (iDBMSProps.get (sUnicodePrefix));
			buf.append (dataType.getLocalTypeString(useCreateParams));
			switch (iTyp)
			{
			        case Types.CHAR:
					case Types.VARCHAR:
						buf.append ("(");
						buf.append (iCharLen);
						buf.append (")");
						break;
			}
			if (iAuto && full && (GetIdentitySupport (true) == null))
			{	String idword = (String) iDBMSProps.get(sIdentityWord);
				if (idword == null)
					idword = "IDENTITY";
				else if (idword.equals ("STANDARD"))
					idword = "GENERATED ALWAYS AS IDENTITY";
				buf.append (" ");
				buf.append (idword);
				buf.append (" ");
			}
			if (iPK && full)
			{	if (crea)
					buf.append (" PRIMARY KEY ");
				else
					buf.append (" NOT NULL ");
			} else if ((! iNullsAllowed) && full)
			{	buf.append (" NOT NULL ");
			}

		}
	}

	/**
		Get the smallest unique index
	**/
	public String[] getSmallestUniqueIndex ()
	{
		String[] retval = null;
		TTableIndex ti;
		int curr;
		int best = 100;
		Iterator<TTableIndex> it = iIndices.iterator();
		
		while (it.hasNext())
		{
			ti = it.next();
			if (! ti.isUnique()) continue;
			curr = ti.NrOfColumns();
			if (curr < best)
			{
				best = curr;
				retval = new String[curr];
				System.arraycopy (ti.iColNames, 0, retval, 0, curr);
			}
		}		
		return retval;
	}

	/**
		A compact description of a single table index.
	**/
	class TTableIndex
	{
		private String iName;
		private boolean iUnique;
		private int iAnt;
		private String[] iColNames;
		private short[] iColOrder;

		TTableIndex (String nam, boolean unique)
		{
			iAnt = 0;
			iColNames = new String[8];
			iColOrder = new short[8];
			iName = nam;
			iUnique = unique;
		}

		String getName()
		{	return iName;
		}

		boolean isUnique()
		{	return iUnique;
		}

		int NrOfColumns()
		{
			int retval = 0;
			while ((retval<iColNames.length) && (iColNames[retval] != null))
				retval++;
			return retval;
		}
		/**
			Add a column to the index.
		**/
		void AddColumn (String colName, String ascdesc)
		{
			if (iAnt>=iColNames.length)
			{	String[] t = iColNames;
				short[] s = iColOrder;
				iColNames = new String[t.length+20];
				iColOrder = new short[s.length+20];
				for (int i = 0;i<t.length;i++)
					iColNames[i] = t[i];
				for (int i = 0;i<s.length;i++)
					iColOrder[i] = s[i];
			}
			iColNames[iAnt] = colName;
			iColOrder[iAnt] = "D".equals(ascdesc)?(short)1:(short)0;
			iAnt++;
		}

		/**
			Return the full DDL to create the index.
		**/
		private String MakeSQLCreateIndex ()
		{
			StringBuilder buf = new StringBuilder(100);

			buf.append ("CREATE ");
	                if (iUnique)
	                {
	                    String uniword = (String) iDBMSProps.get (sUniqueIndexWord);
	                    buf.append ((uniword==null)?"UNIQUE":uniword);
	                }
			buf.append (" INDEX ");
			buf.append (iName);
			buf.append (" ON ");
			buf.append (GetTableName());
			buf.append (ListCols());
			return buf.toString();
		}

		/**
			Return a list of columns
		**/
		private String ListCols ()
		{
			StringBuilder buf = new StringBuilder(100);
			boolean isDescSupported = Boolean.TRUE.equals(iDBMSProps.get(sIndexColDescSupported));
			buf.append (" (");
			for (int i = 0; i < iAnt;i++)
			{
				if (i > 0)
					buf.append (",");
				buf.append (iColNames[i]);
				if ((iColOrder[i] > 0) && isDescSupported)
					buf.append (" DESC");
			}
			buf.append (")");
			return buf.toString();
		}

		/**
			Return the full DDL to drop the index.
		**/
		String MakeSQLDropIndex ()
		{
			StringBuilder buf = new StringBuilder(60);
	
			buf.append ("DROP INDEX ");
			if (IsUseTableNameForIndexPrefix())
			{	buf.append (GetTableName());
				buf.append (".");
			}
			buf.append (iName);
			String postfix = (String) iDBMSProps.get (sDropIndexOnTable);
			if (postfix != null)
			{				
				buf.append (" ");
				buf.append (postfix);
				buf.append (" ");
				buf.append (GetTableName());
			}
			return buf.toString();
		}

		/**
			Compare with an argument index
		**/
		private boolean Compare (TTableIndex idx)
		{	if (! iName.equalsIgnoreCase(idx.iName)) return false;
			if (iAnt != idx.iAnt) return false;
			String uniword = (String) iDBMSProps.get (sUniqueIndexWord);
			// Uniqueness is ignored only when an empty unique keyword is configured
			if ((uniword == null) || (uniword.length()>0))
				if (iUnique != idx.iUnique) return false;
			for (int i = 0; i < iAnt;i++)
			{	if (! iColNames[i].equalsIgnoreCase(idx.iColNames[i])) return false;
			}
			return true;
		}

		/**
			Does the index contain any of the columns
		**/
		private boolean ContainsColumns (List<String> colNames)
		{
			boolean fnd = false;
			String colName;
			for (Iterator it = colNames.iterator();it.hasNext() && (!fnd);)
			{
				colName = (String) it.next();
				for (int j = 0;(j<iAnt) && (!fnd);j++)
					fnd = iColNames[j].equalsIgnoreCase(colName);
			}
			return fnd;
		}

		/**
			Does the index contain all of the columns
		**/
		private boolean ContainsAllColumns (List<String> colNames)
		{
			for (String colName : colNames)
				if (! ContainsColumns (Collections.singletonList (colName)))
					return false;
			return true;
		}
	}

	//=Public methods&functions to construct complex SQL expresions================================================

	/**
		Return the DML for joining another table
	**/
	public static String MakeSQLJoin (DB_TTableSchema tab1, String[] cols1, DB_TTableSchema tab2, String[] cols2, byte mod)
	{
		StringBuilder buf = new StringBuilder(200);

		switch (mod)
		{
			case sJoin: buf.append (" INNER "); break;
			case sJoinLeft: buf.append (" LEFT "); break;
			case sJoinRight: buf.append (" RIGHT "); break;
			case sJoinOuter: buf.append (" OUTER "); break;
		}
		buf.append (" JOIN ");
		buf.append (tab2.iName);
		buf.append (" ON ");
		for (int i = 0; i < cols1.length;i++)
		{
			if (i > 0)
				buf.append (" AND ");
			buf.append(tab1.iName);
			buf.append(".");
			buf.append(cols1[i]);
			buf.append ("=");
			buf.append(tab2.iName);
			buf.append(".");
			buf.append(cols2[i]);
		}
		buf.append (" ");
		return buf.toString();
	}

	/**
		Return the DML for general SELECT
	**/
	public static String MakeSQLSelect (DB_TTableSchema[] tabs, ArrayList cols, String[] joins, DB_TFilterSet where)
	{
		StringBuilder buf = new StringBuilder(200);
		buf.append (" SELECT ");
		int cnt =0;
		String[] colNames;
		for (int k = 0;k<cols.size();k++)
		{	colNames = (String[]) cols.get(k);
			if (colNames != null)
			{	for (int i = 0;i<colNames.length;i++)
				{	if (cnt>0)
						buf.append (", ");
					buf.append (tabs[k].iName);
					buf.append (".");
					buf.append (colNames[i]);
					cnt++;
				}
			}
		}

		buf.append (" FROM ");
		buf.append (tabs[0].iName);

		for (int k = 0;k<joins.length;k++)
		{	if (joins[k] != null)
				buf.append (joins[k]);
		}

		if (where != null) buf.append (where.AsWhereClauseString(true));
		return buf.toString();
	}
}
