/*
 * Checks the progress dialog once the shared test view has loaded: it is hidden, shows the last
 * loading step, and its bar is indeterminate.
 */
package com.dorviza.webcenter.wfe.ui;

import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.find;
import static com.dorviza.webcenter.wfe.ui.WCWF_TTestView.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

public class WCWF_TProgressDialogTest {

	@Test
	public void theViewShowsItsLoadingStepsInTheProgressDialogAndHidesItOnceLoaded() throws Exception {
		WCWF_TTestView.open();
		onEdt(() -> {
			WCWF_TProgressDialog dialog = null;
			// All open windows are searched and the last progress dialog found wins; with none,
			// dialog stays null and the next line fails.
			for (Window w : Window.getWindows())
				if (w instanceof WCWF_TProgressDialog)
					dialog = (WCWF_TProgressDialog) w;
			assertFalse(dialog.isVisible());
			assertEquals("the last step, set from the loading thread", "wfloading.fetchingresources",
					find(dialog, JLabel.class).getText());
			assertTrue(find(dialog, JProgressBar.class).isIndeterminate());
			return null;
		});
	}
}
