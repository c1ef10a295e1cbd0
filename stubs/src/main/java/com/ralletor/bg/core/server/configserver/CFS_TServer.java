/*
 * Stand-in for the config server "CFS" of the BG middleware, the server that CFS_TProxy talks to.
 * Its tree is read from a BG human-readable tree file (BG_TTree { [ "key" ] = value ... }) and kept in
 * memory; writes change that tree, not the file. Paths are keys separated by '/'.
 *   [] (Get)    the value at a path; a branch answers its subtree
 *   Retrieve    as Get, but nothing (null) where Get answers CFS_EIllegalPath or CFS_EValueNotSet
 *   Expand      the full paths of all the leaves under a path
 *   KeysAt      the names of the children at a path
 *   KeyInfo     Name, Path, Leaf, Children and the value's Type
 *   SetAt, SetAtNoNotify   set the value at a path, making the branches on the way
 *   BranchAt    make an empty key at a path;  Delete  remove a path;  ServerTreeName  the file's name
 * A missing path answers CFS_EIllegalPath, a key without a value CFS_EValueNotSet.
 * Registers as "CFS" with bgmd; port: the setting cfs.port (0 or unset: a free port in 8100-8999).
 *   java -Dcfs.port=0 -cp ... com.ralletor.bg.core.server.configserver.CFS_TServer stubs/cfs.tree
 */
package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class CFS_TServer implements BGM_IHandler
{
	private static final int sSep = BG_TTree.sCFSSeparator;
	private BG_TTree iTree;
	private String iTreeName;

	public CFS_TServer(File treeFile) throws Exception {
		InputStream in = new FileInputStream(treeFile);
		try {
			iTree = (BG_TTree) new BG_THumanReadableInputStream(in).ReadObject();
		} finally {
			in.close();
		}
		iTreeName = treeFile.getName();
	}

	public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception {
		String m = (String) aRequest.get("M");
		String path = (String) aRequest.get("P1");
		if ("ServerTreeName".equals(m)) {
			return iTreeName;
		}
		if ("[]".equals(m)) {
			BG_TTree node = Node(path);
			if (!node.IsLeaf()) {
				return node;
			}
			if (node.GetData() == null) {
				throw BGM_TStandInServer.Exc("CFS_EValueNotSet", "no value at " + path);
			}
			return node.GetData();
		}
		if ("Retrieve".equals(m)) {
			BG_TTree node = iTree.GetChild(Strip(path), sSep);
			if (node == null || !node.IsLeaf()) {
				return node;
			}
			return node.GetData();
		}
		if ("Expand".equals(m)) {
			BG_TList retval = new BG_TList();
			AddLeaves(retval, Strip(path), Node(path));
			return retval;
		}
		if ("KeysAt".equals(m)) {
			BG_TList retval = new BG_TList();
			String[] keys = Node(path).GetChildrenList();
			for (int i = 0; i < keys.length; i++) {
				retval.addElement(keys[i]);
			}
			return retval;
		}
		if ("KeyInfo".equals(m)) {
			BG_TTree node = Node(path);
			Hashtable retval = new Hashtable(5);
			String p = Strip(path);
			retval.put("Name", p.substring(p.lastIndexOf(sSep) + 1));
			retval.put("Path", p);
			retval.put("Leaf", Boolean.valueOf(node.IsLeaf()));
			retval.put("Children", Integer.valueOf(node.GetChildrenList().length));
			if (node.IsLeaf() && node.GetData() != null) {
				retval.put("Type", node.GetData().getClass().getSimpleName());
			}
			return retval;
		}
		if ("SetAt".equals(m) || "SetAtNoNotify".equals(m)) {
			Object value = aRequest.get("P2");
			Put(path, value instanceof BG_TTree ? (BG_TTree) value : new BG_TTree(value));
			return Boolean.TRUE;
		}
		if ("BranchAt".equals(m)) {
			if (iTree.GetChild(Strip(path), sSep) == null) {
				Put(path, new BG_TTree());
			}
			return Boolean.TRUE;
		}
		if ("Delete".equals(m)) {
			Node(path);
			iTree.Remove(Strip(path), sSep);
			return Boolean.TRUE;
		}
		throw BGM_TStandInServer.Exc("CFS_EConfigException", "CFS stand-in: no method " + m);
	}

	private static String Strip(String path) {
		String retval = path;
		while (retval.startsWith("/")) {
			retval = retval.substring(1);
		}
		while (retval.endsWith("/")) {
			retval = retval.substring(0, retval.length() - 1);
		}
		return retval;
	}

	private BG_TTree Node(String path) throws Exception {
		String p = Strip(path);
		BG_TTree retval = p.length() == 0 ? iTree : iTree.GetChild(p, sSep);
		if (retval == null) {
			throw BGM_TStandInServer.Exc("CFS_EIllegalPath", "no key " + path);
		}
		return retval;
	}

	/** puts a node at a path, making the branches on the way */
	private void Put(String path, BG_TTree node) throws Exception {
		String[] keys = Strip(path).split("/");
		BG_TTree parent = iTree;
		for (int i = 0; i < keys.length - 1; i++) {
			BG_TTree child = parent.GetChild(keys[i]);
			if (child == null || (child.IsLeaf() && child.GetData() != null)) {
				child = new BG_TTree();
				parent.Add(keys[i], child);
			}
			parent = child;
		}
		parent.Add(keys[keys.length - 1], node);
	}

	private static void AddLeaves(BG_TList list, String path, BG_TTree node) {
		String[] keys = node.GetChildrenList();
		if (keys.length == 0) {
			list.addElement(path);
		}
		for (int i = 0; i < keys.length; i++) {
			AddLeaves(list, path.length() == 0 ? keys[i] : path + "/" + keys[i], node.GetChild(keys[i]));
		}
	}

	public static void main(String[] args) throws Exception {
		CFS_TServer cfs = new CFS_TServer(new File(args.length > 0 ? args[0] : "stubs/cfs.tree"));
		new BGM_TStandInServer("CFS", "cfs.port", 0, cfs).Serve();
	}
}
