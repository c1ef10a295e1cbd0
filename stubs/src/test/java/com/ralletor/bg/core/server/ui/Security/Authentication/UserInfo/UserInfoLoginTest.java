package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TStandInServer;
import com.ralletor.bg.core.server.bgmware.BGM_TTestDaemon;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.logonsrv.Logon_TServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** the login dialog: UserInfo.whoAmI shows LoginWindow, which logs on at the logon server stand-in */
public class UserInfoLoginTest
{
	private String iHost;

	private static Component Find(Container c, Class cl) {
		for (Component child : c.getComponents()) {
			if (cl.isInstance(child) && !(child instanceof JPasswordField && cl == JTextField.class)) {
				return child;
			}
			if (child instanceof Container && !(child instanceof JComboBox)) {
				Component found = Find((Container) child, cl);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void WhoAmIAsksTheUserToLogOn() throws Exception {
		BGM_TTestDaemon.Start();
		BGM_TServer logon = new BGM_TStandInServer("LogonServer", "logon.port", 0, new Logon_TServer(new File("logon.users")));
		try {
			assertTrue(BGM_TTestDaemon.WaitRegistered("LogonServer", true));
			Context.setContext(new IContext() {
				public boolean isApplet() { return false; }
				public boolean isApplication() { return true; }
				public String getParameter(String name) { return null; }
				public URL getDocumentBase() { return null; }
				public URL getCodeBase() { return null; }
				public Properties getBGProperties() { return new Properties(); }
				public String getServerHost() { return iHost; }
				public void setServerHost(String host) { iHost = host; }
			});
			final BG_TUserInfo[] who = new BG_TUserInfo[1];
			Thread app = new Thread() {
				public void run() {
					try {
						who[0] = UserInfo.whoAmI(null);
					} catch (UserInfoException e) {
						e.printStackTrace();
					}
				}
			};
			app.start();
			LoginWindow w = null;
			for (int i = 0; i < 100 && w == null; i++) {
				Thread.sleep(100);
				for (Window win : Window.getWindows()) {
					if (win instanceof LoginWindow && win.isShowing()) {
						w = (LoginWindow) win;
					}
				}
			}
			assertNotNull("the login dialog shows", w);
			final LoginWindow dlg = w;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JTextField) Find(dlg.getContentPane(), JTextField.class)).setText("admin");
					((JPasswordField) Find(dlg.getContentPane(), JPasswordField.class)).setText("admin");
					((JComboBox) Find(dlg.getContentPane(), JComboBox.class)).setSelectedItem("127.0.0.1");
					dlg.getRootPane().getDefaultButton().doClick();
				}
			});
			app.join(10000);
			assertFalse(app.isAlive());
			assertEquals("Administrator (127.0.0.1)", who[0].toUIString());
			assertEquals(who[0], UserInfo.Who());
			assertEquals("127.0.0.1", iHost);
			assertTrue(UserInfo.GetLogonServer().IsAdministrator());
		} finally {
			logon.Destroy();
			BGM_TTestDaemon.WaitRegistered("LogonServer", false);
		}
	}
}
