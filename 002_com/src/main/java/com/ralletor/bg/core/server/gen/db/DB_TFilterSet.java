/*
 * Holds a boolean filter expression as a stack in prefix order: popping from the top yields an AND
 * or OR operator, then its two operands. Each operand is a DB_TFilter leaf, a nested DB_TFilterSet
 * or another operator. AsWhereClauseString pops a copy of that stack recursively into SQL text
 * and, on the way, rebuilds a TLnk tree that AsFilters walks to list the leaf filters; SplitUpIn
 * and IncludesColumnsFromTable rely on that list. Split divides an AND-only set by table, and the
 * pack and human-readable methods write and read the raw stack plus the negation flag.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Stack;
import java.util.Vector;

public class DB_TFilterSet implements BG_IPackable, BG_IHumanReadable, Serializable {
	private static final Byte sVersion = new Byte((byte) 2); // 1: initial version, 2: accommodates negation 

	static final String sAnd = " AND ";
	static final String sOr  = " OR ";

	/**
	 * Evaluation pops an operator, then its left operand directly below it, then its right operand
	 * below the left one's whole subtree. So callers push the right operand, then the left, then
	 * the operator.
	 */
	private Stack iStack;
	/**
	 * Root of the tree built by the last AsWhereClauseString call; null until that call has run on
	 * a non-empty stack.
	 */
	private TLnk  iStart;
	/**
	 * Operator counts for this set; they are used only to decide whether combined terms get
	 * parentheses.
	 */
	private int   iNbrAnd = 0;
	private int   iNbrOr  = 0;
	private boolean iNegation = false;

	public DB_TFilterSet()
	{
		iStack = new Stack();
	}

	public DB_TFilterSet(DB_TFilter[] filters)
	{
		this();
		int i;
		// Pushed in reverse so that filters[0] lies nearest the operators and is evaluated first.
		// With filters A, B, C the stack reads C, B, A, AND, AND from bottom to top and renders as
		// "A AND B AND C".
		for (i = filters.length - 1; i >= 0; i--) {
			iStack.push(filters[i]);
		}
		// n filters need n-1 ANDs; an empty array leaves the set empty.
		for (i = 1; i < filters.length; i++) {
			AddAnd();
		}
	}

	public void		AddAnd() {
		iStack.push(sAnd);
		iNbrAnd++;
	}
	public void		AddOr() { 
		iStack.push(sOr);
		iNbrOr++;
	}
	public void		Add(DB_TFilter i) { iStack.push(i); }
	public void		Add(DB_TFilterSet i) { iStack.push(i); }
	public void		SetNegation(boolean i) { iNegation = i; }

	/** Use to parse Unpacks */
	private void Add(Object i)
	{
		// Operators are matched by string content, so operator strings read back from a stream are
		// recognized and recounted in iNbrAnd and iNbrOr, which are not packed themselves.
		if (sAnd.equals(i)) {
			AddAnd();
		}
		else if (sOr.equals(i)) {
			AddOr();
		}
		else if (i instanceof DB_TFilter) {
			Add((DB_TFilter)i);
		}
		else if (i instanceof DB_TFilterSet) {
			Add((DB_TFilterSet)i);
		}
		else {
			// Any other element type is rejected with IllegalArgumentException.
			throw new IllegalArgumentException("me wa komme gie of ?");
		}
	}

	public int		Size() {
		return iStack.size();
	}

	/**
	 * Returns two AND-only sets: index 1 holds the filters on tableName and the nested sets that
	 * reference it, and index 0 holds everything else. Any OR in this stack throws. Operands keep
	 * their bottom-to-top order, and each part gets fresh ANDs; an empty part stays empty and
	 * renders as "".
	 */
	public DB_TFilterSet[]	Split(String tableName) throws Exception
	{
		DB_TFilterSet[] retval = new DB_TFilterSet[2];
		int i;
		for (i = 0; i < retval.length; i++) {
			retval[i] = new DB_TFilterSet();
		}
		// Now we loop over the contents of our stack

		Object[] arr = iStack.toArray();
		for (i = 0; i < arr.length; i++) {
			if (sOr.equals(arr[i])) {
				throw new Exception("Split: or not supported");
			}
			else if (sAnd.equals(arr[i])) {
				// AND operators are added again below
			} 
			else if (arr[i] instanceof DB_TFilterSet) {
				DB_TFilterSet fs = (DB_TFilterSet) arr[i];
				if (fs.IncludesColumnsFromTable(tableName)) {
					retval[1].Add(fs);
				} else {
					retval[0].Add(fs);
				}
			} else if (arr[i] instanceof DB_TFilter) {
				DB_TFilter f = (DB_TFilter) arr[i];
				if (tableName.equals(f.GetTableName())) {
					retval[1].Add(f);
				}
				else {
					retval[0].Add(f);
				}
			}
		}
		// Three operands get two ANDs; with zero or one operand the count is not positive and
		// nothing is added.
		int addAnds = retval[0].Size() - 1;
		if (addAnds > 0) {
			for( i = 0; i < addAnds; i++) {
				retval[0].AddAnd();
			}
		}
		addAnds = retval[1].Size() - 1;
		if (addAnds > 0) {
			for( i = 0; i < addAnds; i++) {
				retval[1].AddAnd();
			}
		}

		return retval;
	}

	
	/**
	 * lnk receives the tree built for this set, so a nested set's operators and leaves hang under
	 * its parent's node.
	 */
	private String Evaluate(TLnk lnk, boolean useLikeNMdf)
	{
		Object[] arr = iStack.toArray();
		// evaluate on a copy so that our own stack is not consumed
		Stack st = new Stack();
		int i;
		for (i = 0; i < arr.length; i++) {
			st.push(arr[i]);
		}
		return Evaluate(st, lnk, useLikeNMdf);
	}

	/**
	 * Pops one element and renders it. A filter becomes its filter string and a leaf, a nested set
	 * is rendered in parentheses from its own stack, and an operator recurses for its two
	 * operands. An empty stack yields null.
	 */
	private String Evaluate(Stack st, TLnk lnk, boolean useLikeNMdf)
	{
		String    retval = null;
		if (st.empty()) {
			return retval;
		}
		Object o = st.pop();
		if (o instanceof DB_TFilter) {
			retval = ((DB_TFilter)o).AsFilterString(useLikeNMdf);
			lnk.iContents = o;
		}
		else if (o instanceof DB_TFilterSet) {
			retval = "(" + ((DB_TFilterSet) o).Evaluate(lnk, useLikeNMdf) + ")";
			// A nested set's negation is applied here by its parent, because rendering it through
			// Evaluate skips the NOT that AsWhereClauseString adds.
			if (((DB_TFilterSet)o).iNegation) {
				retval = " NOT " + retval; 
			}
		}
		else {
			// we've arrived at an operation here
			lnk.iContents = o;
			retval = Evaluate(st, (String) o, lnk, useLikeNMdf);
		}

		return retval;
	}

	/** o is an operation, retrieve 2 next leafs from st, evaluate these
	 *  respectively.
	 */
	private String Evaluate(Stack st, String opr, TLnk lnk, boolean useLikeNMdf)
	{
		lnk.iL = new TLnk();
		String arg1 = Evaluate(st, lnk.iL, useLikeNMdf);
		lnk.iR = new TLnk();
		String arg2 = Evaluate(st, lnk.iR, useLikeNMdf);
		// now we'll glue all this together again
		StringBuilder buf = new StringBuilder(arg1.length() + arg2.length() + 10);
		// Parentheses appear only when this set holds both operators. With 2 ANDs and 0 ORs the
		// product is 0 and "A AND B" stays bare; with 1 AND and 1 OR every combined pair is
		// wrapped.
		boolean braces = (iNbrAnd * iNbrOr) > 0;
		if (braces) buf.append("(");
		buf.append(arg1);
		buf.append(opr);
		buf.append(arg2);
		if (braces) buf.append(")");
		return buf.toString();
	}

	public String		AsWhereClauseString()
	{
		return AsWhereClauseString(true, false);
	}

	public String		AsWhereClauseString(boolean inclWhere) {
		return AsWhereClauseString(inclWhere, false);
	}

	/**
	 * Rebuilds iStart, freeing the previous tree first. An empty stack returns "" and leaves any
	 * old tree in place.
	 */
	String		AsWhereClauseString(boolean inclWhere, boolean useLikeNMdf)
	{
		String retval = null;
		if (iStack.empty()) {
			retval = "";
		}
		else {
			if (iStart != null) {
				iStart.Free();
			}
			iStart = new TLnk();
			// Without WHERE a single leading space is still added; a negated set wraps the whole
			// expression in NOT ( ... ).
			retval = ((inclWhere)? " WHERE "    : " ");
			if (iNegation) {
				retval += " NOT (";
			}
			retval += Evaluate(iStart, useLikeNMdf);
			if (iNegation) {
				retval += ")";
			}
		}
		return retval;
	}

	/**
	 * Lists the leaf filters of the tree from the last AsWhereClauseString call, building that
	 * tree only when none exists yet, so operands pushed after that call are not listed. An empty
	 * set yields an empty array.
	 */
	public DB_TFilter[]	AsFilters() {
		if (iStart == null) {
			AsWhereClauseString(true, false);
		}
		Vector v = new Vector(20);
		Traverse(iStart, v);
		DB_TFilter[] retval = new DB_TFilter[v.size()];
		v.copyInto(retval);
		return retval;
	}

	/** Splits a single IN filter into filter sets holding at most per
	 *  enumerators each.
	 */
	public DB_TFilterSet[]	SplitUpIn(int per) {
		DB_TFilterSet[] retval = null;
		DB_TFilter[] fs = AsFilters();
		if (fs.length == 1) {
			Vector vals = fs[0].GetValues();
			Vector rels = fs[0].GetRelations();
			if (vals.size() > per && rels.size() <= 1) {
				// The value vector is locked while it is read in chunks.
				synchronized (vals) {
					if (" in ".equals((String)rels.elementAt(0))) {
						String col = fs[0].GetColumnName();
						int k = (vals.size() + per - 1) / per;
						retval = new DB_TFilterSet[k];
						for (int j = 0; j < k; j++) {
							Vector miniV = new Vector(per + 1);
							int offs = j * per;
							for (int l = offs; l < offs + per && l < vals.size(); l++) {
								miniV.addElement(vals.elementAt(l));
							}
							if (miniV.size() > 0) {
								retval[j] = new DB_TFilterSet();
								retval[j].Add(new DB_TFilter(col, rels, miniV));
							}
						}
					}
				}
			}
		}
		if (retval == null) {
			retval = new DB_TFilterSet[1];
			retval[0] = this;
		}
		return retval;
	}

	/** Collects the filter leaves of the tree. */
	private void      Traverse(TLnk lnk, Vector result)
	{
		// Post-order walk: both subtrees come first, so leaves are collected left to right;
		// operator nodes hold strings and are skipped.
		if (lnk == null) return;
		Traverse( lnk.iL, result );
		Traverse( lnk.iR, result );
		if (lnk.iContents instanceof DB_TFilter) {
			result.addElement( lnk.iContents );
		}
	}

	/** -----------------------------------------------------------------------
	 *		BG_IPackable
	 *  ----------------------------------------------------------------------- */
	public void BG_Pack(BG_IOutputStream out) throws IOException
	{
		// Writes the version byte, the element count, each stack element from bottom to top, then
		// the negation flag; BG_UnPack and BG_ReadFrom read the same sequence.
		out.WriteObject( sVersion );
		Object[] arr = iStack.toArray();
		out.WriteObject( new Integer(arr.length) );
		for (int i = 0; i < arr.length; i++) {
			out.WriteObject( arr[i] );
		}
		out.WriteObject( (iNegation? Boolean.TRUE : Boolean.FALSE) );
	}
	public void BG_UnPack(BG_IInputStream in) throws IOException
	{
		Object first = in.ReadObject();
		Integer count;
		// A leading Byte marks the versioned layout, whose trailing Boolean is the negation flag.
		// Otherwise the first object is already the count and iNegation keeps its current value.
		// Only the presence of the byte is checked, not its value.
		boolean hasVersion = first instanceof Byte;
		if (hasVersion) {
			count = (Integer) in.ReadObject();
		}
		else {
			count = (Integer) first;
		}
		iStack = new Stack();
		for (int i = 0; i < count.intValue(); i++) {
			// Re-adding through Add(Object) rebuilds the operator counters that decide
			// parentheses.
			Add( (Object) in.ReadObject() );
		}
		if (hasVersion) {
			iNegation = ((Boolean) in.ReadObject()).booleanValue();
		}
	}
	/** -----------------------------------------------------------------------
	 *		BG_IHumanReadable
	 *  ----------------------------------------------------------------------- */
	public void BG_WriteTo(PrintWriter s) throws IOException
	{
		// Wrap s so that the contents of our structure can be written with WriteObject.
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(s);
		// After one empty line, each value is preceded by the stream's indent string, in the same
		// order as BG_Pack.
		String indent = out.IndentString();
		out.WriteRawln("");
		out.WriteRaw(indent);
		out.WriteObject( sVersion );
		Object[] arr = iStack.toArray();
		out.WriteRaw(indent);
		out.WriteObject( new Integer(arr.length) );
		for (int i = 0; i < arr.length; i++) {
			out.WriteRaw(indent);
			out.WriteObject( arr[i] );
		}
		out.WriteRaw(indent);
		out.WriteObject( (iNegation? Boolean.TRUE : Boolean.FALSE) );
	}

	public void BG_ReadFrom(StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(s);
		Object first = in.ReadObject();
		Integer count;
		boolean hasVersion = first instanceof Byte;
		if (hasVersion) {
			count = (Integer) in.ReadObject();
		}
		else {
			count = (Integer) first;
		}
		// Same layout handling as BG_UnPack, applied to the tokenized text form.
		iStack = new Stack();
		for (int i = 0; i < count.intValue(); i++) {
			Add( (Object) in.ReadObject() );
		}
		if (hasVersion) {
			iNegation = ((Boolean) in.ReadObject()).booleanValue();
		}
	}


	/** -----------------------------------------------------------------------
	 *		Leaf in tree
	 *  ----------------------------------------------------------------------- */
	private static class TLnk implements Serializable
	{
		/**
		 * Holds the DB_TFilter for a leaf. For an operator node it holds the operator string, with
		 * iL and iR as the operands.
		 */
		private Object iContents = null;
		private TLnk   iL = null;
		private TLnk   iR = null;
		/**
		 * Clears the whole subtree recursively, so the old tree drops its references before
		 * AsWhereClauseString replaces it.
		 */
		void Free() 
		{
			iContents = null;
			if (iL != null) {
				iL.Free();
				iL = null;
			}
			if (iR != null) {
				iR.Free();
				iR = null;
			}
		}
	}

	/**
	 * True as soon as one leaf filter of the last built tree names table; nested sets count
	 * through their leaves.
	 */
	public boolean IncludesColumnsFromTable(String table)
	{
		boolean retval = false;
		DB_TFilter[] filters = AsFilters();
		if (filters != null) {
			int i = 0;
			while (!retval && i < filters.length) {
				retval = table.equals(filters[i].GetTableName());
				i++;
			}
		}
		return retval;
	}

}
