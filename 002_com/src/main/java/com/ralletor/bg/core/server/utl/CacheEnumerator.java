/*
 * Copies a CacheEntry table into a private linked list in the constructor, walking each bucket's
 * iCollision chain, then hands out its keys or values one by one; entries added to the table later
 * never appear.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class CacheEnumerator implements Enumeration{
  LinkedList iVals=null;
  CacheEnumerator(CacheEntry[] entries,boolean keys){
    CacheEntry en;
    if (keys){
      for(int i=0;i<entries.length;i++){
	en=entries[i];
	while(en!=null){
	  // Prepending reverses traversal order, so the last entry of the last bucket comes out first.
	  iVals=new LinkedList(en.iKey,iVals);
	  en=en.iCollision;
	}
      }
    }
    else{
      for(int i=0;i<entries.length;i++){
	en=entries[i];
	while(en!=null){
	  iVals=new LinkedList(en.iValue,iVals);
	  en=en.iCollision;
	}
      }
    }
  }

  public boolean hasMoreElements(){
    return iVals!=null;
  }
  public Object nextElement(){
    if (iVals==null)
      throw new NoSuchElementException();
    Object v=iVals.iObject;
    iVals=iVals.iList;
    return v;
  }
  class LinkedList{
    Object iObject;
    LinkedList iList;
    LinkedList(Object object,LinkedList list){
      iObject=object;
      iList=list;
    }
  }
}
