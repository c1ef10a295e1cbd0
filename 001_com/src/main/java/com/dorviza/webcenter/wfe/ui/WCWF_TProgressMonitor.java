package com.dorviza.webcenter.wfe.ui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the progress of a long step (the current status text and value out of a total) and tells its
 * listeners, such as WCWF_TProgressDialog, when it changes.
 */
public class WCWF_TProgressMonitor {

	private int iTotal;
	private boolean iIndeterminate;
	private int iCurrent = 0;
	private String iStatus = "";
	private ArrayList<ChangeListener> iListeners = new ArrayList<ChangeListener>();

	public WCWF_TProgressMonitor(int total, boolean indeterminate) {
		iTotal = total;
		iIndeterminate = indeterminate;
	}

	/**
	 * Status and value change together, and listeners are called on the caller's thread while the
	 * monitor's lock is held.
	 */
	public synchronized void setCurrent(String status, int current) {
		iStatus = status;
		iCurrent = current;
		fireChange();
	}

	public int getTotal() {
		return iTotal;
	}

	public int getCurrent() {
		return iCurrent;
	}

	public String getStatus() {
		return iStatus;
	}

	public boolean isIndeterminate() {
		return iIndeterminate;
	}

	public void addChangeListener(ChangeListener l) {
		iListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		iListeners.remove(l);
	}

	private void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		// Iterates over a copy, so a listener may remove itself while being notified, as
		// WCWF_TProgressDialog.dispose does.
		for (ChangeListener l : new ArrayList<ChangeListener>(iListeners))
			l.stateChanged(e);
	}
}
