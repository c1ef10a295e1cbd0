package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.appl.EG_IImageResourceLoader;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
* <pre>
* CLASS: BG_TImageIcon
* 
* FUNCTION:
*   image icon loaded through an EG_IImageResourceLoader; a loader can be published
*   with a file <jar>/META-INF/services/eg_images naming a class that implements it.
*   Names of images that could not be loaded are collected.
* 
* </pre>
*/

public class BG_TImageIcon extends ImageIcon {
	/**
	 * Set once setup has been attempted, even if it failed, so setup never runs twice.
	 */
	private static boolean sIsImageLoaderSet=false;
	private static EG_IImageResourceLoader sImageLoader = null;
	
	private static ArrayList sMissingImages;

  /**
   * Icons are shared per id across callers; failed loads are cached too and are not retried.
   */
  private static Hashtable sIconCache = new Hashtable(10);

  public static final String sState_SuccessfullyDone = "status_successfully_done";
  public static final String sState_WarningDone="status_warning_done";
  public static final String sState_Failed = "status_failed";
  public static final String sState_Waiting = "status_waiting";
  public static final String sState_Running = "status_running";
  public static final String sState_PausedUntil = "status_paused_untill";
  public static final String sState_Paused = "status_paused";
  public static final String sState_WorkflowFailed = "status_workflow_failed";
  public static final String sState_Cancelled = "status_cancelled";
  public static final String sState_Executed = "status_executed";
  public static final String sState_Finished = "status_finished";


  public static final String sPriority = "priority";
  public static final String sPriority_Immediate = "priority_immediate";
  public static final String sPriority_High = "priority_high";
  public static final String sPriority_Low = "priority_low";



	/**
	 * this method sets up an image loader, either from the class published in
	 * META-INF/services/eg_images, or a file image loader on the configured icon directory.
	 */
	private static final synchronized void SetupImageLoader(){
		// The flag is set first, so a failed setup is not repeated and sImageLoader stays null.
		if (sIsImageLoaderSet) return;
		sIsImageLoaderSet=true;

			// first try the loader published as service
		Properties props=null;
		String className=null;
		try {
			String serviceId = "META-INF/services/eg_images";
			ClassLoader cl = BG_TImageIcon.class.getClassLoader();
			InputStream is = null;
			// A null class loader means the bootstrap loader, so the system resource lookup is
			// used instead.
			if (cl == null) {
				is = ClassLoader.getSystemResourceAsStream (serviceId);
			} else {
				is = cl.getResourceAsStream (serviceId);
			}
			if (is != null){
				props = new Properties();
				props.load (is);
				is.close();
				className = props.getProperty("class");
			}
		} catch (Throwable e){
			e.printStackTrace();
		}

		// Without a service file, a file loader is used: rooted at dev.dat.icons, otherwise at
		// bg.client.root plus "/dat/icons" (for example /opt/bg gives /opt/bg/dat/icons),
		// otherwise at "".
		if (props==null){
			IContext ctx = Context.getContext();
			Properties p = null;
			if (ctx != null) {
				p = ctx.getBGProperties();
			}else{
				p= System.getProperties();
			}
			String dir = p.getProperty("dev.dat.icons");
			if (dir == null) {
				dir = p.getProperty("bg.client.root");
				if (dir != null) {
					dir = dir+"/dat/icons";
				}
			}
			className="com.ralletor.bg.core.server.appl.EG_TFileImageLoader";
			props = new Properties();
			props.setProperty("root", dir == null ? "" : dir);
			props.setProperty("extension", ".gif;.png");
		}

		// The platform postfix is passed to whichever loader is used.
		String postfix = BG_TSystem.MAC_OS_X ? "_mac" : "_win";
		props.setProperty("postfix", postfix);

		System.out.println ("BG_TImageIcon:imageloading:");
		props.list (System.out);


		try {
			// If the service file has no "class" entry, className is null, forName throws, and
			// with no loader every icon counts as missing.
			Class imageLoaderClass =  Class.forName (className);

			sImageLoader = (EG_IImageResourceLoader) imageLoaderClass.newInstance();
			sImageLoader.SetProperties (props);
			System.out.println ("   instantiated :"+sImageLoader.getClass().getName());
		} catch (Throwable e){
			e.printStackTrace();
		}

	}

	public BG_TImageIcon(String name) {
		this (name, name);
	}

	public BG_TImageIcon(String name, String description) {
		if (name==null) {
			throw new IllegalArgumentException ("invalid name specified");
		}
		setDescription(description);
		Image img=null;


		// Checked without the lock; SetupImageLoader checks the flag again under the lock.
		if (!sIsImageLoaderSet) {
			SetupImageLoader(); // lazy setup on first icon
		}
		if (sImageLoader!=null){
			try{
				img =sImageLoader.CreateImage(name);
			} catch (Throwable e){
				e.printStackTrace();
			}
		}
		// A failed load is recorded and replaced by an empty placeholder, so the icon is still
		// usable but isFound() returns false.
		if (img==null){
				AddMissingImage(name);
				iFound =false;
				img = Toolkit.getDefaultToolkit().getImage(""); // empty placeholder image
		}
		setImage(img);
	}

	private boolean iFound = true;
	/**
	 * Once false it stays false; it also turns false if the image did not finish loading.
	 */
	public boolean isFound() {
		if (iFound){ 
			iFound = getImageLoadStatus() == MediaTracker.COMPLETE;
		}
		return iFound;
	}

    // static methods
  public static BG_TImageIcon LoadImageFor (String id) {
    BG_TImageIcon icon = (BG_TImageIcon) sIconCache.get (id);

    if (icon == null) {
      icon = new BG_TImageIcon (id);
      sIconCache.put (id, icon);
    }

    return icon;
  }

  /**
   * Height comes first, then width.
   */
  public static EmptyIcon GetEmptyIcon (int height, int width) {
    return new EmptyIcon(height, width);
  }



	/**
	 * this adds the name to the list of missing icons, if its not an icon anticipated
	 * to be resolved from somewhere else (folder/file icon);
	 * this list can be retrieved and printed as warning
	 * @param nam
	 */
	private static void AddMissingImage(String nam){
		// Empty names are not recorded, and neither are names ending in "-file" or "-folder".
		if (nam==null || nam.length()<=0) return;
		if (nam.endsWith("-file")) return;
		if (nam.endsWith("-folder")) return;
		if (sMissingImages==null){
			sMissingImages= new ArrayList(20);
		}
		if (!sMissingImages.contains(nam)){
			sMissingImages.add(nam);
		}

	}

	/**
	 * removes the name from the list of missing images
	 * @param nam
	 */
	public static void IgnoreMissingImage(String nam){
		 if (sMissingImages!=null) {
			 sMissingImages.remove(nam);
			 // An emptied list is dropped, so GetMissingImages() returns null instead of an empty
			 // list.
			 if (sMissingImages.size()<=0){
				sMissingImages=null;
			 }
		 }
	}

	/**
	 * returns the list of missing images, which can be printed as warning, if not empty
	 * @return
	 */
	static ArrayList GetMissingImages(){
		// Returns null when nothing is missing.
		return sMissingImages;
	}

  public static class EmptyIcon implements Icon {
    int iHeight;
    int iWidth;

    public EmptyIcon(int height, int width) {
      iHeight = height;
      iWidth = width;
    }

    public int getIconHeight(){
      return iHeight;
    }

    public int getIconWidth(){
      return iWidth;
    }

    /**
     * Paints nothing; the icon only takes up its size.
     */
    public void paintIcon(Component c, Graphics g, int x, int y){
    }
  }
}
