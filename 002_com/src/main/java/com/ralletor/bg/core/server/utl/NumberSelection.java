package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class can parse strings which describe sections of numbers,
 * and checks if these numbers are valid
 */
public class NumberSelection{
  
    private int[] iValidNumbers;

    /**
     * Create a new NumberSelection instance with specified validNumbers
     */
    public NumberSelection(int[] validNumbers){
      // Cloned so that later changes to the caller's array do not change validation.
      iValidNumbers=(int[])validNumbers.clone();
    }

  /**
   * Create a new NumberSelection instance with default validNumbers.
   * All integers are valid.
   */
    public NumberSelection(){
      // Null means findNumber accepts every int, including negatives.
      iValidNumbers=null;
    }


  /**
   * This method parses the entire selection description and returns
   * all the contained numbers.
   *
   * Generic format is
   * <number>[,<nr>[-<nr>]]
   *
   * eg
   *
   *     ""
   *     "nr"
   *     "nr-"
   *     "nr-nr"
   *     "-nr"
   *
   * Various forms of specification can be combined with the comma.
   *
   * If the start of a range is empty, the first element of the number array
   * is substituted for it, or 1 if no number array was given. This is only
   * allowed before any other range.
   * 
   * If the end of a range is empty, the last element of the number array
   * is substituted for it, or 1 if no number array was given. This is only
   * allowed in the last part of the description.
   * We make the usual assumption that the number array is sorted.
   * 
   * The method returns the union of all ranges specified, sorted and with
   * overlapping ranges joined. The second element of a range is always at
   * least as large as the first element.
   *
   * Each number is verified to be found in the number array if this
   * array was provided.
   *
   * @param numberselection the string describing the range
   * @return an array of ranges with each range described in one element,
   * the first element of that element being the startnumber, 
   * the second being the endnumber
   * @exception java.lang.Exception if no valid range string was found
   */
  public int[][] parse(String numberselection) throws Exception{
    // first stays true until a dash range is added, so "3,-5" is accepted but "2-4,-5" is not.
    // last is set only for the final element.
    boolean first=true, last=false;
    Vector ret=new Vector(10); // initial capacity only
    String next_=new String(numberselection);
    
    while (next_.compareTo("")!=0){
      int position= next_.indexOf(',');
      String el;
      // No comma left, so this is the final element and the only one allowed an open end.
      if (position<=-1){
	el=next_;
	next_=new String("");
	last = true;
      }
      else{
	el= next_.substring(0,position).trim();
	next_=next_.substring(position+1).trim();
      }
      // Empty elements, as in "1,,2", are skipped.
      if (el.compareTo("")==0)
	continue;
      position=el.indexOf('-');
      if (position<=-1){
	// no dashes, start=end
	int nr=Integer.parseInt(el);
	boolean valid = findNumber(nr);
	if (!valid){
	  throw new InvalidNumberException(nr);
	}
	else{
	  int[] interval= new int[2];
	  interval[0]=nr;
	  interval[1]=nr;
	  ret.addElement(interval);
	}
      }
      else{
	// there is at least 1 dash
	String start_= el.substring(0,position).trim();
	String end_= el.substring(position+1).trim();
	int start_nr,end_nr;
	if (start_.compareTo("")==0){
	  if (first==false){ // if not first selection then invalid range
	    throw new InvalidRangeException(el);
	  }
	  // An open start takes the first valid number, which relies on the array being sorted.
	  if (iValidNumbers == null)
	      start_nr=1;
	  else
	    start_nr=iValidNumbers[0];
	}
	else
	  start_nr=Integer.parseInt(start_);
	if (end_==null || end_.compareTo("")==0){
	  if (last==false){
	    throw new InvalidRangeException(el);
	  }
	  // With no array, an open end becomes 1. So "5-" is swapped below to {1,5}.
	  if (iValidNumbers == null)
	    end_nr=1;
	  else
	    end_nr=iValidNumbers[iValidNumbers.length-1];
	}
	else
	  end_nr=Integer.parseInt(end_);
	// now validate that end is bigger than start
	if (start_nr>end_nr){
	  // Reversed ranges are normalised, so "7-3" is stored as {3,7}.
	  int tmp=start_nr;
	  start_nr=end_nr;
	  end_nr=tmp;
	}
	// and check validity of each indvidual number in range
	boolean valid = findNumber(start_nr);
	if (!valid){
	  throw new InvalidNumberException(start_nr);
	}
	valid = findNumber(end_nr);
	if (!valid){
	  throw new InvalidNumberException(end_nr);
	}
	// Both endpoints were checked above, so only interior numbers remain.
	for(int i=start_nr+1;i<end_nr;i++){
	  if (!(findNumber(i))){
	    throw new InvalidNumberException(i);
	  }
	}
	// now add range
	int[] interval= new int[2];
	interval[0]=start_nr;
	interval[1]=end_nr;
	ret.addElement(interval); 
	// Single numbers do not clear first. Only a dash range does.
	first=false;
      } // end of excluded position<=-1 handling
    } // end of while loop
    // construct return value
    int[][] retval=new int[ret.size()][2];
    int i=0;
    for(Enumeration e = ret.elements() ; e.hasMoreElements() ;i++){
      retval[i]=(int[])e.nextElement();
    }
    // Sorting by start is required because joinedIntervals only compares neighbours.
    bubbleSortIntArray(retval);
    int[][] retval2=joinedIntervals(retval);
    return retval2;
  }

  /**
   * This method verifies whether every number in the given ranges
   * is a valid number. The check will not filter out negative numbers
   * if no number array was given at construction.
   * 
   * @param numberselection an array of ranges specified. See also parse() for more details.
   * @return true if all numbers described are valid,
   * false otherwise.
   */
  public boolean check(int[][] numberselection){
    return check(numberselection,false);
  }

  /**
   * This method verifies whether every number in the given ranges
   * is a valid number. The check will not filter out negative numbers
   * if no number array was given at construction.
   * 
   * @param numberselection an array of ranges specified. See also parse() for more details.
   * @param sorted specifies whether the start of each range is never larger
   * than its end.
   * @return true if all numbers described are valid,
   * false otherwise.
   */
  public boolean check(int[][] numberselection,boolean sorted){
    // Rows may be reversed here, so each row is walked from its smaller bound.
    if (!sorted){
      for(int i=0;i<numberselection.length;i++){
	if (numberselection[i][0]<=numberselection[i][1]){
	  for(int k=numberselection[i][0];k<=numberselection[i][1];k++){
	    if (!findNumber(k))
	      return false;
	  }
	}
	else{ // start>end
	  for(int k=numberselection[i][1];k<=
		numberselection[i][0];k++){
	    if (!findNumber(k))
	      return false;
	  }
	}
      }
    }
    else{ // sorted
      // A row with start greater than end checks nothing here.
      for(int i=0;i<numberselection.length;i++){
	for(int k=numberselection[i][0];k<=numberselection[i][1];k++){
	  if (!findNumber(k))
	    return false;
	}
      }
    }
    // An empty selection is valid.
    return true;
  }
  
  // utility functions
  private final boolean findNumber(int nr){
    // if (iValidNumbers == null) negative numbers also accepted
    if (iValidNumbers==null)
      return true;
    // Linear scan, so range checks cost array length times range size.
    for(int i=0;i<iValidNumbers.length;i++){
      if (nr==iValidNumbers[i])
	return true;
    }
    return false;
  }
  private final void bubbleSortIntArray(int[][] nrs){
    boolean ok=false;
    // Sorts by start only, in place, and stops after a pass with no swap.
    for(int i=0;i<=nrs.length-2;i++){
      ok=true;
      for(int j=0;j<=nrs.length-2-i;j++){
	if (nrs[j][0]>nrs[j+1][0]){
	  int[] tmp=nrs[j];
	  nrs[j]=nrs[j+1];
	  nrs[j+1]=tmp;
	  ok=false;
	}
      }
      if (ok)
	return;
    }
  }
  /**
   * Merges overlapping neighbours, removing one row per pass. A merged-away row is marked by
   * setting its start to -1. For example, {1,4},{3,6},{8,9} becomes {1,6},{8,9}. Touching ranges
   * such as {1,3},{4,5} stay separate. Rows are shared with nrs, so input rows are changed.
   */
  private static final int[][] joinedIntervals(int[][] nrs){
    boolean ok=false;
    int[][] ret=new int[nrs.length][2];
    // copy the rows
    for(int i=0;i<nrs.length;i++){
      ret[i]=nrs[i];
    }
    while(true){
      ok=false;
      for(int i=0;i<=ret.length-2 && !ok;i++){
	int[] row1=ret[i];
	int[] row2=ret[i+1];
	// With equal starts, the longer row is kept.
	if (row1[0]==row2[0]){
	  ok=true; // force return to outer loop
	  if ((row1[1])>=(row2[1]))
	    row2[0]=-1;
	  else
	    row1[0]=-1;
	}
	else if ((row1[0]<row2[0])&&(row2[0]<=row1[1])){
	  if (row2[1] > row1[1]){
	    row1[1]=row2[1];
	    row2[0]=-1;
	    ok=true; // force return to outer loop
	  }
	  else{
	    // row2 lies inside row1
	    row2[0]=-1;
	    ok=true;
	  }
	}
      }
      if (!ok) // out of loop
	break;
      // we can only reach this if one row was marked for removal
      int[][] tmp = new int[ret.length-1][2];
      // The inner loop stops at the first merge, so exactly one row is marked and ret.length-1
      // slots suffice.
      for(int j=0,k=0;j< ret.length;j++){
	if (ret[j][0]!=-1)
	  tmp[k++]=ret[j];
      }
      ret=tmp;
    }
    return ret;
  }
}
