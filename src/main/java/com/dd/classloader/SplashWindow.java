package com.dd.classloader;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * This class can be used to display a "splash window" with an image, e.g. for a program
 * initialization screen. The splash screen will be displayed at the center of the screen.
 *
 * @post
 * Using this class will display a centered "splash" window containing the desired image.
 * The window will disappear when either hideSplash() is called or the window has been
 * clicked with the mouse.
 */
public final class SplashWindow extends Window {
	/**
	 * Private constructor to stop instantiation of this class from outside.
	 * Loads the image that's passed as a parameter and sizes the window to it.
	 * 
	 * @pre
	 * This function should only be called by this class's showSplash() function.
	 * 
	 * @post
	 * The window is centered on the screen. If the image could not be loaded, the window
	 * has size zero and the 'ready' flag is set.
	 * Also, the window is given an event-handler which will 'dispose()' of the window
	 * when it is clicked.
	 */
	private SplashWindow (Frame parent, Image image) {
	    
		super(parent);
		this.image = image;
		// Waits until the image loads or fails so its size is known before sizing the window; an
		// interrupt only ends the wait early.
		MediaTracker mTracker = new MediaTracker(this);
		mTracker.addImage(image, 0);
		try { 
		    mTracker.waitForID(0); 
		} catch (InterruptedException e) {}
		// On a load error, ready is set at once so the wait in showSplash does not hang on a paint
		// that never happens.
		if (mTracker.isErrorID(0)) {
			setSize(0,0);
			System.err.println("Warning: SplashWindow couldn't load splash image.");
			synchronized (this) {
				ready = true;
				notifyAll();
			}
			return;
		}
		int imageWidth  = image.getWidth(this);
		int imageHeight = image.getHeight(this);
		setSize(imageWidth, imageHeight);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window; a 1024-wide screen and a 400-wide image give x = 312.
		int x = (screenSize.width - imageWidth) / 2;
		int y = (screenSize.height - imageHeight) / 2;
		setLocation(x, y);
		addMouseListener (new MouseAdapter() {
			/**
			 * On a click, sets the 'ready' flag, wakes up any waiting thread
			 * and disposes of the window.
			 */
		    public final void mouseClicked (MouseEvent event) {
		        // Notifies under the window's own monitor, the one showSplash waits on.
		        synchronized (SplashWindow.this) {
		            SplashWindow.this.ready = true;
		            SplashWindow.this.notifyAll();
		        }
		        SplashWindow.this.dispose();
		    }			
		});		
	}
	
	/**
	 * Refreshes the image on the window.
	 * 
	 * @post
	 * The window is redrawn with the original image.
	 */
    public final void update (Graphics g) {
        // Paints directly, skipping the default update's background clear, so the image does not
        // flash blank.
        paint(g);
    }

    /**
	 * Paints the image onto the window.
	 * 
	 * @post
	 * The image gets painted on the window and the 'ready' flag is set.
	 */
	public final void paint (Graphics g) {
		g.drawImage (image,0,0,this);
		// The first paint releases any thread waiting in showSplash.
		if (!ready) {
			ready = true;
			synchronized (this) {
				notifyAll();
			}
		}		
	}

	/**
	 * Display the given image in a splash window.
	 * 
	 * @pre
	 * 1) There should not already be a splash screen visible
	 * 2) The image should not be null
	 * 
	 * @post
	 * 1) The image will be drawn in the splash window.
	 * 2) On a single processor, and when not called from the event dispatch
	 * thread, the call waits until the image has been painted.
	 * 
	 * @param image	The image that needs be drawn on the splash window
	 */
    public static final void showSplash (Image image) {
        // Make sure there isn't a splash screen already up
        if (instance == null && image != null) {
            // The hidden Frame owns the splash; hideSplash disposes this frame, which also
            // disposes the window it owns.
            Frame owner = new Frame();
            instance = new SplashWindow(owner, image);
            instance.show();
            // On a single processor, wait until the splash image has been
            // painted, unless running on the event dispatch thread.
            if (! EventQueue.isDispatchThread() 
                    && Runtime.getRuntime().availableProcessors() == 1) {
                synchronized (instance) {
                    while (!instance.ready) {
                        try { instance.wait(); } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }
    
	/**
	 * Display the image found at the given URL in a splash window.
	 * 
	 * @pre
	 * 1) There should not already be a splash screen visible
	 * 2) The url should not be null
	 * 
	 * @post
	 * 1) The image will be drawn in the splash window.
	 * 2) On a single processor, and when not called from the event dispatch
	 * thread, the call waits until the image has been painted.
	 * 	 
	 * @param image	The url specifying where the image that needs be drawn 
	 * 				on the splash window can be retrieved
	 */
    public static final void showSplash (URL image) {
        // A null URL is ignored; Loader passes the result of getResource, which is null when
        // splash.gif is absent.
        if (image != null)
            showSplash(Toolkit.getDefaultToolkit().createImage(image));
    }

	/**
	 * Closes the splash screen by disposing of its owner frame.
	 * 
	 * @post
	 * 1) The splash screen window is closed
	 * 2) All graphic resources held are released
	 */
    public static final void hideSplash() {
        if (instance != null) {
            instance.getOwner().dispose();
            // Clearing the instance allows a later showSplash and makes repeated calls do nothing.
            instance = null;
        }
    }

    /** The splash window currently shown, or null if there is none. */
	private static SplashWindow instance;
	/** Image that will be drawn on the surface of the GUI window. */
	private Image image;
	/**
	 * Set to true once the image has been painted, could not be loaded,
	 * or the window has been clicked.
	 */
	private boolean ready = false;
	
	/**
	 * Sets the 'ready' flag of the given splash window.
	 */
	static final void setReady (SplashWindow splashScreen, boolean readyFlag) {
		splashScreen.ready = readyFlag;
	}
}
