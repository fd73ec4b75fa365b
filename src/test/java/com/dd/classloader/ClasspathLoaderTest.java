/*
 * Checks that ClasspathLoader looks in its own URLs before asking its parent. setUp copies a
 * compiled class and an image from the test classpath into a temporary folder, so the same class
 * and resource exist both there and in the parent loader. Each test builds a loader over that
 * folder, through the constructor or through addFile. It then asserts which loader defined a
 * class, or which URL a resource lookup returned. Without a parent, the loader must still resolve
 * core classes and resources.
 */
package com.dd.classloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClasspathLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This loader already sees PropertyLoader and splash.gif, so a child loader that returns its
     * own copy proves it searched its folder first.
     */
    private final ClassLoader parent = getClass().getClassLoader();

    /** Holds copies of a class and a resource that the parent has too. */
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("classes");
        copy("PropertyLoader.class");
        copy("splash.gif");
    }

    @Test
    public void loadsChildFirstThenFromParent() throws Exception {
        ClasspathLoader cl = new ClasspathLoader(new URL[] { folder.toURI().toURL() }, parent);

        // Both loaders can see PropertyLoader, so the child defining it shows child-first order;
        // org.junit.Test is absent from the folder, so the parent must define it.
        assertSame(cl, cl.loadClass("com.dd.classloader.PropertyLoader").getClassLoader());
        assertSame(parent, cl.loadClass("org.junit.Test").getClassLoader());
        URL resource = cl.getResource("com/dd/classloader/splash.gif");
        // The resource URL must point into the temporary folder, not at the parent's copy.
        assertTrue(String.valueOf(resource), resource.toString().startsWith(folder.toURI().toString()));
    }

    @Test
    public void addFileAddsFolderToLoadFrom() throws Exception {
        ClasspathLoader cl = new ClasspathLoader(new URL[0], parent);

        cl.addFile(folder);

        assertSame(cl, cl.loadClass("com.dd.classloader.PropertyLoader").getClassLoader());
    }

    @Test
    public void nullParentFallsBackToBootstrap() throws Exception {
        ClasspathLoader cl = new ClasspathLoader(new URL[] { folder.toURI().toURL() });
        ClasspathLoader empty = new ClasspathLoader();
        empty.addFile(folder);

        // With no parent given, java.lang.String still resolves to the single class the bootstrap
        // loader defines.
        assertSame(String.class, cl.loadClass("java.lang.String"));
        assertSame(empty, empty.loadClass("com.dd.classloader.PropertyLoader").getClassLoader());
        assertNotNull(cl.getResource("java/lang/Object.class"));
    }

    private void copy(String name) throws Exception {
        // Placing the file under the package's directory path makes it resolve as
        // com.dd.classloader.<name> inside the folder.
        File target = new File(folder, "com/dd/classloader/" + name);
        target.getParentFile().mkdirs();
        // The name is resolved relative to Loader's package, which is the same package the target
        // directory mirrors.
        InputStream in = Loader.class.getResourceAsStream(name);
        Files.copy(in, target.toPath());
        in.close();
    }
}
