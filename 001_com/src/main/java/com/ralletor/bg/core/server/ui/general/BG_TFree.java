package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
* <pre>
* CLASS: BG_TFree
* 
* FUNCTION:
*	 global way on freeing resources of objects that manage certain queues or listeners
* 
* </pre>
*/

public abstract class BG_TFree {
		/** dummy private constructor */
	private BG_TFree() {}
	
	/**
	 * Depth first: children are freed before this container removes them, and a Window is disposed
	 * last. Any Throwable silently ends the walk and leaves the rest attached.
	 */
	public static void BGFree(Container cont){
		try{
			Component[] comps = cont.getComponents();
			for (int i=0;i<comps.length;i++){
				Component comp = comps[i];
				if (comp!=null){
					if (comp instanceof Container) BGFree((Container)comp);
					if (comp instanceof BG_IFreeable) ((BG_IFreeable)comp).BGFree();
					if (comp instanceof JComponent){
						JComponent jcomp = (JComponent)comp;
						KeyStroke[] ks = jcomp.getRegisteredKeyStrokes();
						for (int j=0;j<ks.length;j++) 
							jcomp.unregisterKeyboardAction(ks[j]);
					}
					// comps was taken before the loop, so removing from cont does not shift the
					// indices being walked.
					cont.remove(comp);
				}
			}
			if (cont instanceof Window) ((Window)cont).dispose();
		}catch (Throwable e){
		}
	}
	
}
