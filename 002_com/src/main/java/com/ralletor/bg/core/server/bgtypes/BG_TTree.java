package com.ralletor.bg.core.server.bgtypes;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
* <p>
* Title: BG_TTree
* </p>
* <p>
* Description: BG_TTree is a hierarchical tree data type which is persistent.
* 
* The default implementation is like a hierarchical hashtable.
* Class BG_TTree uses a specific subkey to order its children.
* 
* </p>
*/
public final class  BG_TTree
implements Serializable, BG_IPackable, BG_IHumanReadable
{
 	/**
 	 * This key shares the children table with the real children, so no child may be given this
 	 * name. GetChild with it would return the order Vector and fail the cast to BG_TTree.
 	 */
 	private static final String 
		sOrderKey = "__@$3AWERETuuI456%@__" ; // Hidden key holding the ordered list of child names.
 	private static final String[] 
		sNullList = new String[0] ;
 	
 public static final int 
 	sCFSSeparator = (int) '/'; // like UNIX File System Separator
 	
 	
 private  Object iData ;
 /**
  * Null marks a leaf. Remove never sets it back to null, so a node whose children were all removed
  * is still not a leaf.
  */
 private Hashtable iChildren;//SubNodes are of the form NameChild -> Node.

 /**
  * A positive size presizes the table to size+1, which leaves room for the hidden order entry. A
  * size of 0 or less keeps the node a leaf until the first Add.
  */
 public BG_TTree(Object data , int size )
 {
  iData = data ;
  if(size>0) 
   iChildren = new Hashtable(size+1); 
  else
  	iChildren=null; // Allocate memory when needed
 }
 
 public BG_TTree() { this(null, 0);}
 public BG_TTree(int size ){ this(null,size);}
 public BG_TTree(Object data){ this(data,0);}
 /**
  * Convert a hashtable to a BG_TTree datatype
  * @param h Hashtable with at least given BG_IPackable values
  */
 public BG_TTree(Hashtable h)
 {
  // Keys must be Strings or the cast throws. Every value becomes plain leaf data, and child order
  // follows the Hashtable's enumeration order. An empty Hashtable gives a leaf.
  this(h.size());
  Enumeration en = h.keys();
  while(en.hasMoreElements() )
  {
   String k = (String)en.nextElement();
   this.Add( k , new BG_TTree( h.get(k) ) );
  }	
 }
 
 /**
  * Get the data or value stored by this Tree element.
  * @return Object
  */
 public Object GetData() { return iData;}
 /**
  * Set the data or value of the current tree element.
  * @param obj Object
  * @return Object The old object.
  */
 public Object SetData(Object obj)
 {
  Object ret = iData;
  iData = obj;
  return ret;
 }

 /**
  * Is this tree element a leaf? Did we run into the end of the tree?
  * @return boolean TRUE: This tree entry DOES NOT contain a list of children tree entries.
  */
 public final boolean IsLeaf() { return (iChildren == null); }
 
 /**
  * Add a child to the node.
  * @param child The name of the child.
  * @param childNode The childNode which will be added.
  * @return BG_TTree This node, to allow chaining.
  */
 public BG_TTree Add(String child , BG_TTree childNode)
 {
  // Once the table exists the node is no longer a leaf, even if AddChild below ignores the call.
  if(iChildren== null) 
   iChildren = new Hashtable(5);
  AddChild(child , childNode);
  return this;
 }
 // Private maintenance of children and ordering children.
 private void AddChild(String child , BG_TTree childNode)
 {
	// A null name or node is ignored without notice, so Add can still turn a leaf into an empty
	// non-leaf.
	if(childNode==null || child==null) return ;
 	Vector v=(Vector) iChildren.get(sOrderKey);
 	if(v==null)
 	{
 		v=new Vector(10);
 		iChildren.put(sOrderKey, v);
 	}
 	else
 	{
 		// Re-adding an existing name moves it to the end of the order and replaces its node, so
 		// names in the order list stay unique.
 		v.removeElement(child);
 	}
 	v.addElement(child); // Place the element at the end of the order list.
 	iChildren.put(child, childNode);
 }

 // Private maintenance of children and ordering children.
 private BG_TTree RemChild(String child )
 {
 	// Callers must make sure the table exists; Remove checks this before calling.
 	Vector v=(Vector) iChildren.get(sOrderKey);
 	if(v!=null) v.removeElement(child);
 	return (BG_TTree) iChildren.remove(child);
 }

 /**
  * Get list of the children key names. Auxilary for enumerating the tree.
  * @return String[]
  */
 public String[] GetChildrenList()
 { 
 	// Leaves share this one empty array instead of getting a new one.
 	String retval[] = sNullList;
		 if(iChildren != null)
		 {
		 	// The order is copied into a new array, so later Add or Remove calls do not change an
		 	// array already returned.
		 	synchronized(iChildren)
		 	{
		 		Vector v = (Vector)iChildren.get(sOrderKey); 
		 		if(v != null)
		 		{
		 			retval = new String[v.size()];
		 			v.toArray(retval);
		 		}
		 	}
		 }
 	return retval;
 }
 
 /**
  * Remove the child from the list of childs.
  * @return BG_TTree the removed child.
  * @param child The child to be removed.
  */
 public BG_TTree Remove(String child)
 {
 if(iChildren== null) return null;
  return RemChild(child) ;
 }
 
 
 /**
  *  Remove the element with the hierarchical referenced key.
  * @param child String
  * @param sep int 
  * @return BG_TTree
  */
 public BG_TTree Remove(String child , int sep)
 {//Do not allow child start or end with a separator, except if the length is only one character.
 // Only one leading and one trailing separator are stripped. With '/', the paths "a/b", "/a/b/"
 // and "a/b/" all remove child "b" of child "a". An empty path or a lone "/" returns null.
 BG_TTree retval=null;
 if(iChildren== null) return retval;
 if(child.length()<1) return retval;
 String rest=child;
 if(rest.charAt(rest.length()-1)==sep) rest=rest.substring(0,rest.length()-1);
 if(rest.length()<1) return retval;
 if(rest.charAt(0)==sep)
 {
 	if(rest.length()<=1) return retval;
 	rest=rest.substring(1);
 }
 BG_TTree tree=this;
 // Each pass goes one level down. A missing intermediate node ends the loop and returns null, and
 // nothing is removed.
 do
 {
 	int ind=rest.indexOf(sep);
 	if(ind<0)
		return tree.Remove(rest);
 	String sub=rest.substring(0,ind);
 	rest=rest.substring(ind+1);
    tree=tree.GetChild(sub);
  }
  while(tree!=null);
  return retval;
 }


 
 /**
  * Get a child of the current parent tree element.
  * @param childRef String The reference of the child tree element.
  * @return BG_TTree The child or null if the child was not present in the element.
  */
 public BG_TTree GetChild(String childRef)
 {
  if(iChildren == null)
   return null;
  return (BG_TTree) iChildren.get(childRef);
 }

 /**
  *  Get a child of the current parent tree element, referenced hierarchically by key-names separated by the indicated separator.
  * @param child String.
  * @param sep int The character which defines the key based hierarchical structure.
  * @return BG_TTree The required child.
  */
 public BG_TTree GetChild(String child , int sep)
 {//Do not allow child start or end with a separator, except if the length is only one character.
 // Same path rules as Remove(String,int). For example, "x/y/z" returns child "z" of child "y" of
 // child "x".
 BG_TTree retval=null;
 if(iChildren== null) return retval;
 if(child.length()<1) return retval;
 String rest=child;
 if(rest.charAt(rest.length()-1)==sep) rest=rest.substring(0,rest.length()-1);
 if(rest.length()<1) return retval;
 if(rest.charAt(0)==sep)
 {
 	if(rest.length()<=1) return retval;
 	rest=rest.substring(1);
 }
 BG_TTree tree=this;
 do
 {
 	int ind=rest.indexOf(sep);
 	if(ind<0)
		return tree.GetChild(rest);
 	String sub=rest.substring(0,ind);
 	rest=rest.substring(ind+1);
    tree=tree.GetChild(sub);
  }
  while(tree!=null);
  return retval;
 }


 /**
 * Get a data  of a child of the current parent tree element, referenced hierarchically by key-names separated by the indicated separator.
 * @param child String.
 * @param sep int The character which defines the key based hierarchical structure.
 * @return Object The data of the required child.
 */
public Object GetDataOfChild(String child , int sep)
{
	// Returns null both when the path does not exist and when the child holds null data; the
	// caller cannot tell these apart.
	BG_TTree chld = GetChild(child, sep) ;
	if(chld != null)
		return chld.GetData() ;
	return null;
}

	public String toString()
	{
		return BG_THumanReadableOutputStream.AsString(this);
	}
 
 
 /**
  * Output is the child count as a UInt32, followed either by this node's data or by name/value
  * pairs in child order. With no children and null data, only the count 0 is written.
  */
 public final void BG_Pack(BG_IOutputStream BGOut) throws IOException
 {
	String[] chds = GetChildrenList();
	int ch=chds.length;
	BGOut.PushBG_TUInt32(ch);
	// Data is written only when there are no children, so the data of a node that has children
	// does not appear in the packed form.
	if(ch<=0 && iData != null)
	{
		BGOut.WriteObject(iData);
		return;
	}
	if(iChildren == null) return;
	
	for(int k=0;k<chds.length;k++)
	{
		String childName = chds[k] ;
		BGOut.WriteObject(childName);
		BG_TTree subTree = (BG_TTree)iChildren.get(childName);
		Object val;
		// A leaf child is flattened to its bare data, so unpacking brings it back as a new leaf
		// wrapping that data.
		if( subTree.IsLeaf() ) 
			val = subTree.GetData();
		else val = subTree;			
		
		// Null data is written as the BG_TAnyNull instance, so a value is always present after
		// each name.
		if(val == null)
		 BGOut.WriteObject(BG_TAnyNull.sInstance);
		else if( val instanceof BG_TAnyNull)
		 BGOut.WriteObject(val);
		else
		{
			BGOut.WriteBG_TAnyPrefix(val);
			BGOut.WriteObject(val);
			BGOut.WriteBG_TAnyPostfix();
		}
	}
	return;
 }// BG_Pack


 /**
  * The children table is replaced and iData is not touched. A count of 0, or one above
  * Integer.MAX_VALUE (negative after the int cast), leaves the node a leaf.
  */
 public final void BG_UnPack(BG_IInputStream BGIn)  throws IOException
 {
	int siz=(int) BGIn.PullBG_TUInt32();
	if(siz>0)
		iChildren = new Hashtable(5);
	else iChildren=null;
		 
	for(int i=0;i<siz;i++)
	{
		// Names must decode to String or the cast throws.
		String childName = (String) BGIn.ReadObject();
		Object obj = BGIn.ReadObject();
		if(obj instanceof BG_TTree)
		 AddChild( childName, (BG_TTree)obj);
		else
		 AddChild( childName, new BG_TTree(obj));
	}
	return;
 }//BG_UnPack 


	public void BG_WriteTo(PrintWriter s) throws IOException
	{

		BG_THumanReadableOutputStream  BGOut = new BG_THumanReadableOutputStream(s);
		// Only the children are printed, one "[ key ] = value" line each, in child order. This
		// node's own data is not printed.
		s.println();
		String indent = BGOut.IndentString();
		if(iChildren != null)
		{
			 String [] chds = GetChildrenList();
			 for(int k = 0;k<chds.length;k++)
			 {
			  String key = chds[k] ;
			  BG_TTree subTree = (BG_TTree)iChildren.get(key);
			  s.print(indent);s.print("[ "); BGOut.WriteObject(key, false);s.print(" ] = ");
			  if(subTree.IsLeaf())
			  {
				if(subTree.GetData() != null)
					BGOut.WriteObject(subTree.GetData() , false);
				else
		  			s.print("BG_TTree { }");
			  }
			  else 
			  {
				BGOut.WriteObject(subTree , false);
	   		  }
			  s.println();
			 }
		}

	}// BG_WriteTo

	/**
	 * Reads "[ key ] = value" entries until a '}', which is pushed back for the caller to consume.
	 * Entries are appended after any existing children, and a repeated key moves to the end. The
	 * table is created even if there are no entries, so the result is never a leaf.
	 */
	public void BG_ReadFrom ( StreamTokenizer s) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream BGIn = new BG_THumanReadableInputStream(s);
		boolean cont = true;int token;
		if(iChildren == null)
			iChildren = new Hashtable(5);

		while(cont)
		{ 
			  token=s.nextToken();  
			  switch(token)
			  {
			  	// '[' opens an entry. Newlines between entries are skipped, and EOF before '}'
			  	// throws.
			  	case '[':
			  		break;
			  	case StreamTokenizer.TT_EOF:
			  		throw new EOFException() ;
			  	case '\n':// allows multi lined trees
			  		break;
			  	case '}':
					s.pushBack();
					cont=false;
					break;
				default:
					throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadHashtable:UnExpected character <"+String.valueOf(s.ttype)+"> at line "+String.valueOf(s.lineno()));
			  }
			  if(! cont)
			  	break;
			  
			  Object key = BGIn.ReadObject();
			  token=s.nextToken();  
			  if(token != ']')
			  	throw new BG_EHRSyntaxError("ReadBG_TTree:Missing ] at line "+String.valueOf(s.lineno()));
			  token=s.nextToken();  
			  if(token != '=')
			  	throw new BG_EHRSyntaxError("ReadBG_TTree:Missing = at line "+String.valueOf(s.lineno()));
			  Object val = BGIn.ReadObject();
			  if(val instanceof BG_TTree)
		  	  {
		  		AddChild((String)key,(BG_TTree)val);
			  }
			  else
			  {
			  	AddChild((String)key,new BG_TTree(val));
			  }
		}//while
	}//BG_ReadFrom


	/**
	 * Compare this tree with another one, top-level child by top-level child.
	 * @param other BG_TTree The tree to compare with (null counts as an empty tree).
	 * @return List<String> The names of the top-level children whose subtrees differ:
	 * present in only one of the trees, or with other data or other children.
	 */
	public List<String> resembles(BG_TTree other)
	{
	// This tree's names come first, in its own order, followed by names found only in other. When
	// other is null, every name of this tree is returned.
	List<String> retval = new ArrayList<String>();
	String [] children = GetChildrenList();
	for(int i=0;i<children.length;i++)
	{
		if(other==null || !SameTree(GetChild(children[i]), other.GetChild(children[i])))
			retval.add(children[i]);
	}
	if(other!=null)
	{
		children = other.GetChildrenList();
		for(int i=0;i<children.length;i++)
		{
			if(GetChild(children[i])==null) retval.add(children[i]);
		}
	}
	return retval;
	}

	// Deep comparison of the data and the children of two subtrees.
	private static boolean SameTree(BG_TTree t1, BG_TTree t2)
	{
	// Two missing subtrees count as equal; one missing subtree counts as a difference.
	if(t1==null || t2==null) return t1==t2;
	Object d1 = t1.GetData();
	Object d2 = t2.GetData();
	// BG_TDataBlock values are compared by the content of their arrays, not by reference.
	if(d1 instanceof BG_TDataBlock && d2 instanceof BG_TDataBlock) {
		if(!java.util.Arrays.equals(((BG_TDataBlock)d1).GetData(), ((BG_TDataBlock)d2).GetData())) return false;
	} else if(d1==null ? d2!=null : !d1.equals(d2)) return false;
	String [] children = t1.GetChildrenList();
	// Children are matched by name and count, so two trees with the same children in a different
	// order compare equal.
	if(children.length != t2.GetChildrenList().length) return false;
	for(int i=0;i<children.length;i++)
	{
		if(!SameTree(t1.GetChild(children[i]), t2.GetChild(children[i]))) return false;
	}
	return true;
	}

	/**
	 * Copies into tgtTree every child path of srcTree that tgtTree lacks, recursively. Target
	 * children that already exist keep their data. New leaves share the source's data object,
	 * because the constructor stores the reference. A source child with an empty table arrives as
	 * a leaf, because no Add happens on it.
	 */
	public static void ImposeStructure(BG_TTree srcTree, BG_TTree tgtTree)
	{
	String [] children =srcTree.GetChildrenList();
	for(int i=0;i<children.length;i++)
	{
		BG_TTree sChild=srcTree.GetChild(children[i]);
		BG_TTree tChild=tgtTree.GetChild(children[i]);
		if(tChild==null)
		{
			if(sChild.IsLeaf())
				tgtTree.Add(children[i], new BG_TTree(sChild.GetData()));
			else
			{
				tChild=new BG_TTree(0);
				tgtTree.Add(children[i],tChild);
				ImposeStructure(sChild,tChild);
			}
		} 
		else
			ImposeStructure(sChild, tChild);
	}
	}

}// BG_TTree
