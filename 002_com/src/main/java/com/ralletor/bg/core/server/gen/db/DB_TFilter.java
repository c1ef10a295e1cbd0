/*
 * Describes one condition of a SQL WHERE clause: a column, optionally qualified by a table, one or
 * more relation codes, and the values they compare against. It renders that condition as SQL text
 * with ? placeholders or inlined literals. AsFilterString builds the text and returns the values
 * to bind, while GetValuesToBeExpanded and GetValuesToBeExpandedEx report which values take part,
 * recursing into a nested DB_TFilterSet for the exists relation. The binary BG_Pack/BG_UnPack pair
 * and the text BG_WriteTo/BG_ReadFrom pair write and read the same fields in one fixed order, and
 * a leading version byte decides how many trailing fields a reader expects.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DB_TFilter implements BG_IPackable, BG_IHumanReadable, Serializable
{

    /**
     * Relation codes with spaces around them are appended verbatim as SQL operators by the default
     * branch of AsFilterString; the short codes without spaces are markers that AsFilterString
     * translates into their own SQL.
     */
    public final static String sEquals = " = ";
    public final static String sBGEquals = "BGEQ";
    public final static String sNotEquals = " != ";
    public final static String sSmaller = " < ";
    public final static String sGreater = " > ";
    public final static String sSmallerOrEqual = " <= ";
    public final static String sGreaterOrEqual = " >= ";
    public final static String sIsNull = " IS NULL ";
    public final static String sIn = " in ";
    public final static String sLike = " like ";
    /**
     * BI renders as column >= first value AND column <= last value, and BE as the same with > and
     * <.
     */
    public final static String sBetweenIncl = "BI";
    public final static String sBetweenExcl = "BE";   
    /**
     * SMO and SMI both render as column >= one value; CalcSinceDate turns their number into a date
     * that many months or milliseconds in the past.
     */
    public final static String sSinceMonths = "SMO";   
    public final static String sSinceMillis = "SMI";

/**
 * Feature: Exist-Subselect
 * A filterSet (DB_TFilterSet) is used as the value of this relationship.
 */
    public final static String sExists = "EXI"; // exists

    /**
     * Format versions written ahead of the fields: version 2 adds the literal flag and version 3
     * adds the escape character. A stream without this leading Byte is treated as version 1.
     */
    private final static Byte sVers2 = new Byte((byte)2);
    private final static Byte sVers3 = new Byte((byte)3);
    
    private static final String sAnd = " AND ";

    /**
     * Every new filter packs as version 3. Unpacking an older stream that has no version Byte
     * leaves this default in place, so packing again writes the full version 3 layout.
     */
    private Byte iVersion = DB_TFilter.sVers3;

    /**
     * Empty by default, so AppendColName writes the bare column name with no table prefix.
     */
    private String iTableName = "";
    private String iColumnName;
    /**
     * Each relation in turn consumes one or more values from iValues, and several relations are
     * joined with AND.
     */
    private Vector  iRelations; 
    private Vector  iValues; 
    /**
     * Carried through packing and printing, but not used when building SQL.
     */
    private Object  iUsrObj;
    private boolean iNegation = false;
    /**
     * When set, values are written into the SQL text itself instead of as ? placeholders, and
     * GetValuesToBeExpanded reports no values.
     */
    private boolean iLiteral = false;
    /**
     * Escape character for like; null means no escape clause is appended.
     */
    private BG_TUInt16 iEscape;

    // ---------------------------------------------
    /*
     * Escape the clause and return it.
     * Escapes: the escape character itself, %, _, [, ], &
     * Single quotes are doubled.
     * @param   inClause a clause that potentially has characters that should be escaped
     * @param   inEscapeCharacter the escape character
     * @return  the cleaned-up inClause
     */    
    public static String escape(String inClause, char inEscapeCharacter)
    {
        if (inClause == null){
            return null;
        }
        String escapeCharacter = String.valueOf(inEscapeCharacter);
        String clause = inClause;
        // The escape character is doubled first, so the escape characters inserted by the later
        // replacements are not doubled again; with '!' the text "a!b%c_d" becomes "a!!b!%c!_d".
        // Single quotes are then doubled without the escape character, so "it's" becomes "it''s".
        clause = clause.replace(escapeCharacter, escapeCharacter + escapeCharacter);
        clause = clause.replace("%", escapeCharacter + "%");
        clause = clause.replace("_", escapeCharacter + "_");
        clause = clause.replace("[", escapeCharacter + "[");
        clause = clause.replace("]", escapeCharacter + "]");
        clause = clause.replace("&", escapeCharacter + "&");
        clause = clause.replace("'", "''");
        return clause;
    }

    // ---------------------------------------------
    public DB_TFilter(
                String col,
                String[] rels,
                Object[] vals)
    {
        this(col, Arr2Vec(rels), Arr2Vec(vals));
    }

    // ---------------------------------------------
    public DB_TFilter(
                String col,
                String rel,
                Object val)
    {
        // A null single value yields a null value vector rather than a vector holding null, while
        // the relation is always wrapped, even when it is null.
        this(col, Obj2Vec(rel, false), Obj2Vec(val, true));
    }

    // ---------------------------------------------
    public DB_TFilter(
                String col,
                String rel,
                Object vals[])
    {
        this(col, Obj2Vec(rel, false), Arr2Vec(vals));
    }

    // ---------------------------------------------
    public DB_TFilter(
                String col,
                Vector  rels,
                Vector vals)
    {
        iColumnName = col;
        iRelations = rels;
        iValues = vals;
        // Only the first relation is checked: like may carry at most one value and in needs at
        // least one.
        if (DB_TFilter.sLike.equals(iRelations.elementAt(0)) && vals.size() > 1)
        {
            throw new IllegalArgumentException("Like:only with 1 value!");
        }
        if (DB_TFilter.sIn.equals(iRelations.elementAt(0)) && vals.size() <= 0)
        {
			throw new IllegalArgumentException("in:must specify at least 1 value!");
        }

    }

    // ---------------------------------------------
    public DB_TFilter()
    {
    }

    // ---------------------------------------------
    public void SetTableName(String v)
    {
        iTableName = v;
    }

    // ---------------------------------------------
    public String GetTableName()
    {
        return iTableName;
    }

    // ---------------------------------------------
    public void SetNegation(boolean v)
    {
        iNegation = v;
    }

    // ---------------------------------------------
    public void SetLiteral(boolean v)
    {
        iLiteral = v;
    }

    // ---------------------------------------------
    public void setEscape(char v) 
    {
        iEscape = new BG_TUInt16(v);
    }

    // ---------------------------------------------
    public void SetUserObject(Object obj)
    {
        iUsrObj = obj;
    }

    // ---------------------------------------------
    public Object GetUserObject()
    {
        return iUsrObj;
    }

    // ---------------------------------------------
    public String GetColumnName() 
    {
        return iColumnName;
    }

    // ---------------------------------------------
    public Vector GetRelations() 
    {
        return iRelations;
    }

    // ---------------------------------------------
    public Vector GetValues()
    {
        return iValues;
    }

    // ---------------------------------------------
    /*
     * values of this filter that are to be expanded
     * (none for like, is null and literal filters)
     */
    Vector GetValuesToBeExpanded()
    {
        Vector retval = null;
        // Like, is null and literal filters write their values into the SQL text or need none, so
        // they return null; like and is null are tested before the literal flag. For exists, the
        // values of every sub-filter are gathered recursively in sub-filter order, and an exists
        // filter without a filter set yields null.
        if (DB_TFilter.sLike.equals(iRelations.elementAt(0)))
        {
            retval = null;
        }
        else if (DB_TFilter.sIsNull.equals(iRelations.elementAt(0)))
        {
            retval = null;
        }
        else if (iLiteral)
        {
            retval = null;
        }
        // feature: Exist-Subselect 
        else if  (DB_TFilter.sExists.equals(iRelations.elementAt(0)))
        {
            DB_TFilterSet fs = null;
            if (iValues != null && iValues.size() >= 1)
            {
                fs = (DB_TFilterSet)iValues.elementAt(0);

            }
            if (fs != null){
                retval = new Vector(10);
                DB_TFilter[] filts = fs.AsFilters();
                for (int g=0; g<filts.length; g++){
                    Vector v = filts[g].GetValuesToBeExpanded();
                    if (v != null){
                        retval.addAll(v);
                    }
                }
            }
        }
        else
        {
            retval = iValues;
        }
        return retval;
    }

    // ---------------------------------------------
    /*
     * values of this filter that are to be expanded,
     * together with the table and column they belong to
     * @return Object[3]: [tableName, columnName, expanded values[]]
     */
    Object[] GetValuesToBeExpandedEx(int k)
    {
        Object[] retval= new Object[3];
        
        // In the plain cases the table and column are this filter's own; the exists branch may
        // replace them with a sub-filter's.
        retval[0] = iTableName;
        retval[1] = iColumnName;
        
        if (DB_TFilter.sLike.equals(iRelations.elementAt(0)))
        {
            retval[2] = null;
        }
        else if (DB_TFilter.sIsNull.equals(iRelations.elementAt(0)))
        {
            retval[2] = null;
        }
        else if (iLiteral)
        {
            retval[2] = null;
        }
        // feature: Exist-Subselect
        else if  (
                   DB_TFilter.sExists.equals(iRelations.elementAt(0)))
        {
            DB_TFilterSet fs = null;
            if (iValues != null && iValues.size() >= 1)
            {
                fs = (DB_TFilterSet)iValues.elementAt(0);
            }
            if (fs != null)
            {
                Vector v2 = new Vector(10);
                DB_TFilter[] filts = fs.AsFilters();
                // gg is the index of the last value seen so far, starting at -1, and the first
                // sub-filter whose values reach index k supplies the table and column. With
                // sub-filters of 2 and 3 values and k = 3, gg becomes 1 and then 4, so the second
                // sub-filter is chosen. retval[2] is the same vector v2 that keeps growing, so
                // after the loop it holds the values of all sub-filters; if k lies beyond the last
                // value it stays null.
                int gg = -1;
                for (int g=0; g<filts.length; g++)
                {
                    Vector v = filts[g].GetValuesToBeExpanded();
                    if (v != null)
                    {
                        gg += v.size();
                    }
                    if (gg>=k && retval[2] == null)
                    {
                        retval[0] = filts[g].iTableName;
                        retval[1] = filts[g].iColumnName;
                        retval[2] = v2;
                    }
                    if (v != null)
                    {
                        v2.addAll(v);
                    }
                }
            }
        }
        //end feature: Exist-Subselect
        else
        {
            retval[2] = iValues;
        }
        return retval;
    }

    // ---------------------------------------------
    /*
     * Stream protocol stuff
     */
    public void BG_Pack(BG_IOutputStream out)
        throws IOException
    {
        // The order of these writes is the stream format: BG_UnPack and BG_WriteTo/BG_ReadFrom use
        // the same nine fields in the same order, and the booleans go out as Boolean objects.
        out.WriteObject(iVersion);
        out.WriteObject(iTableName);
        out.WriteObject(iColumnName);
        out.WriteObject(iRelations);
        out.WriteObject(iValues);
        out.WriteObject(iUsrObj);
        out.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE);
        out.WriteObject(iLiteral ? Boolean.TRUE : Boolean.FALSE);
        out.WriteObject(iEscape);
    }

    // ---------------------------------------------
    /*
     * Stream protocol stuff
     */
    public void BG_UnPack(BG_IInputStream in)
        throws IOException
    {
        // Version 1 streams start directly with the table name. A first object that is not a Byte
        // is therefore taken as the table name, and the literal and escape fields are not read, so
        // they keep their current values.
        byte version = 1;
        Object obj = in.ReadObject();
        if (obj instanceof Byte)
        {
            iVersion = (Byte)obj;
            version = iVersion.byteValue();
            iTableName = (String)in.ReadObject();
        }
        else
        {
            iTableName = (String)obj;
        }

        iColumnName = (String)in.ReadObject();
        iRelations = (Vector)in.ReadObject();
        iValues = (Vector)in.ReadObject();
        iUsrObj = in.ReadObject();
        iNegation = ((Boolean) in.ReadObject()).booleanValue();
        if (version > 1)
        {
            iLiteral = ((Boolean) in.ReadObject()).booleanValue();
        }
        if (version > 2)
        {
            Object o = in.ReadObject();
            // An escape entry of any other type, or null, leaves iEscape unchanged.
            if (o != null && o instanceof BG_TUInt16)
            {
                iEscape = (BG_TUInt16)o;
            }
        }

    } // BG_UnPack

    // ---------------------------------------------
    public String toString()
    {
        try{
            StringWriter w = new StringWriter();
            // Any Throwable raised while printing is caught, and the default Object text is
            // returned instead.
            PrintWriter p = new PrintWriter(w,true);
            BG_WriteTo(p);
            p.flush();
            return w.toString();
        }catch(Throwable e){}
        return  super.toString();
    }
    
    // ---------------------------------------------
    /*
     * Human readable stuff
     */
    public void BG_WriteTo(PrintWriter s)
        throws IOException
    {
        // Writes the same fields in the same order as BG_Pack, starting on a fresh line and
        // putting each field after the stream's indent, so BG_ReadFrom can parse the text back.
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
        out.WriteRawln("");
        String indent = out.IndentString();

        out.WriteRaw(indent);
        out.WriteObject(iVersion);

        out.WriteRaw(indent);
        out.WriteObject(iTableName);

        out.WriteRaw(indent);
        out.WriteObject(iColumnName);

        out.WriteRaw(indent);
        out.WriteObject(iRelations);

        out.WriteRaw(indent);
        out.WriteObject(iValues);

        out.WriteRaw(indent);
        out.WriteObject(iUsrObj);

        out.WriteRaw(indent);
        out.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE);
        
        out.WriteRaw(indent);
        out.WriteObject(iLiteral ? Boolean.TRUE : Boolean.FALSE);

        out.WriteRaw(indent);
        out.WriteObject(iEscape);

    } // BG_WriteTo

    // ---------------------------------------------
    /*
     * Human readable stuff
     */
    public void BG_ReadFrom(StreamTokenizer s)
        throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(s);
        // Mirrors BG_UnPack field for field, over a tokenized text stream instead of binary input.
        byte version = 1;

        Object obj = in.ReadObject();
        if (obj instanceof Byte)
        {
            iVersion = (Byte)obj;
            version = iVersion.byteValue();
            iTableName = (String)in.ReadObject();
        }
        else
        {
            iTableName = (String)obj;
        }

        iColumnName = (String)in.ReadObject();
        iRelations = (Vector)in.ReadObject();
        iValues = (Vector)in.ReadObject();
        iUsrObj = in.ReadObject();
        iNegation = ((Boolean) in.ReadObject()).booleanValue();
        if (version > 1)
        {
            iLiteral = ((Boolean) in.ReadObject()).booleanValue();
        }
        if (version > 2)
        {
            Object o = in.ReadObject();
            if (o != null && o instanceof BG_TUInt16)
            {
                iEscape = (BG_TUInt16)o;
            }
        }

    } // BG_ReadFrom

    //-----------------------------------------------------------------------
    boolean IsRelBGEquals()
    {
        boolean retval = false;
        // True only when there is exactly one relation and it is BGEQ; a filter combining BGEQ
        // with other relations answers false.
        if (iRelations.size() == 1)
        {
            retval = DB_TFilter.sBGEquals.equals(iRelations.elementAt(0));
        }
        return retval;

    }

    //-----------------------------------------------------------------------
    public boolean IsRelExists()
    {
        boolean retval = false;
        if (iRelations.size() == 1)
        {
            // As with BGEQ, exists counts only when it is the sole relation.
            retval = DB_TFilter.sExists.equals(iRelations.elementAt(0));
        }
        return retval;

    }

    //-----------------------------------------------------------------------
    Date CalcSinceDate() 
    {
        Date retval = null;

        // Only the first relation and the first value are consulted. The value is negated and
        // added to the current time: SMO with Integer 3 gives now minus three months, and SMI with
        // Long 60000 gives one minute ago. A value that is neither Integer nor Long leaves the
        // offset at zero, which gives the current time; other relations return null.
        String rel = (String)iRelations.elementAt(0);
        if (DB_TFilter.sSinceMonths.equals(rel) || DB_TFilter.sSinceMillis.equals(rel))
        {
            Object obj = iValues.elementAt(0);
            long since = 0L;
            
            if (obj instanceof Integer)
            {
                Integer value = (Integer)obj;
                since = -1L * value.longValue();
            }
            else if (obj instanceof Long)
            {
                since = -1L * ((Long)obj).longValue();
            }

            Calendar cal = Calendar.getInstance();
            if (DB_TFilter.sSinceMonths.equals(rel))
            {
                // The month offset is cast to int, so a Long value is narrowed to 32 bits here.
                cal.add(Calendar.MONTH, (int)since);
            }
            else
            {
                //add milliseconds
                long v = cal.getTimeInMillis();
                v += since;
                cal.setTimeInMillis(v);
            }
            retval = cal.getTime();
        }
        
        return retval;
    }

    // ---------------------------------------------
    /*
     * Some filters dont use the (...)-form (between)
     * Check for Feature: Exists-subselect: 
     *    if just exists only one param
     */
    private Vector AsFilterString(StringBuffer buf, boolean useLikeNMdf)
    {
        // The returned vector holds the values to bind to the ? placeholders in order. It is
        // iValues itself, except for an exists relation, whose values come from the nested filter
        // set. idxVal counts the values that placeholders have consumed so far, so an in relation
        // that follows other relations takes only the remaining values.
        Vector retval = iValues;
        int idxVal = 0;
        int k = 0;

        if (iNegation)
        {
            // With negation the whole AND-joined group is wrapped; for example BI on table P,
            // column AGE gives NOT (P.AGE >= ? AND P.AGE <= ?).
            buf.append(" NOT (");
        }

        for (Enumeration en = iRelations.elements(); en.hasMoreElements(); k++)
        {
            String rel = (String)en.nextElement();
            if (k > 0)
            {
                buf.append(DB_TFilter.sAnd);
            }

            if (DB_TFilter.sExists.equals(rel))
            {
                // The column name text is written straight after exists ( and the nested filter
                // set's WHERE clause is appended with AND inside the same parentheses. The values
                // collected here are each sub-filter's raw GetValues, in sub-filter order.
                buf.append("exists ");  
                buf.append("(");
                buf.append(iColumnName);
  
                DB_TFilterSet fs = null;
                if (iValues != null && iValues.size() >= 1)
                {
                    fs = (DB_TFilterSet)iValues.elementAt(0);
                }
                if (fs != null)
                {
                    retval = new Vector(10);
                    String wh = fs.AsWhereClauseString(false, useLikeNMdf);
                    buf.append(" AND ( ");
                    buf.append(wh);
                    buf.append(" )");
                    DB_TFilter[] filts = fs.AsFilters();
                    for (int g=0; g<filts.length; g++)
                    {
                        Vector v = filts[g].GetValues();
                        if (v != null)
                        {
                            retval.addAll(v);
                        }
                    }
                }
                
                buf.append(")");
                
            }
            else
            {
                AppendColName(buf);
                if (DB_TFilter.sIn.equals(rel))
                {
                    buf.append(" in ");
                    buf.append("(");
                    // A literal in writes only the first value inside the parentheses; otherwise
                    // there is one ? per value not yet consumed, so three values give in (?,?,?).
                    if (iLiteral)
                    {
                        //only 1 value for in
                        buf.append(iValues.elementAt(0));
                        
                    }
                    else
                    {
                        idxVal += AddQM(buf, iValues.size()-idxVal);
                    }
                    buf.append(")");
                }
                else if (DB_TFilter.sBetweenExcl.equals(rel))
                {
                    // The lower bound uses the first value and the upper bound the last. A
                    // non-literal BE on P.AGE gives P.AGE > ? AND P.AGE < ?, and in literal form
                    // the two values come from both ends of iValues.
                    buf.append(" > ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                    buf.append(DB_TFilter.sAnd);
                    AppendColName(buf);
                    buf.append(" < ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(iValues.size()-1));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                }
                else if (DB_TFilter.sBetweenIncl.equals(rel))
                {
                    buf.append(" >= ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                    buf.append(DB_TFilter.sAnd);
                    AppendColName(buf);
                    buf.append(" <= ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(iValues.size()-1));
                    }
                    else
                    {
                        idxVal += AddQM(buf,1);
                    }
                }
                else if (DB_TFilter.sLike.equals(rel))
                { 
                    // Like always inlines its single value in quotes and never uses a placeholder.
                    // useLikeNMdf adds an N prefix, giving like N'abc%', followed by escape '!'
                    // when an escape character is set. The value is not passed through escape()
                    // here.
                    buf.append(rel);
                    if (useLikeNMdf)
                    {
                        buf.append("N");
                    }
                    buf.append("'");
                    buf.append(iValues.elementAt(0));
                    buf.append("'");
                    if (iEscape != null)
                    {
                        buf.append(" escape '");
                        buf.append(Character.valueOf((char)iEscape.shortValue()).toString());
                        buf.append("'");
                        
                    }
                }
                else if (DB_TFilter.sSinceMonths.equals(rel))
                { 
                    buf.append(" >= ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                }
                else if (DB_TFilter.sSinceMillis.equals(rel))
                { 
                    buf.append(" >= ");
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                }               
                else if (DB_TFilter.sBGEquals.equals(rel))
                {
                    // BGEQ renders as a plain = with one value.
                    buf.append(" = ");
                    if (iLiteral)
                    {
						buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                        idxVal += AddQM(buf, 1);
                    }
                }
                else if (DB_TFilter.sIsNull.equals(rel))
                { 
                    // No value is consumed, which matches GetValuesToBeExpanded returning null for
                    // is null.
                    buf.append(" IS NULL ");
                }
                else
                {        
                    // Any other relation string is itself the operator, such as " < " or " != ",
                    // and takes one value.
                    buf.append(rel);
                    if (iLiteral)
                    {
                        buf.append(iValues.elementAt(0));
                    }
                    else
                    {
                     idxVal += AddQM(buf, 1);
                    }
                }

            }
        }
        if (iNegation)
        {
            buf.append(")");
        }
        return retval;
        
    }   //   AsFilterString

    private void AppendColName(StringBuffer buf)
    {
        // A null or empty table name gives the bare column.
        if (iTableName!=null && iTableName.length()>0)
        {
            buf.append(iTableName);
            buf.append(".");
        }
        buf.append(iColumnName);
    }

    // ---------------------------------------------
    /*
     * (Intentionally: package scope)
     * Some filters dont use the (...)-form (between)
     */
    String AsFilterString(boolean useLikeNMdf)
    {
        
        StringBuffer buf = new StringBuffer(40);
        // Only the text is kept; the bind values returned by the private overload are dropped
        // here.
        AsFilterString(buf, useLikeNMdf);
        return buf.toString();
    }

    // ---------------------------------------------
    private static int AddQM(StringBuffer buf, int ant)
    {
        // Appends ant comma-separated placeholders and returns ant so that callers can advance
        // their value index; 3 gives ?,?,? and 0 or less appends nothing.
        for (int i=0; i<ant; i++)
        {
            if (i>0)
            {
                buf.append(",");
            }
            buf.append("?");
        }
        return ant;
    }
    
    // ---------------------------------------------
    /**
     * transform array to vector
     * @param arr array wich should be transformed to a vector
     * @return the vector with containing the elements of the array 
     */
    private static Vector Arr2Vec(Object[] arr)
    {
        // A null array gives a null vector; otherwise the capacity is one more than the array
        // length.
        if (arr == null)
        {
            return null;
        }
        Vector retval = new Vector(arr.length+1);
        synchronized(retval)
        {
            for (int i=0; i<arr.length; i++){
                retval.addElement(arr[i]);
            }
        }
        return retval;
    }

    // ---------------------------------------------
    /**
     * helper for Constructor (create Vec of size 1)
     * @param obj object which should be included in result vector 
     * @param n if false return vec with one object; if true return null, if object is null
     * @return the vector with containing the element
     */
    private static Vector Obj2Vec(Object obj, boolean n)
    {
        // With n true, a null object gives null instead of a one-element vector holding null; the
        // constructors pass true for values and false for relations.
        if (n && obj == null)
        {
            return null;
        }
        Vector retval = new Vector(1);
        retval.addElement(obj);
        return retval;
    }

} // DB_TFilter
