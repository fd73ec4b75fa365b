/*
 * Class loader that searches its own URLs before its parent for classes and resources, reversing
 * the usual parent-first order, and lets callers add files and URLs after construction. Loader
 * builds one over the downloaded classpath and loads the application's main class through it.
 */
package com.dd.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

public final class ClasspathLoader extends URLClassLoader {

    public ClasspathLoader() {
        this(new URL[0], null, null);
    }

    public ClasspathLoader(URL[] urls) {
        this(urls, null, null);
    }

    public ClasspathLoader(URL[] urls, ClassLoader parent) {
        this(urls, parent, null);
    }

    public ClasspathLoader(URL[] urls, ClassLoader parent,
            URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }

    public static final URLClassLoader newInstance(final URL[] urls) {
        return new ClasspathLoader(urls);
    }

    public static final URLClassLoader newInstance(final URL[] urls,
            final ClassLoader parent) {

        return new ClasspathLoader(urls, parent);
    }

    /**
     * Classes already defined here are reused. Otherwise the URLs are searched first, and only a
     * ClassNotFoundException falls through to the parent, or to the bootstrap loader via
     * Class.forName with a null loader when there is no parent. A failure there reaches the
     * caller.
     */
    public final Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        Class clazz = findLoadedClass(name);

        if (clazz == null) {
            try {
                // The loader's own class comes from the loader that defined it, so a copy on the
                // URLs cannot define a second ClasspathLoader.
                if (name.equals(getClass().getName())) {
                    return getClass().getClassLoader().loadClass(name);
                }
                clazz = findClass(name);
            } catch (ClassNotFoundException e) {
                ClassLoader parent = getParent();
                if (parent == null) {
                    clazz = Class.forName(name, false, null);
                } else {
                    clazz = parent.loadClass(name);
                }
            }
        }

        if (resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }

    public final URL getResource(String name) {
        URL url = findResource(name);
        ClassLoader parent = getParent();

        if (url == null && parent != null) {
            url = parent.getResource(name);
        } else if (url == null) {
            url = super.getResource(name);
        }

        return url;
    }

    public final void addFile(final File f) throws IOException {
        // Canonicalising resolves '.' and '..', so new File(".") registers the absolute working
        // directory.
        addURL(f.getCanonicalFile().toURL());
    }

    /**
     * Makes the protected addURL public. Added URLs are searched after those given to the
     * constructor.
     */
    public final void addURL(final URL url) {
        super.addURL(url);
    }
}
