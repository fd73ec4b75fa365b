/*
 * Exercises SplashWindow's static showSplash and hideSplash, finding the shown window through
 * Window.getWindows. It checks that the window takes the image's size and is disposed on hide. It
 * also checks that a file which isn't an image still produces a window, of zero size. tearDown
 * hides any splash so a failing test doesn't leave one open for the next.
 */
package com.dd.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplashWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        SplashWindow.hideSplash();
    }

    @Test
    public void showsWindowSizedToImageAndHidesIt() throws Exception {
        URL gif = Loader.class.getResource("splash.gif");
        BufferedImage image = ImageIO.read(gif);

        SplashWindow.showSplash(gif);
        Window window = shownSplash();
        assertEquals(new Dimension(image.getWidth(), image.getHeight()), window.getSize());

        SplashWindow.hideSplash();
        // Not displayable means the window was disposed, not merely hidden.
        assertFalse(window.isDisplayable());
    }

    /**
     * The timeout fails the test instead of letting it hang if showSplash blocks on the bad image.
     */
    @Test(timeout = 10000)
    public void unloadableImageGivesZeroSizeWindow() throws Exception {
        File bad = tmp.newFile("bad.gif");
        Files.write(bad.toPath(), "not an image".getBytes());

        SplashWindow.showSplash(bad.toURI().toURL());

        assertEquals(new Dimension(0, 0), shownSplash().getSize());
    }

    private static Window shownSplash() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            if (windows[i] instanceof SplashWindow && windows[i].isDisplayable())
                return windows[i];
        throw new AssertionError("no splash window shown");
    }
}
