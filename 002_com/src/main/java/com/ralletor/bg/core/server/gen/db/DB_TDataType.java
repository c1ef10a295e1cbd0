/*
 * Describes one JDBC type code with its generic SQL name and the name, create parameters, code and
 * precision the connected DBMS uses for it. GetDataTypes builds a table of these keyed by type
 * code, then walks the driver's type info rows and fills each entry from the rows that map to it.
 * A name table can redirect a DBMS type name to a different code. The static flag set at the start
 * of GetDataTypes decides, through each new instance's field initializer, whether local names come
 * from metadata or are preset to the SQL names.
 */
package com.ralletor.bg.core.server.gen.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

public class DB_TDataType
{
	/**
	 * Read by the iNeedsSetting initializer of each new instance, so it must be assigned before
	 * any instance is created; shared by all calls and threads.
	 */
	private static boolean sNeedsSetting = true;

	private Integer	iCode;
	private String	iSQLType;
	/**
	 * Starts equal to the JDBC code and changes when an overruled row supplies its own code or
	 * through overruleLocalCode.
	 */
	private int	iLocalCode;
	private String	iLocalType    = null;
	private String	iParams	      = null;
	private boolean	iNeedsSetting = sNeedsSetting;
	private long iPrecision;

	private DB_TDataType(Integer code, String SQLType)
	{
		iCode = code;
		iLocalCode = code.intValue();
		iSQLType = SQLType;
	}

	boolean needsToBeSet()
	{
		return iNeedsSetting;
	}

	String getSQLType()
	{
		return iSQLType;
	}

	public String toString()
	{
		return iSQLType + " JDBC:" + iCode.toString() + " " + "DBMS:" + iLocalType + " Params:" + iParams + " Precision:" + iPrecision;
	}

	public int getCode()
	{
		return iCode.intValue();
	}

	public int getLocalCode()
	{
		return iLocalCode;
	}

	private void setLocalCode(int v)
	{
		iLocalCode = v;
	}

	void overruleLocalCode(int v)
	{
		iLocalCode = v;
	}

	public String getLocalType()
	{
		return iLocalType;
	}

	String getLocalTypeString(boolean appendParams)
	{
		String retval = iLocalType;

		if (appendParams && iParams != null)
		{
			retval += iParams;
		}

		return retval;
	}

	String getParams()
	{
		return iParams;
	}

	public long getPrecision()
	{
		return iPrecision;
	}

	void overruleLocalType(String local)
	{
		iLocalType = local;
	}

	/**
	 * Only the first call takes effect, because it clears the flag; later rows for the same type
	 * are ignored.
	 */
	private void setLocalTypeAndParams(String local, String p)
	{
		if (iNeedsSetting)
		{
			iLocalType = local;
			iParams = p;
			iNeedsSetting = false;
		}
	}

	private static void AddDataType(Hashtable h, int typ, String sql)
	{
		Integer ii = new Integer(typ);
		DB_TDataType dt = new DB_TDataType(ii, sql);

		h.put(ii, dt);

		// When local names do not come from metadata, the SQL name is the local name from the
		// start.
		if (!dt.iNeedsSetting)
		{
			dt.iLocalType = dt.iSQLType;
		}
	}

	static Hashtable GetDataTypes(DatabaseMetaData dbmd, Hashtable overruledTypes, boolean localTypesFromDBMD) throws SQLException
	{
		sNeedsSetting = localTypesFromDBMD;

		Hashtable retval = new Hashtable(12);

		AddDataType(retval, Types.BIT, "BIT");
		AddDataType(retval, Types.TINYINT, "TINYINT");
		AddDataType(retval, Types.SMALLINT, "SMALLINT");
		AddDataType(retval, Types.INTEGER, "INTEGER");
		AddDataType(retval, Types.BIGINT, "BIGINT");
		AddDataType(retval, Types.FLOAT, "FLOAT");
		AddDataType(retval, Types.REAL, "REAL");
		AddDataType(retval, Types.DOUBLE, "DOUBLE");
		AddDataType(retval, Types.NUMERIC, "NUMERIC");
		AddDataType(retval, Types.DECIMAL, "DECIMAL");
		AddDataType(retval, Types.CHAR, "CHAR");
		AddDataType(retval, Types.VARCHAR, "VARCHAR");
		AddDataType(retval, Types.LONGVARCHAR, "LONGVARCHAR");
		AddDataType(retval, Types.DATE, "DATE");
		AddDataType(retval, Types.TIME, "TIME");
		AddDataType(retval, Types.TIMESTAMP, "TIMESTAMP");
		AddDataType(retval, Types.BINARY, "BINARY");
		AddDataType(retval, Types.VARBINARY, "VARBINARY");
		AddDataType(retval, Types.LONGVARBINARY, "LONGVARBINARY");
		AddDataType(retval, Types.NULL, "NULL");
		AddDataType(retval, Types.OTHER, "OTHER");
		AddDataType(retval, Types.BLOB, "BLOB");
		AddDataType(retval, Types.CLOB, "CLOB");

		String struct = null;
		String distinct = null;
		String javato = null;

		ResultSet rs = dbmd.getTypeInfo();

		while (rs.next())
		{
			// A failure on one row skips only that row.
			try
			{
				String	dbmsName = rs.getString("TYPE_NAME");
				int	codeNumber = rs.getInt("DATA_TYPE");
				String	params = rs.getString("CREATE_PARAMS");

				// The first row for each of these three codes is kept in a local and mapped to no
				// entry; later rows with the same code fall through to the lookup below.
				if (codeNumber == Types.STRUCT && struct == null)
				{
					struct = dbmsName;
				}
				else if (codeNumber == Types.DISTINCT && distinct == null)
				{
					distinct = dbmsName;
				}
				else if (codeNumber == Types.JAVA_OBJECT && javato == null)
				{
					javato = dbmsName;
				}
				else
				{
					// Maps a DBMS type name to the JDBC code whose entry it fills; for example, a
					// name mapped to Types.INTEGER fills INTEGER and sets its local code to the
					// row's own DATA_TYPE.
					Integer overruledType = (Integer) overruledTypes.get(dbmsName);
					DB_TDataType type;

					if (overruledType == null)
					{
						type = (DB_TDataType) retval.get(new Integer(codeNumber));
					}
					else
					{
						type = (DB_TDataType) retval.get(overruledType);
					}
					
					if (type != null)
					{
						// An overruled type always takes its local name from the DBMS
						if (!localTypesFromDBMD && overruledType != null)
						{
							type.iNeedsSetting = true;
						}

						// Computed before setLocalTypeAndParams clears the flag: precision comes
						// from the row that sets the name, or, when names are preset, each
						// matching row overwrites it.
						boolean takesPrecision = type.iNeedsSetting || !localTypesFromDBMD;

						type.setLocalTypeAndParams(dbmsName, params);

						if (takesPrecision)
						{
							type.iPrecision = rs.getLong("PRECISION");
						}

						if (overruledType != null)
						{
							type.setLocalCode(codeNumber);
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
		}

		rs.close();
		return retval;
	}
}
