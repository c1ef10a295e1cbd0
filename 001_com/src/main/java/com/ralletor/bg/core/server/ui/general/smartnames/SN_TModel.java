package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;

/**
 * Model for smart names. Holds list with smart names.
 */
public class SN_TModel
{
	/***
	 * Reference to the bag.
	 */
	private T_TName iTName;

	/**
	 * ID of the current active text field.
	 */
	private int iActiveTxfID = -1;

	/**
	 * ID counter. Used to generate the TID's of the textfields.
	 */
	private int iID = 0;

	/**
	 * Collection of SN_IModelListeners that wait for events from this model.
	 */
	private ArrayList<SN_IModelListener> iModelListeners = new ArrayList<SN_IModelListener>(5);

	/**
	 * Flag to see, if actions have to be updated (next time they are retrieved).
	 */
	private boolean iUpdateActions = false;

	/**
	 * Collection of smart names.
	 */
	private SortVector iSmartNames;

	/**
	 * Hashtable. Key: the localised category of the smartnames. Elements:
	 * SNActions of the smartnames in that category. <br>
	 * Used to create the menu of smartnames and to retrieve the actions for a
	 * smartname.
	 */
	private Hashtable<String, SNAction[]> iSNActions;

	/**
	 * Flag to indicate, if configuring URL's is allowed.
	 */
	private boolean iURLAllowed = true;

	/**
	 * Allow hidden smart names in the model. They are shown when true.
	 */
	private boolean iAllowHiddenSmartNames = false;

	/**
	 * Constructor. Creates Smart_TModels with empty bag.
	 */
	public SN_TModel()
	{
	}

	/**
	 * Constructor. Creates Smart_TModels for given bag.
	 * 
	 * @param aBag The T_TName to retrieve the smart names from.
	 */
	public SN_TModel(T_TName aBag)
	{
		// aBag must not be null: SetTName reads its localisation files at once. Use the
		// no-argument constructor for a model with no bag, which yields an empty list.
		SetTName(aBag);
	}

	public boolean IsURLAllowed()
	{
		return iURLAllowed;
	}

	/**
	 * Sets new T_TName that needs to be retrieved. <br>
	 * This method reinitializes the model (giving up all the current smart names).
	 * 
	 * @param aBag The new T_TName
	 */
	public void SetTName(T_TName aBag)
	{
		SetTName(aBag, false);
	}

	/**
	 * Sets new T_TName that needs to be retrieved. <br>
	 * This method reinitializes the model (giving up all the current smart names).
	 * 
	 * @param aBag The new T_TName
	 * @param inAllowHiddenSmartNames allow hidden smart names in this model?
	 */
	public void SetTName(T_TName aBag, boolean inAllowHiddenSmartNames)
	{
		iTName = aBag;
		this.iAllowHiddenSmartNames = inAllowHiddenSmartNames;

		// The databases are added before listeners are notified, so the Loc.translate calls made
		// while building smart names and actions can use them.
		String[] locs = aBag.GetLocalizationFiles();
		for (int i = 0; i < locs.length; i++)
		{
			Loc.addDatabase(locs[i]); // make sure all relevant databases are
			// loaded
		}
		// reinitialize with different model
		iSmartNames = null; // null trigger in getSmartNames for initialization
		// Forces GetSmartNameActions to rebuild the category map from the new list instead of
		// returning the map of the previous bag.
		iUpdateActions = true;

		// tell interested parties, that the model has been rebuilt
		fireTNameChanged(aBag);
	}

	/**
	 * @return the T_TName
	 */
	public T_TName GetTName()
	{
		return iTName;
	}

	/**
	 * Initilizes the model: builds list of smart names. Simple SortVector
	 * currently holds these.
	 */
	private synchronized void initialize()
	{
		// Checked again under the lock because GetSmartNames tests iSmartNames without it, so only
		// the first thread builds the list.
		if (iSmartNames == null)
		{
			// A rebuilt list always invalidates the action map built from the previous one.
			iUpdateActions = true;
			CreateSmartNames(iAllowHiddenSmartNames);
		}
	}

	/**
	 * @return the list with smart names. <br>
	 *         If null; Lazy instantiation for this method!
	 */
	public SortVector GetSmartNames()
	{
		if (iSmartNames == null)
		{
			initialize();
		}
		return iSmartNames;
	}

	/**
	 * @return A map with the localised categories mapping onto the SNActions of
	 *         the smart names in that category.
	 */
	public Hashtable<String, SNAction[]> GetSmartNameActions()
	{
		if (iUpdateActions)
		{
			SortVector smartnames = GetSmartNames();
			if (smartnames != null)
			{
				iSNActions = new Hashtable<String, SNAction[]>();

				SmartName sn;
				SNAction[] acs, acs2;
				Iterator it = smartnames.iterator();
				while (it.hasNext())
				{
					sn = (SmartName) it.next();
					String cat = sn.getCategory();
					// Smart names without a category are grouped under "misc".
					if (cat == null) cat = "misc";
					String loc = Loc.translate("templates.categories." + cat);
					// When no translation exists, the key itself comes back. The raw category is
					// then used, e.g. category "text" with no entry "templates.categories.text"
					// gives the menu key "text".
					if (loc.equals("templates.categories." + cat))
						loc = cat;
					// Each category array grows by one per name, so actions within a category keep
					// the sorted order of the smart name list.
					if (iSNActions.containsKey(loc))
					{
						acs = iSNActions.get(loc);
						acs2 = new SNAction[acs.length + 1];
						System.arraycopy(acs, 0, acs2, 0, acs.length);
						acs2[acs.length] = new SNAction(sn);
						iSNActions.put(loc, acs2);
					}
					else
					{
						acs = new SNAction[1];
						acs[0] = new SNAction(sn);
						iSNActions.put(loc, acs);
					}
				}
			}
			else
				iSNActions = new Hashtable<String, SNAction[]>(0);
			// Until SetTName or initialize sets the flag again, the same map and SNAction objects
			// are returned. SetURLAllowed relies on that to update them in place.
			iUpdateActions = false;
		}

		return iSNActions;
	}

	/**
	 * Pass the selection of a SmartName on to all model listeners.
	 */
	public void SelectSN(SmartName snsel)
	{
		fireSNSelected(snsel);
	}

	/**
	 * The insert of the SmartName on the current active textfield. For this to
	 * function right, the active textfield has to be set beforehand via
	 * setActivetextField.
	 * 
	 * @param snsel The SmartName that must be added to the active textfield.
	 */
	public void InsertSN(SmartName snsel)
	{
		fireSNInserted(snsel);
	}

	/**
	 * Set the allowed state for configurable URL's.
	 */
	public void SetURLAllowed(boolean all)
	{
		iURLAllowed = all;

		fireURLAllowed(all);

		// The map is null until GetSmartNameActions first runs. Actions created later read
		// iURLAllowed in their constructor instead.
		if (iSNActions != null)
		{
			Iterator<SNAction[]> it = iSNActions.values().iterator();
			SNAction[] acs;
			while (it.hasNext())
			{
				acs = it.next();
				for (int i = 0; i < acs.length; i++)
				{
					acs[i].SetURLAllowed(all);
				}
			}
		}
	}

	/**
	 * Sets the tid as active textfield. This method simply remembers an int;
	 * inserted smart names are passed on to the listeners with this id.
	 */
	public void SetActiveTextField(int aTID)
	{
		iActiveTxfID = aTID;
	}

	/**
	 * @return The TID of the active textfield
	 */
	public int GetActiveTextField()
	{
		return iActiveTxfID;
	}

	/**
	 * For every request for a new TID, publish one and increment the current
	 * counter.
	 */
	public int GetNextTxfID()
	{
		// Post-increment: the first ID handed out is 0, so the initial -1 of iActiveTxfID never
		// matches a real text field.
		return iID++;
	}

	/**
	 * Finds the smartname with the given name in the bag and returns the smart
	 * name.
	 * 
	 * @param aName The name of the template that needs to be retrieved.
	 * @return The smartname or null if the smartname could not be found.
	 */
	public SmartName RetrieveSmartName(String aName)
	{
		// Throws NullPointerException when the model was built without a bag.
		if (GetTName().IsDefined(aName))
		{
			return convertToSmartName(aName);
		}
		else
		{
			return null;
		}
	}

	// - LISTENER HANDLING
	// * ************************************************************************

	/**
	 * Methode for the listeners of this templatemodel
	 */
	public void addSNModelListener(SN_IModelListener list)
	{
		// Duplicates are ignored, so a listener is notified once per event, in the order added.
		if (!iModelListeners.contains(list))
		{
			iModelListeners.add(list);
		}
	}

	/**
	 * Returns a arraylist contiaining all the modellisteners.
	 * 
	 * @return arraylist containing all the modellisteners
	 */
	private ArrayList<SN_IModelListener> getSNModelListeners()
	{
		return iModelListeners;
	}

	/**
	 * copies all the modellisteners of a given templatemodel to this templatemodel
	 * 
	 * @param model the model to copy the listeners from
	 */
	public void copyListeners(SN_TModel model)
	{
		// Only references are copied: each listener is then registered with both models.
		ArrayList<SN_IModelListener> listeners = model.getSNModelListeners();
		Iterator<SN_IModelListener> it = listeners.iterator();
		while (it.hasNext())
		{
			this.addSNModelListener(it.next());
		}
	}

	/**
	 * The remove of a modellistenr
	 */
	public void removeSNModelListener(SN_IModelListener list)
	{
		if (iModelListeners.contains(list))
		{
			iModelListeners.remove(list);
		}
	}

	/**
	 * The list is iterated directly. A listener that adds or removes listeners from inside a
	 * callback causes a ConcurrentModificationException. The same holds for all fire methods.
	 */
	protected void fireURLAllowed(boolean urlallowed)
	{
		Iterator<SN_IModelListener> it = iModelListeners.iterator();
		SN_IModelListener list;
		while (it.hasNext())
		{
			list = it.next();
			list.URLAllowed(urlallowed);
		}
	}

	/**
	 * Fire Smart name selection through all the listeners
	 * 
	 * @param inSmartName The selected smartname
	 */
	protected void fireSNSelected(SmartName inSmartName)
	{
		Iterator<SN_IModelListener> it = iModelListeners.iterator();
		SN_IModelListener list;
		while (it.hasNext())
		{
			list = it.next();
			list.SmartNameSelected(inSmartName);
		}
	}

	/**
	 * Fire Smart name insert through all the listeners.
	 * 
	 * @param inSmartName The selected smartname
	 */
	protected void fireSNInserted(SmartName inSmartName)
	{
		Iterator<SN_IModelListener> it = iModelListeners.iterator();
		SN_IModelListener list;
		while (it.hasNext())
		{
			list = it.next();
			list.SmartNameInserted(inSmartName, iActiveTxfID);
		}
	}

	/**
	 * We fire a TNames changed event to notify any listeners that the TNames has
	 * been rebuilt.
	 */
	protected void fireTNameChanged(T_TName aBag)
	{
		Iterator<SN_IModelListener> it = iModelListeners.iterator();
		SN_IModelListener list;
		while (it.hasNext())
		{
			list = it.next();
			list.TNameChanged(aBag);
		}
	}

	// - HELPER METHODS
	// * ************************************************************************

	/**
	 * Retrieves the smartnames from the given bag. Obsolete smartnames are
	 * skipped, and hidden ones too unless they are allowed.
	 */
	private void CreateSmartNames(boolean inAllowHiddenSmartNames)
	{
		if (iTName == null)
		{
			iSmartNames = new SortVector(new SmartName.SmartNameCompare());
			return;
		}

		String[] smartnames = iTName.GetAllKeys();
		iSmartNames = new SortVector(new SmartName.SmartNameCompare(), smartnames.length);

		for (int i = 0; i < smartnames.length; i++)
		{
			String key = smartnames[i];

			try
			{
				String category = iTName.GetCategory(key);

				// Obsolete names are dropped even when hidden names are allowed.
				if ("obsolete".equals(category))
				{
					continue;
				}

				if (!inAllowHiddenSmartNames)
				{
					String visibility = iTName.GetVisibility(key);
					// Visibility "0" marks a hidden name. It is only consulted when hidden names
					// are not allowed.
					if ("0".equals(visibility))
					{
						continue;
					}
				}
			}
			catch (T_ENoSuchKeyException e)
			{
				// A key that cannot be looked up is logged and left out of the list instead of
				// aborting the whole build.
				e.printStackTrace();
				continue;
			}

			SmartName templ = convertToSmartName(key);
			iSmartNames.addElement(templ);
		}

		// bag names are not sorted a-z, so sort them here
		iSmartNames.Sort();
	}

	/**
	 * Converts bag entry to SmartName.
	 * @param aKey the key of the bag entry
	 * @return the SmartName for the entry
	 */
	private SmartName convertToSmartName(String aKey)
	{
		// category
		String category = "";
		// Each property is read on its own and falls back to a default on failure, so one bad
		// property never drops the smart name.
		try
		{
			category = iTName.GetCategory(aKey);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// type
		Byte type = T_TName.sTable;
		try
		{
			type = iTName.GetType(aKey);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// type UI - overrides the type when present
		Byte typeui = iTName.GetTypeUI(aKey);
		// A UI type, when present, replaces both the stored type and the sTable fallback.
		if (typeui != null)
		{
			type = typeui;
		}

		// format
		String format = null;
		try
		{
			format = iTName.GetFormat(aKey);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The format is never null in the resulting SmartName.
			if (format == null)
			{
				format = "";
			}
		}

		// localised
		String localised = null;
		try
		{
			// if not known get localised from user or default
			localised = iTName.GetLocalised(aKey);
			// Display name precedence: stored localised name, then user info, then the translated
			// localisation key, and finally the key itself. A localisation of "null" or "" counts
			// as absent.
			if (localised == null)
			{
				String userInfo = iTName.GetUserInfo(aKey);
				if (userInfo != null)
				{
					localised = userInfo;
				}
			}
			if (localised == null)
			{
				String loc = iTName.GetLocalization(aKey);
				if (loc != null && !loc.equals("null") && !loc.equals(""))
				{
					localised = Loc.translate(loc);
					// Caches the translation in the bag, so the next conversion of this key takes
					// the first branch.
					iTName.SetLocalised(aKey, localised);
				}
				else localised = aKey;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Also covers an exception thrown before any fallback was reached: the display name is
			// never null.
			if (localised == null)
			{
				localised = aKey;
			}
		}

		// description
		String descr = null;
		try
		{
			// user description overrules template description if present
			String userDescription = iTName.GetUserDescription(aKey);
			if (userDescription != null)
			{
				descr = userDescription;
			}
			if (descr == null)
			{
				String des = iTName.GetDescription(aKey);
				descr = Loc.translate(des);
				// An unchanged result means no translation was found, so the display name is shown
				// instead of the raw description text.
				if (descr == null)
				{
					descr = "";
				}
				else if (descr.equals(des)) descr = localised;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			descr = "";
		}

		return new SmartName(aKey, category, type, localised, format, descr, false);
	}

	// - INNER CLASSES
	// * ************************************************************************
	private class SNAction extends AbstractAction
	{

		SmartName iSmartName;

		SNAction(SmartName sn)
		{
			super(sn.getLoc());
			this.iSmartName = sn;
			// New actions start with the model's current URL state; SetURLAllowed only reaches
			// actions already in the map.
			if (!iURLAllowed) SetURLAllowed(false);
		}

		public void actionPerformed(ActionEvent ev)
		{
			InsertSN(iSmartName);

		}

		public void SetURLAllowed(boolean all)
		{
			// only URL smart names depend on the allowed state
			this.setEnabled(all || (!this.iSmartName.getStrType().equals(SmartName.sURL)));
		}
	}
}
