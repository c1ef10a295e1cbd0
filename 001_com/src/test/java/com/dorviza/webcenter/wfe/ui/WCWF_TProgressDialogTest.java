package com.dorviza.webcenter.wfe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WCWF_TProgressDialogTest {

	@Test
	public void showsEachLoadingStepSetFromAWorkerThread() throws Exception {
		JFrame frame = new JFrame();
		WCWF_TProgressMonitor monitor = new WCWF_TProgressMonitor(100, true);
		WCWF_TProgressDialog dialog = new WCWF_TProgressDialog(frame, monitor);
		try {
			monitor.setCurrent("Fetching task types", 10);
			monitor.setCurrent("Fetching resources", 20);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			assertEquals("Fetching resources", find(dialog.getContentPane(), JLabel.class).getText());
			JProgressBar bar = find(dialog.getContentPane(), JProgressBar.class);
			assertEquals(20, bar.getValue());
			assertTrue(bar.isIndeterminate());
		} finally {
			dialog.dispose();
			frame.dispose();
		}
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
