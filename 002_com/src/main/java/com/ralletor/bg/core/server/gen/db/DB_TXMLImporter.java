/*
 * Loads the child rows of an XML document's root element into the database table whose name is
 * taken from the root's select attribute. setDoc must run before LoopDoc: it looks up the table
 * schema and caches column names and JDBC types. LoopDoc reads each row into a name-to-text map
 * and binds it to one reused INSERT. The first failed insert builds an UPDATE keyed on the best
 * row identifier columns. StmSetObject turns each text value into the parameter type, and totals
 * go to the Observer logger.
 */
package com.ralletor.bg.core.server.gen.db;

import com.dorviza.utl.mime.Base64;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

// imports the rows of an XML document: each row is inserted,
// and updated when the insert fails

public class DB_TXMLImporter {

  private DB_TDB	iDB;
  private Connection	iConn;
  private Observer      iLogger;
  private Document	iDoc;
  
  /**
   * Filled by setDoc; iColTypes[k] holds the JDBC type of iColNames[k], so both arrays share one
   * index.
   */
  private DB_TTableSchema iTabSch;
  private String[] iColNames;
  private int[]    iColTypes;

  public DB_TXMLImporter(DB_TDB aDB, Connection aConn, Observer aLogger){
    iDB=aDB;
    iConn=aConn;
    iLogger=aLogger;
  }
  
  public void setDoc(Document aDoc){
    iDoc = aDoc;

    Element rows = iDoc.getDocumentElement();

    rows.getAttribute("producer");
    String sql  = rows.getAttribute("select");

    // The name is the token after FROM, e.g. "select * from T1 where x=1" gives T1.
    String table = CalcTabNamFromSelect(sql);

    iTabSch = iDB.GetTableSchema(iConn, table);
    iColNames = iTabSch.GetColumnNames();
    iColTypes = new int[iColNames.length];
    int colCount = iTabSch.GetAntColumns();
    for(short k=0;k<colCount;k++){
      iColTypes[k] = iTabSch.GetColumnType(iColNames[k]);
    }
  }
  
  public int LoopDoc() throws Exception{
    PreparedStatement insStm = null;
    PreparedStatement updStm = null;
    String[] updCols1 = null;
    String[] updCols2 = null;
    DB_TFilterSet updWhereClause = null;
    boolean neverUpd = false;
    int colCount = iTabSch.GetAntColumns();
    

    Element rows = iDoc.getDocumentElement();

    SQLException insExc = null;

    DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();  

    int inserted = 0;
    int updated  = 0;
    int failed  = 0;

    try{
      // create insert statement
      short[] colIdxs = new short[iColNames.length];
      // colIdxs starts all zero and only MakeSQLInsert can set it; only columns given a positive
      // parameter position are bound below.
      String ins = iTabSch.MakeSQLInsert(iColNames, colIdxs);
      iLogger.update(null, "Using the following INSERT INTO statement:");
      iLogger.update(null, ins );

      insStm = iConn.prepareStatement(ins);
      // One map is reused for all rows; ExtractValuesFromXML clears it before each row.
      HashMap<String, String> colValues = new HashMap<String, String>(10);

      for(Node n = rows.getFirstChild();n != null; n = n.getNextSibling())
	{
	  if(n instanceof Element){
	    Element row = (Element)n;
	    
	    // copy to a column/value hashtable
	    ExtractValuesFromXML(row, colValues);

	    // try insert
	    for(int i=0;i<colCount;i++){
	      // A column with no element in this row gives null and is bound as SQL NULL.
	      String colVal = colValues.get(iColNames[i]);
	      if (colIdxs[i]>0){
		StmSetObject(insStm, 
			     colIdxs[i],
			     iColTypes[i],
			     colVal,
			     datatypeFactory
			     );
	      }
	    }
	    boolean tryUpd = true;
	    try{
	      insStm.executeUpdate();
	      inserted++;
	      tryUpd = false;
	    }catch(SQLException sqlE){
	      // Kept so the insert error can be logged next to a later update error.
	      insExc = sqlE;
	    }

	    if (tryUpd){
	      // insert failed: fall back to an update

	      if (updWhereClause==null){
		// construct the proper update statement
		updCols2 = CalcWhereColsForUpd();
		// Built only once, on the first failed insert; a non-null updWhereClause stops later rows
		// from building it again.
		updWhereClause = ConstructWhereClause(updCols2);
		updCols1 = CalcUpdColsForUpd(updCols2);
		// Zero means every column is a row identifier column, so there is nothing to SET.
		if (updCols1.length > 0){
		  String upd = iTabSch.MakeSQLUpdate(updCols1, updWhereClause.AsWhereClauseString());
		  iLogger.update(null, "Using the following UPDATE statement:" );
		  iLogger.update(null, upd );
		  updStm = iConn.prepareStatement(upd);
		}else{
		  neverUpd = true;
		  iLogger.update(null, "Not using an UPDATE: no columns to update." );
		}
	      }
	      
	      try{
		if (updStm!=null){
		  // SET values take positions 1..n and key values follow, e.g. 3 SET columns and 2 key
		  // columns put the keys at positions 4 and 5.
		  for(int i=0;i<updCols1.length;i++){
		    String colVal = colValues.get(updCols1[i]);
		    StmSetObject(updStm, 
				 i+1,
				 iTabSch.GetColumnType(updCols1[i]),
				 colVal,
				 datatypeFactory
				 );
		  }
		  for(int i=0;i<updCols2.length;i++){
		    String colVal = colValues.get(updCols2[i]);
		    StmSetObject(updStm, 
				 updCols1.length+i+1,
				 iTabSch.GetColumnType(updCols2[i]),
				 colVal,
				 datatypeFactory
				 );
		  }
		  // Adds the affected row count, so a row whose key matches nothing adds zero and is not
		  // counted as failed.
		  updated +=  updStm.executeUpdate();
		}else if (!"23505".equals(insExc.getSQLState())){
		  // no columns to update: a duplicate key means the very row is there already
		  failed++;
		  // The first two failures are logged, the same limit the catch below uses.
		  if (failed<3){
		    iLogger.update(null, "INSERT INTO failed:" );
		    iLogger.update(null, insExc.toString());
		  }
		}
	      }catch(SQLException sqlE){
		failed++;
		// only the first failures are logged in detail
		if (failed<3){
		  iLogger.update(null, "INSERT INTO failed:" );
		  iLogger.update(null, insExc.toString());
		  iLogger.update(null, "UPDATE failed:" );
		  iLogger.update(null, sqlE.toString());
		}else {
		  // The third failure prints this marker once and is logged no further.
		  if (failed==3){
		    iLogger.update(null, "... more failures...");
		  }
		}
	      }
	    }
	  }
	}
    }
    finally{
      if (insStm != null){
	insStm.close();
      }
      if (updStm != null){
	updStm.close();
      }
    }

    if (inserted>0)
      iLogger.update(null, "inserted rows:" + inserted);
    if (updated>0)
      iLogger.update(null, "updated rows:"  + updated);
    if (failed>0)
      iLogger.update(null, "failed rows:"   + failed);
    
    // Zero means each row was inserted, updated or skipped as a duplicate.
    return  failed;
  }

  /**
   * Binds text aVal to parameter aNr. Timestamps are parsed as XML Schema dateTime text, CLOBs are
   * streamed with their char length, BLOBs are Base64-decoded, and other types go to setObject
   * with the target type.
   */
  private static void StmSetObject(PreparedStatement aStm,
				   int aNr,
				   int aColType,
				   String aVal,
				   DatatypeFactory aDTF
				   )
    throws Exception
  {
    if(aVal == null) { 
      aStm.setNull(aNr, aColType);
    } else if (aColType == Types.TIMESTAMP) {
      XMLGregorianCalendar xgc = aDTF.newXMLGregorianCalendar(aVal);
      Timestamp ts = DB_TDB.Date2Timestamp(xgc.toGregorianCalendar().getTime());
      aStm.setObject(aNr, ts, aColType);
    } else if (aColType == Types.CLOB){
      aStm.setCharacterStream(aNr,new StringReader(aVal), aVal.length());
    } else if (aColType == Types.BLOB){
      byte[] bytes = Base64.decode(aVal); // aVal is the content of a mime64 element
      aStm.setBytes(aNr,bytes);
    } else {
      aStm.setObject(aNr, aVal, aColType);
    }
  }

  /**
   * Adds one "column = " filter per key column, last column first. AddAnd follows every filter
   * except the first one added, so n columns give n-1 ANDs.
   */
  private static DB_TFilterSet ConstructWhereClause(String[] aWhereColumns){
    DB_TFilterSet retval = new DB_TFilterSet();

    for(int i=aWhereColumns.length-1;i>=0;i--){

      retval.Add(new DB_TFilter(aWhereColumns[i]," = ", null));
      if (i<aWhereColumns.length -1){
	retval.AddAnd();
      }
    }
    return retval;
  }

  private String[] CalcWhereColsForUpd()
    throws Exception
  {
    ArrayList<String> rt = new ArrayList<String>(5);
    // Each result row gives one column name from its second field; an empty result gives an empty
    // array.
    ResultSet rs = iDB.getBestRowIdentifier(iConn,
					    iTabSch.GetTableName()
					    );
    while(rs.next()){
      rt.add(rs.getString(2));
    }
    rs.close();

    String[] retval = new String[rt.size()];
    rt.toArray(retval);
    return retval;
  }

  /**
   * Keeps schema order and compares names exactly, e.g. columns ID, NAME, QTY excluding ID give
   * NAME, QTY.
   */
  private String[] CalcUpdColsForUpd(String[] aExcluding)
    throws Exception
  {
    int colCount = iTabSch.GetAntColumns();
    ArrayList<String> rt = new ArrayList<String>(colCount);
    for(int i=0;i<colCount;i++){
      boolean fnd = false;
      for(int j=0;!fnd && j<aExcluding.length;){
	fnd = iColNames[i].equals(aExcluding[j]);
	j++;
      }
      if (!fnd){
	rt.add(iColNames[i]);
      }
    }

    String[] retval = new String[rt.size()];
    rt.toArray(retval);
    return retval;
  }

  /**
   * Each column element's n attribute is the key. isNull="1" gives null, and an element with no
   * text child gives "". A later element with the same name overwrites an earlier one.
   */
  private static void ExtractValuesFromXML(Element aRow, HashMap<String, String> retval){
      String colVal = null;
    retval.clear();
    for(Node n1=aRow.getFirstChild();n1 != null; n1 = n1.getNextSibling())
    {
	if(n1 instanceof Element){
	    Element col = (Element)n1;
	    if ("1".equals(col.getAttribute("isNull"))){
		colVal = null;
	    }else{
		colVal = GetElText(col);
		if (colVal==null) colVal = "";
  	    }
	    String nam = col.getAttribute("n");
	    retval.put(nam,colVal);
	    // The upper case copy lets lookups by schema name succeed when the schema reports names in
	    // upper case.
	    retval.put(nam.toUpperCase(),colVal); // also store under the upper case name
	}
    }
  }

  private static String GetElText(Element aEl){
    Text t = GetElTextAsEl(aEl);
    return (t != null ? t.getNodeValue() : null);
  }

  /**
   * Returns only the first direct child of type TEXT_NODE; CDATA sections have another node type,
   * so CDATA-only content gives null.
   */
  private static Text GetElTextAsEl(Element aEl){
    Text retval = null;
    if (aEl != null){
      Node nc = aEl.getFirstChild();
      while(retval==null && nc != null){
	if (nc.getNodeType() == Node.TEXT_NODE){
	  retval = (Text)nc;
	}else{
	  // skip to next
	  nc = nc.getNextSibling();
	}
      }
    }
    return retval;
  }

  public static String CalcTabNamFromSelect(String aSQL){
    String retval = null;

    // Case-insensitive, and DOTALL lets the text span lines. The greedy leading .* captures the
    // token after the last FROM, and FROM must have whitespace on both sides, so "select*from t"
    // does not match and null is returned.
    Pattern p = Pattern.compile("(?i).*\\s+from\\s+(\\S+).*", Pattern.DOTALL);
    Matcher m = p.matcher(aSQL);
    
    if (m.matches()){
      retval = m.group(1);
    } // else not valid
    return retval;

  }

}
