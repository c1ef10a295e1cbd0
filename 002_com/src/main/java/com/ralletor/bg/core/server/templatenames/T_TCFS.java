/*
 * Loads template name definitions from the configuration server into a T_TName and returns how
 * many were defined. The main FillTempl reads under "/Resources/<appl>/<tree>", with tree
 * defaulting to "TemplateNames", taking either every child set or one named set. Each set's data
 * is a comma-separated list of resource paths below "/Resources/", and each path is fetched and
 * passed to templ.Define. A set whose name starts with "user" also registers each path as a
 * variable set. The shorter overloads pass a null category and sFilterNone, and FillTempl2
 * prefixes its category.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public abstract class T_TCFS {
	/*
	 **************************************************************************
	 * Constants
	 **************************************************************************
	 */
	private static final String sResources = "/Resources/";
	/*
	 **************************************************************************
	 * Constructors
	 **************************************************************************
	 */
	private T_TCFS () {}
	/*
	 **************************************************************************
	 * Public Methods
	 **************************************************************************
	 */
	public static int FillTempl(T_TName templ, CFS_TProxy cfs, String appl,
			String tree, String set, String key, String fcat, Byte filter) {

		int retval = 0;

		// A null template or proxy returns 0 without contacting the server.
		if (templ != null && cfs != null) {
			String tre;
			String app = appl;
			String fullRes;
			String TN_Resource = null;
			String rs[];

			if (tree != null)
				tre = tree;
			else
				tre = "TemplateNames";

			// Example: appl "App", set null reads "/Resources/App/TemplateNames"; a child with
			// data "A/x,B/y" leads to fetching "/Resources/A/x" and "/Resources/B/y".
			if (set == null) { // try to find all
				BG_TTree globalNames = null;
				try {
					globalNames =
						(BG_TTree)cfs.Get(sResources + app + "/" + tre);
				} catch(Throwable e) {}
				String[] ns = null;

				if (globalNames != null)
					ns = globalNames.GetChildrenList();
				else
					ns = new String[0]; // create an empty array

				for (int i = 0; i < ns.length; i++) {
					boolean varSet = false;

					// The try wraps one child, so an error skips the remaining paths of that set
					// but the next set is still processed.
					try {
						TN_Resource =
							(String)globalNames.GetDataOfChild(ns[i], '/');
						if (TN_Resource != null) {
							if (ns[i].startsWith("user"))
								varSet = true;

							rs = TN_Resource.split(",");

							for (int j = 0; j < rs.length; j++) {
								fullRes = sResources + rs[j];
								BG_TTree tNames = (BG_TTree)cfs.Get(fullRes);
								if (varSet) {
									templ.AddVariableSet(fullRes);
								}
								// Define returns the number of names it added, which is summed
								// into the result.
								retval += templ.Define(tNames, fcat, filter, null);
							}
						}
					} catch(Throwable e) {}
				}
				
			} else { // params contains a set and optionally a key
				boolean varSet = false;
				try {

					// With a set given, the set's own data is the comma-separated resource list.
					TN_Resource =
						(String)cfs.Get(sResources + app + "/" + tre
								+ "/" + set);
				} catch(Throwable e) {
				}

				if (TN_Resource != null) {
					if (set.startsWith("user"))
						varSet = true;

					try {
						rs = TN_Resource.split(",");

						for(int j = 0; j < rs.length; j++) {
							fullRes = sResources + rs[j];
							if (varSet) {
								templ.AddVariableSet(fullRes);
							}

							// Without a key every name in each resource is defined; with a key
							// only that child of each resource is, counting one per successful
							// Define.
							if (key == null) {
								BG_TTree tNames = (BG_TTree)cfs.Get(fullRes);
								retval += templ.Define(tNames, fcat, null);
							} else {
								BG_TTree tName = (BG_TTree)cfs.Get(fullRes + "/" + key);
								if (templ.Define(key, tName, fcat, filter, null))
									retval++;
							}
						}
					} catch(Throwable e) {
					}
				}
			}
		}
		return retval;
	}

	public static int FillTempl(T_TName templ, CFS_TProxy cfs, String appl,
			String tree, String set, String key, String fcat) {

		return FillTempl(templ, cfs, appl, tree, set, key, fcat, T_TName.sFilterNone);
	}

	public static int FillTempl(T_TName templ, CFS_TProxy cfs, String appl,
			String tree, String set, String key) {

		return FillTempl(templ, cfs, appl, tree, set, key, null, T_TName.sFilterNone);
	}

	/**
	 * special version of FillTempl to support TemplateNames under TempHandler
	 *
	 */
	public static int FillTempl2(T_TName templ, CFS_TProxy cfs, String appl,
			String tree, String set, String key, String exclCat) {

		// Example: exclCat "X" gives fcat "@exclcat@,X"; a null exclCat gives a null category.
		String fcat = (exclCat != null ? "@exclcat@," + exclCat : null);
		return FillTempl(templ, cfs, appl, tree, set, key, fcat, T_TName.sFilterNone);
	}

}
