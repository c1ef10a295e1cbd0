package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.utlos.OS_IUtils;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JWindow;

public abstract class BGUtilities {

	/**
	 * Set by OSUtilsInitialize on the first delegating call and reused afterwards; if loading
	 * fails it stays null, and the delegating methods then return null or false or do nothing.
	 */
	private static OS_IUtils sOSUtils = null;
	
	/**
	 * Monitor that serializes properties-file access inside this JVM; the FileLock taken under it
	 * covers other processes.
	 */
	private static final Byte sBGPropsLock = new Byte((byte)5);
	/**
	 * Key under which ParseRAFFile collects lines that match no pattern, so SetPropsInBGPropsFile
	 * can write them back unchanged ahead of the known entries.
	 */
	private static final String sNoMatch = "_NO_MATCH_";
	/**
	 * The pattern sources double as keys in the table ParseRAFFile returns, and each has one group
	 * capturing the value after '='. Index 0 is the active server, 1 holds commented former
	 * servers and 2 holds commented host#user entries. Because matches() needs the whole line, a
	 * commented "#bg.server" line never matches entry 0.
	 */
	private static final String[] sBGProps = {	
							    				"bg\\.server\\s*=\\s*(.*)", 				// bg.server=
												"#bg\\.server\\s*=\\s*(.*)",				// #bg.server=
												"#last.user\\s*=\\s*(.*)"				// #last.user=
									  	};
	/**
	 * Local host name, resolved once and reused; "unknown" if resolution fails.
	 */
	private static String sCltName = null;
	  
	/**
	 * Returns the component itself if it is a Window, else its nearest Window ancestor. If the
	 * walk reaches the top without one, it returns the last applet seen, which is the outermost,
	 * or null.
	 */
	public static final Component WOAForComponent( Component aComponent ) {
		
	    if (aComponent != null && aComponent instanceof java.awt.Window ) {
	      return aComponent;
	    }
	    Component    cand = null;
	    Container	 p = aComponent.getParent();
	    
	    while ( p != null ) {
	      if ( p instanceof java.awt.Window ) {
	        return p;
	      }
	      if ( p instanceof java.applet.Applet ) {
	        // remember the applet as fallback if no window is found
	        cand = p;
	      }
	      p = p.getParent();
	    }
	    return cand;
	}
	
	/**
	 * Climbs parents to the first Frame. On reaching a JPopupMenu it jumps to the popup's invoker,
	 * so a menu item resolves to the frame of the component that opened the menu; returns null if
	 * no frame is found.
	 */
	public static final java.awt.Frame FrameForComponent( Component aComponent ) {
		
	    if (aComponent != null && aComponent instanceof java.awt.Frame ) {
	      return (java.awt.Frame ) aComponent;
	    }
	    Container	p = aComponent.getParent();
	    
	    while ( p != null ) {
	      if ( p instanceof java.awt.Frame ) {
	        return (java.awt.Frame ) p;
	      } else if ( p instanceof JPopupMenu ) {
	    	  Component c = ( (JPopupMenu)p ).getInvoker();
	    	  // An invoker that is not a Container ends the walk with null.
	    	  p = c instanceof Container ? (Container)c : null;
	      } else {
	    	  p = p.getParent();
	      }
	    }
	    return null;
	}

	/**
	 * Same walk as FrameForComponent but stops at any Window, so a component inside a dialog
	 * yields the dialog.
	 */
	public static final Window WindowForComponent( Component aComponent ) {
		
	    if (aComponent != null && aComponent instanceof java.awt.Window ) {
	      return (Window ) aComponent;
	    }
	    Container	p = aComponent.getParent();
	    
	    while ( p != null ) {
	      if ( p instanceof java.awt.Window ) {
	        return (Window ) p;
	      } else if ( p instanceof JPopupMenu ) {
	    	  Component c = ( (JPopupMenu)p ).getInvoker();
	    	  p = c instanceof Container ? (Container)c : null;
	      } else {
	    	  p = p.getParent();
	      }
	    }
	    return null;
	}
	
	/**
	 * Searches only the window that holds aComponent; for a JWindow the search starts at the
	 * content pane. Returns null when there is no window or no instance of cl.
	 */
	public static final Component FindFirstCompInSameWin( Component aComponent, Class cl ) {
		
		Component retval = null;
		Window win = WindowForComponent( aComponent );
		if ( win != null ) {
			Container cont = win;
			if ( win instanceof JWindow ) {
				cont = ((JWindow) win).getContentPane();
			}
			retval = FindFirstChild( cont, cl );
		}
		return retval;
	}
	
	/**
	 * Pre-order depth-first search: a child is tested before its own subtree, and an earlier
	 * sibling's whole subtree before later siblings. The loop condition stops at the first hit.
	 */
	private static Component FindFirstChild(Container cont, Class cl) {
		
		Component retval = null;
		for ( int i = 0; retval == null && i < cont.getComponentCount(); ++i ) {
			Component c = cont.getComponent( i );
			if ( cl.isInstance( c ) ) {
				retval = c;
			} else if ( c instanceof Container ) {
				retval = FindFirstChild( (Container)c, cl );
			}
		}
		return retval;
	}
	

	// ####  Enabling/disabling swing-Components recursively
	public static final void setEnabled( Component component, boolean enabled ) {
	  // Children are visited last to first, and recursion goes only below JComponents, so children
	  // of plain AWT containers keep their state.
	  if ( component != null ) {
		  component.setEnabled( enabled );
		  if( component instanceof JComponent ) {
			  JComponent parent = (JComponent)component;
			  for( int index = parent.getComponentCount() - 1; index >= 0; index -- ) {
				  Component child = parent.getComponent( index );
				  if ( child != null ) {
					  setEnabled( child, enabled );
				  }
			  }
		  }
	  }
	}
	
	public static void commitWindow( Window inWindow ) {

		BG_TSwingUtilities.commitWindow(inWindow);
	}

	/**
	 * Example: a 1920x1080 screen and an 800x600 window give (560, 240); a window larger than the
	 * screen gets negative coordinates.
	 */
	public static final void centerWindow( Window w ) {
	  if ( w == null ) {
		  return;
	  }
	  Dimension s_size = w.getToolkit().getScreenSize();
	  Dimension w_size = w.getSize();
	
	  int x = ( s_size.width  - w_size.width  ) / 2;
	  int y = ( s_size.height - w_size.height ) / 2;
	
	  w.setLocation( x, y );
	}

	/**
	 * Centers on the owner using win's preferred size, not its current size. Owner at (100,50)
	 * sized 1000x800 with a 400x300 preferred window gives (400, 300). Only the left and top are
	 * clamped to 0; an invisible or null owner falls back to screen centering.
	 */
	public static void setLocationCentered( Window owner, Window win ) {
		
		if ( owner == null || !owner.isVisible() ) {
			centerWindow( win );
		} else {
			Point p = owner.getLocation();
			Dimension d1 = owner.getSize();
			int x = p.x + (d1.width - win.getPreferredSize().width) / 2;
			if ( x < 0 ) {
				x = 0;
			}
			int y = p.y + (d1.height - win.getPreferredSize().height) / 2;
			if ( y < 0 ) {
				y = 0;
			}
			win.setLocation( x, y );
		}
	}

	/**
	 * The wait cursor goes on the enclosing window or applet, but the cursor returned is c's own,
	 * meant to be handed back to setGlobalBusyOff(c, cur).
	 */
	public static final Cursor setGlobalBusyOn( Component c )
	{
		Cursor oldCursor = c.getCursor();
		Component p = WOAForComponent( c );
		if(p != null)
			p.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		return oldCursor;
	}

	public static final void setGlobalBusyOff( Component c )
	{
		setGlobalBusyOff(c, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public static final void setGlobalBusyOff( Component c, Cursor cur )
	{
		Component p = WOAForComponent( c );
		if(p != null)
			p.setCursor(cur);
	}
	
	/**
	 * A value that does not parse leaves the default, so "abc" with default 0 yields 0. The
	 * console notice appears only for positive results, whether from the file or from the default.
	 */
	public static int GetInteger(String prop, int defaultVal) {
		
		int retval = defaultVal;
		IContext cntxt = Context.getContext();
		if ( cntxt != null ) {
			Properties props = cntxt.getBGProperties();
			if ( props != null ) {
				String value = props.getProperty( prop );
				if ( value != null ) {
					try {
						retval = Integer.valueOf( value );
					} catch ( Throwable e ) {
					}
				}
			}
		}
		if ( retval > 0 ) {
			System.out.println( prop + " set to " + retval );
		}
		return retval;
	}
	
	/**
	 * Prints a notice only when the property is present; otherwise the default comes back
	 * silently.
	 */
	public static String GetString(String prop, String defaultVal) {
		
		String retval = defaultVal;
		IContext cntxt = Context.getContext();
		if ( cntxt != null ) {
			Properties props = cntxt.getBGProperties();
			if ( props != null ) {
				String value = props.getProperty( prop );
				if ( value != null ) {
					retval = value;
					System.out.println( prop + " set to " + retval );
				}
			}
		}
		return retval;
	}
	
	// ####  Setting mw-icon for orphan windows
	public static void SetIconForOrphanWindows( Image img ) {

		// A JDialog created without an owner gets Swing's shared hidden frame as parent, so
		// setting that frame's icon affects every later ownerless dialog or window. The temporary
		// dialog is always disposed, and any failure is ignored.
		if ( img == null )
			return;
		JDialog dummy = null;
		try {
			dummy = new JDialog();
			Frame fr = (Frame) dummy.getParent();
			fr.setIconImage(img);
		} catch (Throwable e) {
		} finally {
			if ( dummy != null ) {
				dummy.dispose();
			}
		}
	}
		
	/**
	 * Expects "Type" equal to "RGB", with "Columns", "Rows" and "Data" holding 3 bytes per pixel,
	 * row by row. Any other type returns null, and any cast or index failure prints a stack trace
	 * and returns null.
	 */
	public static Image MakeImage(Hashtable icon) { 

	Image retval = null;
	try {
		if ( ((String)icon.get( "Type" )).equals( "RGB" ) ) {
			final int w = ((BG_TUInt32)icon.get( "Columns" )).intValue();
			final int h = ((BG_TUInt32)icon.get( "Rows" )).intValue();
			final byte[] data = ((BG_TDataBlock)icon.get( "Data" )).GetData(); 
			final int[] bitmap = new int[w * h];
			int k;
			for ( k = 0; k < w * h; ++k ) {
				// Each byte is masked with 0xff to stop sign extension; bytes 0x12, 0x34, 0x56
				// become the opaque ARGB pixel 0xFF123456.
				bitmap[k] = 	(
									0xff000000 | 
									(0xff & data[3*k])   << 16	|
									(0xff & data[3*k+1]) << 8	|
									(0xff & data[3*k+2])	
								);
			}
			MemoryImageSource source = new MemoryImageSource(  w, h, bitmap, 0, w);
			retval = Toolkit.getDefaultToolkit().createImage( source );
		}
	} catch ( Throwable e ) {
		e.printStackTrace();
    }
    return retval;
  } 
	
	public static String GUI2Unicode( String str ) {
	//	replaces \\uXXXX escapes by the characters they denote
		if ( str == null ) {
			return str;
		}
		// Each escape must be followed by four hex digits; a short or non-hex escape throws out of
		// this method.
		int found = str.indexOf( "\\u" );
		if ( found < 0 ) {
			return str;
		}
		StringBuffer buf = new StringBuffer( str.length() );
		int start = 0;
		while ( found >= 0 ) {
			buf.append( str.substring( start, found ) );
			buf.append( (char)( Integer.valueOf( str.substring( found+2, found+6 ), 16 ) ).intValue() );
			start = found + 6;
			found = str.indexOf( "\\u", start );
			// The tail after the last escape is appended only once no further escape is found.
			if (found < 0) {
				buf.append( str.substring( start ) );
			}
		}
		return buf.toString();
	}
	
	public static String Unicode2GUI( String str ) {
	//	replaces non-ASCII characters by \\uXXXX escapes
		
		if ( str == null ) {
			return str;
		}
		int found = -1, i;
		for ( i = 0; i < str.length(); ++i ) {
			char ch = str.charAt( i );
			// Only characters above 0x7f are escaped, so a literal backslash-u already in the text
			// is copied unchanged.
			if ( ch > 0x7f ) {
				found = i;
				break;
			}
		}
		if ( found < 0 ) {
			return str;
		}
		StringBuffer buf = new StringBuffer( str.length() + 12 );
		int start = 0;
		for ( i = 0; i < found; ++i ) {
			buf.append( str.charAt( i ) );
		}
		while ( found >= 0 ) {
			String hx = Integer.toHexString( str.charAt( found ) );
			buf.append( "\\u" );
			for ( i = 0; i < 4 - hx.length(); ++i ) {
				buf.append( '0' );
			}
			buf.append( hx );
			start = found + 1;
			found = -1;
			for ( i = start; i < str.length(); ++i ) {
				char ch = str.charAt( i );
				if ( ch > 0x7f ) {
					found = i;
					break;
				} 
				buf.append( ch );
			}
		}
		return buf.toString();
	}
	
	/**
	 * Picks the OS X or the Windows implementation, builds it by reflection and passes
	 * openurl.useunc and osutils.dbglevel (both default 0) plus the server host. On failure
	 * sOSUtils stays null, so the next caller tries again.
	 */
	private static void OSUtilsInitialize() {
		
		if ( sOSUtils == null ) {
			String clName = "com.ralletor.bg.core.server.gen.utlos.";
			if ( BG_TUtils.RunningOnMacX() ) {
				clName += "OS_TOSXUtils";
			} else {
				clName += "OS_TNTUtils";
			}
			try {
				Class cl = Class.forName( clName );
				sOSUtils = (OS_IUtils) cl.newInstance();
				Hashtable props = new Hashtable( 3 );
				String key = "openurl.useunc";
				props.put( key, new Integer( BGUtilities.GetInteger( key, 0 ) ) );
				key = "osutils.dbglevel";
				props.put( key, new Integer( BGUtilities.GetInteger( key, 0 ) ) );
				IContext cntxt = Context.getContext();
				// The key variable is reused to hold the server host name, which is stored under
				// "bg.server".
				key = cntxt.getServerHost();
				if ( key != null ) {
					props.put( "bg.server", key );
				}
				sOSUtils.SetProperties( props );
			}
			catch ( Throwable t ) {
				t.printStackTrace();
			}
		}
	}

	
	public static String CalcLocalFileSpec(BG_TURL url) throws Exception {

		String retval = null;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			retval = sOSUtils.CalcLocalFileSpec( url );
		}
		return retval;
	}
	
	/**
	 * For a file whose true type is "PDFSC", the user's FI_PDFScope preference, if set, names the
	 * application to open it with; otherwise the OS default handler is used. Returns false only
	 * when no OS helper could be loaded.
	 */
	public static boolean OpenURL( BG_TURL url, FS_TProxy proxy) throws Exception { 
		
		String type = proxy.TrueType( url );
		if ( type.equals("PDFSC") ) {
			PL_TPreferenceModel model = PL_TPreferenceModel.getInstance();
			String app = (String) model.GetPreference( UserInfo.Who(), "FI_PDFScope" );
			if ( app != null ) {
				return OpenFileWith( app, url );
			}
		}
		boolean retval = true;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			sOSUtils.OpenURL( url );
		} else {
			retval = false;
		}
		return retval;
	}
	
	public static boolean OpenURL( String url ) throws java.io.IOException { 
		
		boolean retval = true;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			sOSUtils.OpenURL( url );
		} else {
			retval = false;
		}
		return retval;
	}
	
	public static boolean OpenFileWith( String appPath, BG_TURL file ) throws Exception {
		 
		boolean retval = true;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			sOSUtils.OpenFileWith( appPath, file );
		} else {
			retval = false;
		}
		return retval;
	}

	public static boolean OpenFilesWith( String appPath, BG_TURL[] files ) throws Exception {
	
		// A single file goes through OpenFileWith; any other length, including zero, is passed to
		// OpenFilesWith.
		if ( files.length == 1 ) {
			return OpenFileWith( appPath, files[0] );
		}
		boolean retval = true;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			sOSUtils.OpenFilesWith( appPath, files );
		} else {
			retval = false;
		}
		return retval;
	}
	
	public static String SelectApplication(Frame owner) {
		
		String retval = null;
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			retval = sOSUtils.SelectApplication( owner );
		}
		return retval;
	}

	public static void StartBGAppl(String nam) throws Exception {
		
		if ( sOSUtils == null ) {
			OSUtilsInitialize();
		}
		if ( sOSUtils != null ) {
			sOSUtils.StartBGAppl( nam );
		}
	}
  
	
	public static String BG_TURL2GUI( BG_TURL bgurl, Font fnt, int pixelwidth ) {
		return BG_TURL2GUI( bgurl, fnt, Toolkit.getDefaultToolkit().getFontMetrics( fnt ), pixelwidth );
	}
			
	/**
	 * Shortens the URL text to fit pixelwidth minus 5. It drops leading characters one at a time
	 * behind "...", and once the cut reaches the last '/' it also trims from the right with "..."
	 * on both ends. Example: "a/b/cdef" gives "...b/cdef", then ".../cdef", then ".../cde...". If
	 * no '/' lies past index 0, only the left side is trimmed, and the result can stay wider than
	 * requested.
	 */
	public static String BG_TURL2GUI( BG_TURL bgurl, Font fnt, FontMetrics fm, int pixelwidth ) {
		
		String url = bgurl.toString2();
		String result = url;
		pixelwidth -= 5; // take 5 pixels as tolerance
		int width = fm.stringWidth( url );
		if ( width < pixelwidth ) {
			return result;
		}
		int lastindexof = url.lastIndexOf( "/" );
		int start = 1;
		int end   = url.length();
		while ( width >= pixelwidth && start < end ) {
			StringBuffer buf = new StringBuffer( "..." );
			buf.append( url.substring( start, end ) );
			result = buf.toString();
			width = fm.stringWidth( result );
			if ( start == lastindexof ) { // cut rest from the right
				--end;
				// end is moved down before each substring, so every round removes one more
				// trailing character.
				while ( width >= pixelwidth && end >= start ) {
					StringBuffer bf = new StringBuffer( "..." );
					bf.append( url.substring( start, end-- ) );
					bf.append( "..." );
					result = bf.toString();
					width = fm.stringWidth( result );
				}
				break;
			}
			++start;
		}
		return result;
	}

	/**
	 * Copies value, extent and range into a model that stays silent while the thumb is dragged.
	 * Setting the adjusting flag back to false changes the model and fires one final event.
	 */
	public static void SetScrollBarIgnoreAdjusting( JScrollBar sb ) {
		
		BoundedRangeModel oldModel = sb.getModel();
		sb.setModel( new IgnoreAdjustingBoundedRangeModel( oldModel.getValue(),
															oldModel.getExtent(),
															oldModel.getMinimum(),
															oldModel.getMaximum() ) );
	}

	private static class IgnoreAdjustingBoundedRangeModel extends DefaultBoundedRangeModel {
	
		IgnoreAdjustingBoundedRangeModel( int val, int ext, int min, int max) {
			super( val, ext, min, max );
		}
		protected void fireStateChanged() {
			if ( !getValueIsAdjusting() ) {
				super.fireStateChanged();
			}
		}
	}
	
	/**
	 * Element 0 is a combo model of known servers with the active one selected; element 1 is the
	 * last user for that server, or "" when none is stored. If nothing is known the model is
	 * empty. An exception can leave element 0 null.
	 */
	public static Object[] GetPreviousLogonData() {
		
		Object[] retval = new Object[2];
		retval[1] = "";
		try {
			Object[] h = GetBGPropsInfo();
			if ( h != null ) {
				retval[0] = new DefaultComboBoxModel( (String[])h[1] );
				((DefaultComboBoxModel)retval[0]).setSelectedItem( (String)h[0] );
				Hashtable prevUsrs = (Hashtable)h[2];
				if ( prevUsrs != null && h[0] != null ) {
					// The map lookup can put null here when the selected server has no stored
					// user.
					retval[1] = (String) prevUsrs.get( (String)h[0] );
				}
			} else {
				retval[0] = new DefaultComboBoxModel();
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Writes the file only when both current values are given and the host or user differs from
	 * the previous ones. A null model loads the saved selection to supply prevHost. A null prevUsr
	 * always forces a write.
	 */
	public static void SetCurrLogonData( ComboBoxModel model, String prevHost, String currHost, String prevUsr, String currUsr ) {

		try {
			if ( currHost != null && currUsr != null ) {
				if ( model == null ) {
					Object[] arr = GetPreviousLogonData();
					model = (ComboBoxModel)arr[0];
					if ( prevHost == null ) {
						prevHost = (String) model.getSelectedItem();
					}
				}
				if (	prevHost == null ||
						prevUsr == null ||
						!currHost.equals( prevHost ) ||
						!currUsr.equals( prevUsr ) ) {
				
					SetPropsInBGPropsFile( currHost, currUsr );
				}
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Reads the Hashtable stored for this host; a missing or non-table value gives an empty table.
	 * On a CFS_EIllegalPath error it tries to create the branches, and on CFS_EValueNotSet it
	 * stores an empty table. After any exception an empty table is returned.
	 */
	public static Hashtable GetRegisteredApplications( CFS_TProxy proxy ) {
		
		Hashtable retval = null;
		if ( sCltName == null ) {
			try {
				sCltName = InetAddress.getLocalHost().getHostName();
			} catch ( UnknownHostException un ) {
				un.printStackTrace();
				sCltName = "unknown";
			}
		}
		try {
			Object obj = proxy.Get( "Resources/Applications/"+sCltName );
			if (obj != null && obj instanceof Hashtable ) {
				retval = (Hashtable) obj;
			} else {
				retval = new Hashtable( 0 );
			}
		} catch ( Exception ex ) {
			if ( ex instanceof BG_EException ) {
				if ( ((BG_EException)ex).GetSubClassName().equals( "CFS_EIllegalPath" ) ) {
					try {
						proxy.Get( "Resources/Applications" );
					} catch ( Exception exc ) {
						if (ex instanceof BG_EException &&
							((BG_EException)ex).GetSubClassName().equals( "CFS_EIllegalPath" ) ) {
							try {
								proxy.BranchAt( "Resources/Applications" );
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						} else {
							exc.printStackTrace();
						}
					}
					try {
						proxy.BranchAt( "Resources/Applications/"+sCltName );
					} catch ( Exception exc ) {
						if ( exc instanceof BG_EException &&
							((BG_EException)ex).GetSubClassName().equals( "CFS_EIllegalPath" ) ) {
							try {
								proxy.BranchAt( "Resources/Applications/"+sCltName );
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						} else {
							exc.printStackTrace();
						}
					}
				} else if ( ((BG_EException)ex).GetSubClassName().equals( "CFS_EValueNotSet" ) ) {
					try {
						proxy.SetAt( "Resources/Applications/"+sCltName, new Hashtable( 0 ) );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				ex.printStackTrace();
			}
			retval = new Hashtable( 0 );
		}
		return retval;
	}
	
	/**
	 * Unlike the getter, exceptions from the proxy reach the caller.
	 */
	public static void SetRegisteredApplications( Hashtable appls, CFS_TProxy proxy ) throws Exception {
		
		if ( sCltName == null ) {
			try {
				sCltName = InetAddress.getLocalHost().getHostName();
			} catch ( UnknownHostException un ) {
				un.printStackTrace();
				sCltName = "unknown";
			}
		}
		proxy.SetAt( "Resources/Applications/"+sCltName, appls );
	}
	
	/**
	 * Sets the property on every JComponent in the subtree. Unlike setEnabled, it also descends
	 * through plain AWT containers.
	 */
	public static void putClientPropertyRecursive(Component inComponent, final String inKey, final Object inValue) {
	
		if (inComponent instanceof JComponent) {
			final JComponent component = (JComponent) inComponent;
			component.putClientProperty(inKey, inValue);
			for (final Component child : component.getComponents()) {
				putClientPropertyRecursive(child, inKey, inValue);
			}
		} else if (inComponent instanceof Container) {
			final Container container = (Container) inComponent;
			for (final Component child : container.getComponents()) {
				putClientPropertyRecursive(child, inKey, inValue);
			}
		}
	}
	
	// private stuff
	private static Object[] GetBGPropsInfo() { 

		// Returns the active server (or null), a sorted array of known servers that includes the
		// active one, and a map from host to last user. If the file yields nothing, the
		// jnlp.bg.candserver system property supplies a single-server result; without it the
		// result is null.
		Object[] retval = null;
		Hashtable rt = ParseBGPropsFile( CreatePatterns( sBGProps ), true );
		if ( rt != null && rt.size() > 0 ) {
			retval = new Object[3];
			ArrayList lst = (ArrayList) rt.get( sBGProps[0] );
			retval[0] = lst != null && lst.size() > 0 ? (String)lst.get( 0 ) : null;
			lst = (ArrayList) rt.get( sBGProps[1] );
			if ( lst == null ) {
				lst = new ArrayList(1);
			}
			if ( retval[0] != null && !lst.contains( retval[0] ) ) {
				lst.add( (String)retval[0] );
			}
			String[] strArr = new String[lst.size()];
			lst.toArray( strArr );
			Arrays.sort( strArr );
			retval[1] = strArr;
			Hashtable h = new Hashtable( 4 );
			lst = (ArrayList) rt.get( sBGProps[2] );
			if ( lst != null ) {
				for ( int i = 0; i < lst.size(); ++i ) {
					String prevUsr = (String) lst.get( i );
					// Parsed with captured values, so "#last.user = srv1#user1" arrives as
					// "srv1#user1" and maps srv1 to user1; idx > 0 skips entries with an empty
					// host.
					int idx = prevUsr.indexOf( (int)'#' );
					if ( idx > 0 ) {
						h.put( prevUsr.substring( 0, idx ), prevUsr.substring( idx+1 ) );
					}
				}
			}
			retval[2] = h;
					
		} else {
			String jnlpServer = System.getProperty( "jnlp.bg.candserver" );
			if ( jnlpServer != null ) {
				String[] servers = new String[1];
				servers[0] = jnlpServer;
				retval = new Object[3];
				retval[0] = jnlpServer;
				retval[1] = servers;
				retval[2] = new Hashtable(1);
			}
		}
		
		return retval;
	}

	private static Pattern[] CreatePatterns( String[] keys ) {
		
		Pattern[] pats = new Pattern[keys.length];
		for ( int i = 0; i < keys.length; ++i ) {
			pats[i] = Pattern.compile( keys[i] );
		}
        return pats;
	}
		
	/**
	 * Opening with "rw" creates a missing file; FileNotFoundException arises only when it cannot
	 * be opened or created, for example a missing directory. Unmatched lines are dropped from the
	 * result. Returns null when the property is unset or reading fails.
	 */
	private static Hashtable ParseBGPropsFile(  Pattern[] patterns, boolean value ) {
		
		Hashtable retval = null;
		String bgPropsFile = System.getProperty( "bg.properties" );
		if ( bgPropsFile != null ) {
			synchronized ( sBGPropsLock ) {
				RandomAccessFile fis = null;
				FileLock flock = null;
				try {
					fis = new RandomAccessFile( bgPropsFile, "rw" );
					FileChannel fch = fis.getChannel();
					flock = fch.lock();					// locks the whole file until it is released in finally ...
					retval = ParseRAFFile( patterns, fis, value );
					retval.remove( sNoMatch );
				} catch ( FileNotFoundException e ) {
					System.out.println( e.getMessage() );
				} catch ( Exception e ) {
					e.printStackTrace();
				} finally {
					try {
						if ( flock != null ) {
							flock.release();
						}
						if ( fis != null ) {
							fis.close();
						}
					} catch ( Exception e ) {}
				}
			}
		}
		return retval;
	}
	
	/**
	 * Parses whole lines (value false) so they can be written back verbatim. The active server
	 * moves into the commented list unless it is already there, the new host becomes the only
	 * bg.server line, and this host's last-user line is replaced or added. The file is rewritten
	 * in the order unmatched, active, former, last users.
	 */
	private static void SetPropsInBGPropsFile( String host, String usr ) {
		
		String bgPropsFile = System.getProperty( "bg.properties" );
		FileLock flock;
		synchronized ( sBGPropsLock ) {
			if ( bgPropsFile == null ) {
				return;
			} else {
				RandomAccessFile fis = null;
				flock = null;
				try {
					String matchedLine = null;
					Pattern[] pats = CreatePatterns( sBGProps );
					File bgPropsFileF = new File( bgPropsFile );
					if ( !bgPropsFileF.exists() ) {
						File parF = bgPropsFileF.getParentFile();
						if ( parF != null ) {
							parF.mkdirs();
						}
						FileOutputStream fos = null;
						try {
							// A new file gets a lone comment line so it exists before the
							// RandomAccessFile opens it.
							String line = "#" + System.getProperty( "line.separator" );
							fos = new FileOutputStream( bgPropsFileF, true );
							fos.write( line.getBytes("UTF-8") );
							fos.flush();
						} catch (Throwable t ) {
							System.out.println( t.getMessage() );
						} finally {
							if ( fos != null ) {
								fos.close();
							}
						}
					}
					fis = new RandomAccessFile( bgPropsFileF, "rw" );
					FileChannel fch = fis.getChannel();
					flock = fch.lock();					// locks the whole file until it is released in finally
					Hashtable retval = ParseRAFFile( pats, fis, false );
					ArrayList lst = null;
					lst = (ArrayList) retval.get( sBGProps[0] );
					if ( lst != null && lst.size() > 0 ) {
						//  keep the previous server additionally as comment
						String old = (String) lst.get( 0 );
						// With whole lines stored, "bg.server = host1" is reduced to "host1".
						int idx = old.indexOf( (int)'=' );
						if ( idx > 0 ) {
							old = (old.substring( idx+1 )).trim();
						}
						lst = (ArrayList) retval.get( sBGProps[1] );
						if ( lst == null ) {
							lst = new ArrayList(1);
							retval.put( sBGProps[1], lst );
						}
						// Pattern.quote keeps dots in host names literal, so only an exact
						// existing comment for the old server prevents a duplicate.
						Pattern p = Pattern.compile( "#bg.server\\s*=\\s*" + Pattern.quote( old ) );
						for ( int i = 0; matchedLine == null && i < lst.size(); ++i ) {
							if ( p.matcher( (String) lst.get(i) ).matches() ) {
								matchedLine = (String)lst.get(i);
							}
						}
						if ( matchedLine == null ) {
							lst.add( "#bg.server=" + old );
						}
					}
					lst = new ArrayList(1);
					lst.add( "bg.server=" + host );
					retval.put( sBGProps[0], lst );
					lst = (ArrayList) retval.get( sBGProps[2] );
					if ( lst == null ) {
							lst = new ArrayList(1);
							retval.put( sBGProps[2], lst );
					}
					boolean fnd = false;
					// Uses the layout pattern 2 expects, so a later parse yields "host#user".
					String shouldBe = "#last.user = " + host + '#' + usr;
					Pattern p = Pattern.compile( "#last.user\\s*=\\s*" + Pattern.quote( host ) + "#.*" );
					for ( int i = 0; !fnd && i < lst.size(); ++i ) {
						fnd = p.matcher( (String) lst.get(i) ).matches();
						if ( fnd ) {
							lst.set( i, shouldBe );
						}
					}
					if ( !fnd ) {
						lst.add( shouldBe );
					}
					// The writer shares the descriptor and its file position, so after the flush
					// getFilePointer marks the end of the new content, and setLength cuts off
					// leftover bytes from a longer old file.
					fis.seek( 0 );
				    BufferedWriter fout = new BufferedWriter( new FileWriter( fis.getFD() ) );
				    WriteIt( fout, (ArrayList) retval.get( sNoMatch ) );
					WriteIt( fout, (ArrayList) retval.get( sBGProps[0] ) );
					WriteIt( fout, (ArrayList) retval.get( sBGProps[1] ) );
					WriteIt( fout, (ArrayList) retval.get( sBGProps[2] ) );
				    fout.flush();
				    fis.setLength( fis.getFilePointer() );
				} catch ( Exception e ) {
					e.printStackTrace();
				} finally {
					try {
						if ( flock != null ) {
							flock.release();
						}
						if ( fis != null ) {
							fis.close();
						}
					} catch ( Exception e ) {}
				}
			}
		}
	}
	
	/**
	 * Reads from the file's current position through its descriptor. Each line is tested against
	 * the patterns in order and the first match wins. A match is stored trimmed under the pattern
	 * source, as the captured value when value is true and the whole line otherwise. Unmatched
	 * lines are kept raw under sNoMatch.
	 */
	private static Hashtable ParseRAFFile( Pattern[] patterns, RandomAccessFile fis, boolean value ) throws Exception {
		
		Hashtable retval = null;
		BufferedReader reader = new BufferedReader( new FileReader( fis.getFD() ) );
		Matcher[] matchers = new Matcher[patterns.length];
		int idx;
		PROC:
		{
			idx = value ? 1 : 0;
			retval = new Hashtable( 5 );
			for ( ;; ) {
				String line = reader.readLine();
				if ( line == null ) 
				break PROC;
				boolean fnd = false;
				// The loop stops at the first pattern that matches, so a line is stored under at
				// most one key.
				for ( int i = 0; !fnd && i < patterns.length; ++i ) {
					if ( matchers[i] == null ) {
						matchers[i] = patterns[i].matcher( line );
					} else {
						matchers[i].reset( line );
					}
					fnd = matchers[i].matches();
					if ( fnd ) {
						ArrayList lst = (ArrayList) retval.get( patterns[i].pattern() );
						if ( lst == null ) {
							lst = new ArrayList(10);
							retval.put( patterns[i].pattern(), lst );
						}
						lst.add( (matchers[i].group( idx )).trim() );
					}
				}
				if ( !fnd ) {
					ArrayList lst = (ArrayList) retval.get( sNoMatch );
					if ( lst == null ) {
						lst = new ArrayList(10);
						retval.put( sNoMatch, lst );
					}
					lst.add( line );
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * A null list writes nothing; each line is followed by the platform line separator.
	 */
	private static void WriteIt( BufferedWriter fout, ArrayList lines ) throws Exception {
		
		if ( lines == null ) {
			return;
		}
		for ( int i = 0; i < lines.size(); ++i ) {
			fout.write( (String) lines.get( i ) );
			fout.newLine();
		}
	}
}
