/*
 * Checks the answers of the message box calls by running each call on a worker thread and pressing
 * a button of the dialog it shows. answer submits the call, waits for the dialog to show, then
 * clicks or closes it on the event thread and returns the call's result. One owner frame is shared
 * by all tests.
 */
package com.ralletor.bg.core.server.ui.Message;

import static com.ralletor.bg.core.server.ui.UITestSupport.*;
import static org.junit.Assert.*;

import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MsgTest {
	/**
	 * Shown once before all tests and disposed after them; every message box uses it as owner.
	 */
	private static JFrame sOwner;
	/**
	 * A message box call does not return until it is answered, so it runs here rather than on the
	 * test thread. With one thread, the calls run one at a time.
	 */
	private static ExecutorService sCaller = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void setUp() throws Exception {
		sOwner = onEDT(() -> {
			JFrame f = new JFrame("owner");
			f.setSize(200, 100);
			f.setVisible(true);
			return f;
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		onEDT(() -> {
			sOwner.dispose();
			return null;
		});
		// shutdownNow interrupts a call that never returned.
		sCaller.shutdownNow();
	}

	/** shows a message box from another thread, presses one of its buttons and returns the answer */
	private static <T> T answer(Callable<T> inMessageBox, Function<BG_TAlertDialog, JButton> inButton) throws Exception {
		// The call is started first; waitForWindow then polls until the dialog it opens is
		// showing.
		Future<T> result = sCaller.submit(inMessageBox);
		BG_TAlertDialog dialog = waitForWindow(BG_TAlertDialog.class);
		onEDT(() -> {
			// A null button means the window is closed through a WINDOW_CLOSING event instead of a
			// click.
			if (inButton == null)
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			else
				inButton.apply(dialog).doClick();
			return null;
		});
		// If the call does not return within five seconds, get throws a TimeoutException.
		return result.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void yesNoCancelReturnsTheButtonPressed() throws Exception {
		int answer = answer(() -> Msg.yesnocancel(sOwner, "Save the workflow?", "Changes that are not saved are lost."),
				BG_TAlertDialog::getNoButton);
		assertEquals(Msg.NO, answer);
	}

	@Test
	public void everyButtonAndClosingTheWindowGiveTheirAnswer() throws Exception {
		assertEquals(Msg.YES, (int) answer(() -> Msg.yesnoc(sOwner, "delete.node"), BG_TAlertDialog::getYesButton));
		assertEquals(Msg.CANCEL, (int) answer(() -> Msg.yesnoc(sOwner, "delete.node"), BG_TAlertDialog::getCancelButton));
		// Closing a yes/no/cancel box answers CANCEL.
		assertEquals(Msg.CANCEL, (int) answer(() -> Msg.yesnocancel(sOwner, "Save?", null), null));
		assertEquals(Msg.YES, (int) answer(() -> Msg.yesc(sOwner, "Delete?", "It cannot be undone."), BG_TAlertDialog::getYesButton));
		// yesno offers yes and cancel: cancel and closing answer no
		assertEquals(Msg.NO, (int) answer(() -> Msg.yesno(sOwner, "delete.node"), BG_TAlertDialog::getCancelButton));
		assertEquals(Msg.NO, (int) answer(() -> Msg.yesno(sOwner, "delete.node"), null));
		// a message only closes
		assertNull(answer(() -> {
			Msg.err(sOwner, "Could not save", "The server went away.");
			return null;
		}, BG_TAlertDialog::getYesButton));
	}
}
