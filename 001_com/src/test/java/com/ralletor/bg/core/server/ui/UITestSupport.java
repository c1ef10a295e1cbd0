package com.ralletor.bg.core.server.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Helpers of the toolkit's GUI tests: run on the event thread, find windows and components. */
public class UITestSupport {
	/**
	 * Runs the call on the event thread and waits. invokeAndWait throws an Error if it is called
	 * from the event thread itself. Exceptions are rethrown here. Errors, including failed
	 * asserts, come back wrapped in an InvocationTargetException.
	 */
	public static <T> T onEDT(Callable<T> inCall) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(inCall.call());
			}
			catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** waits until a showing window of the class appears */
	public static <T extends Window> T waitForWindow(Class<T> inClass) throws Exception {
		return waitForWindow(inClass, w -> true);
	}

	/** waits until a showing window of the class that the test accepts appears */
	public static <T extends Window> T waitForWindow(Class<T> inClass, Predicate<T> inTest) throws Exception {
		// 200 tries with 25 ms between them means a window has about 5 seconds to appear.
		for (int i = 0; i < 200; i++) {
			// The window list and isShowing are read on the event thread.
			T found = onEDT(() -> {
				for (Window w : Window.getWindows())
					if (inClass.isInstance(w) && w.isShowing() && inTest.test(inClass.cast(w)))
						return inClass.cast(w);
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(25);
		}
		throw new AssertionError("no " + inClass.getSimpleName() + " appeared");
	}

	/**
	 * Searches depth first in component order and returns the first match, or null. The root
	 * itself and other windows are never checked.
	 */
	public static <T> T find(Container inRoot, Class<T> inClass) {
		for (Component c : inRoot.getComponents()) {
			if (inClass.isInstance(c))
				return inClass.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, inClass);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Same search, but for a button whose text equals inText exactly.
	 */
	public static AbstractButton findButton(Container inRoot, String inText) {
		for (Component c : inRoot.getComponents()) {
			if (c instanceof AbstractButton && inText.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = findButton((Container) c, inText);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** clicks the button on the event thread without waiting, for buttons that open a modal dialog */
	public static void clickLater(AbstractButton inButton) {
		SwingUtilities.invokeLater(() -> inButton.doClick());
	}
}
