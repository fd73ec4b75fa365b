/*
 * Launches an application from a properties file. It shows a splash image, picks a writable cache
 * directory, downloads each http or https classpath and plugin entry into it, and rewrites those
 * entries to local file URLs. The rewritten properties are saved to the temp cache directory. A
 * ClasspathLoader is then built from the classpath entries, with the system loader as parent, and
 * the main method of a fixed class is invoked through it, with the saved file's path as the first
 * argument. A download is skipped when the cached file's timestamp matches the server's, which is
 * why downloadFile copies the remote modification time onto the file.
 */
package com.dd.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ProgressMonitorInputStream;

public class Loader {


    public static void main(String[] args) {
        launch(args);
    }

    /**
     * args[0] is a URL or file path of the properties file, and any further arguments are passed
     * on to the launched main method. Exceptions are printed rather than rethrown, and the finally
     * block hides the splash on every path that returns or throws.
     */
    public static final void launch(String args[]) {
        SplashWindow.showSplash(Loader.class.getResource("splash.gif"));
        try {
            int i = 0;
            
            
            // Without a properties location nothing can be loaded, so the JVM exits with status 0.
            if(args.length == 0){
                System.err.println("No arguments passed");
                System.out.println("Give url to property file");
                System.exit(0);
            }
            
            // Attempt to find a directory we can write to
            // for our cache.
            String cachedir = null;
            // Tried in order until one returns a directory: next to where Loader.class came from,
            // a /cache/ segment in the jar path, user.home, then java.io.tmpdir. Each returns null
            // if it cannot find or create its donkeycache directory.
            if ((cachedir = findCacheDirFromClassPath()) == null) {
                if ((cachedir = findCacheDirFromCacheMarker()) == null) {
                    if ((cachedir = getUserCacheDir()) == null) {
                        cachedir = getTempCacheDir();
                    }
                }
            }
            // Reached only when even the temp directory failed. The Throwable is caught by the
            // last catch below and printed.
            if (cachedir == null) {
                throw new Throwable(
                        "Temporary directory not available");
            }
            
            // get property file from args[0]
            String url = args[0]; 

            // load properties 
            boolean cont = true;
            PropertyLoader loader = new PropertyLoader();
            // loadProperties never returns null. On failure the set is empty and both loops below
            // end at once.
            Properties properties = loader.loadProperties(url);

            // find classpath properties!
            // first get entries and build up URLClassloader
            cont = true;
            ArrayList ucl = new ArrayList();
            i=0;
            // Indices are read from 0 upward and stop at the first missing one. With classpath[0]
            // and classpath[2] but no classpath[1], only classpath[0] is used.
            while(cont){
                String cp;
                if((cp=properties.getProperty("classpath["+i+"]")) == null) cont = false;
                else
                    if(cp.toLowerCase().startsWith("http:") || cp.toLowerCase().startsWith("https:")) {
                        String filename = null;
                        StringTokenizer st = new StringTokenizer(new URL(cp).getFile(), "/");
                        while(st.hasMoreTokens())
                            filename = st.nextToken();
                        File f = new File(cachedir, filename);
                        f = downloadFile( (new URL(cp)), f );
                        if (f == null)
                            throw new IOException("Could not download " + cp);
                        // One element is added per pass and i starts at 0, so index i always
                        // equals the list size and this appends in property order.
                        ucl.add(i, f.toURI().toURL());
                        // Pointing the entry at the local copy means the properties saved below
                        // lead the application to the cached file instead of the remote one.
                        properties.setProperty("classpath["+i+"]", f.toURI().toURL().toString() );
                    }else {
                        String cps = toFileUrl(cp);
                        if(cps.toLowerCase().startsWith("file:")){
                            URI uri = new URI(cps);
                            ucl.add( i, new File( uri ).toURI().toURL()); 
                            System.out.println( new File( uri ).toURI().toURL());
                        }else 
                            ucl.add(i, new File( cps ).toURL());   
                    } 
                i++;
            }
            // then handle plugin paths; only http entries are downloaded
            cont = true;
            i=0;
            // Same index scan as above, but plugin entries are never added to the class loader.
            // Only http and https entries are downloaded and rewritten; others stay in the
            // properties as given.
            while(cont){
                String cp;
                if((cp=properties.getProperty("pluginpath["+i+"]")) == null) cont = false;
                else
                    if(cp.toLowerCase().startsWith("http:") || cp.toLowerCase().startsWith("https:")) {
                        String filename = null;
                        StringTokenizer st = new StringTokenizer(new URL(cp).getFile(), "/");
                        while(st.hasMoreTokens())
                            filename = st.nextToken();
                        File f = new File(cachedir, filename);
                        f = downloadFile( (new URL(cp)), f );
                        if (f == null)
                            throw new IOException("Could not download " + cp);
                        properties.setProperty("pluginpath["+i+"]", f.toURI().toURL().toString() );
                    } 
                i++;
            }
            // write updated properties file to temp directory.
            File f = new File( getTempCacheDir(),"donkey.properties");
            FileOutputStream fos = new FileOutputStream(f);
            properties.store( fos ,null);
            fos.close();
            
            // Array order is the loader's search order, matching the classpath[i] order.
            URL[] urls = new URL[ucl.size()];
            for(i=0; i<ucl.size(); i++){
                urls[i] = (URL)ucl.get(i);
            }

            // If an installed manager refuses this, the SecurityException is caught and printed
            // below and nothing is launched.
            System.setSecurityManager(null);

            // new instance with system classloader as parent

            ClasspathLoader cl = new ClasspathLoader(urls,ClassLoader.getSystemClassLoader());

            // Code in the application that loads through the thread context loader then sees the
            // downloaded jars.
            Thread.currentThread().setContextClassLoader(cl);
            
            // add the working directory to the classpath
            File fPath = new File(".");
            // Added after the constructor URLs, so the working directory is searched last among
            // this loader's own entries, though still before the parent.
            cl.addFile(fPath);
            
             // load main class
            System.out.println("Loading XMLSpear");
            // Loaded child-first through cl, so the main class and what it links come from the
            // classpath entries before the system class path.
            Class theClass = cl.loadClass("com.dd.XMLSpear");
            Method main = theClass.getMethod("main",
                    new Class[] { String[].class });
            
             // build arguments 
            String [] strArray = new String[args.length];
            // The original properties location is replaced by the rewritten local copy.
            // args.length is at least 1 here because of the check at the start, and the other
            // arguments are copied unchanged.
            strArray[0] = f.getAbsolutePath();
            for(i=1;i<args.length; i++){
                strArray[i]=args[i];
            }
            
             // run main class under new classloader
            main.invoke(theClass,new Object[] { strArray });
            
            // hideSplash clears its instance, so the second call in finally does nothing.
            SplashWindow.hideSplash();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            SplashWindow.hideSplash();
        }
    }

    /**
     * Currency is decided only by comparing the local file's last-modified time with the server's;
     * the sizes are printed but not compared. A missing file, or an IOException while connecting,
     * returns false and forces a new download.
     */
    private static boolean isCacheCurrent(URL url, File file) {
        if (file.exists()) {
            try {
                System.out.println("File exists " + file.getAbsolutePath());
                System.out.println("File size " + file.length());
                System.out.println("File modified " + file.lastModified());
                URLConnection urlConn = url.openConnection();
                urlConn.setDoOutput(false);
                System.out.println("Url size " + urlConn.getContentLength());
                System.out.println("Url modified "
                        + urlConn.getLastModified());

                if (file.lastModified() == urlConn.getLastModified())
                    return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     *  This method accepts a url and will then copy it to the location 
     *  specified, it will also return the cache file location if successful,
     *  if not successful return value will be null.
     */

    private static File downloadFile(URL url, File file) {
        File retfile = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            // A current cache file is returned as is, without opening the download stream.
            if (isCacheCurrent(url, file)) {
                return file;
            }
            is = url.openStream();
            System.out.println("input stream reported bytes available: "
                    + is.available());
            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(
                    null, "Reading " + url.getFile(), is);

            // A second connection supplies the content length for the progress maximum and the
            // remote modification time.
            URLConnection yc = url.openConnection();
            int len = yc.getContentLength();
            long last = yc.getLastModified();

            System.out.println("actual file size: " + len);
            pmis.getProgressMonitor().setMaximum(len);
            os = new FileOutputStream(file);
            int nbytes = 0;
            int tbytes = 0;
            byte buffer[] = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream. tbytes only feeds
            // the log line.
            while ((nbytes = pmis.read(buffer)) > 0) {
                os.write(buffer, 0, nbytes);
                tbytes += nbytes;
            }
            pmis.close();
            os.close();
            System.out.println(String.valueOf(tbytes) + " byte(s) copied");
            // keep the remote timestamp so isCacheCurrent() can compare it
            file.setLastModified(last);
            retfile = file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the raw streams again in case the copy failed before the closes above ran.
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retfile;
    }

    /*
     *  This method tries to find a cache location next to the directory or
     *  jar that Loader.class was loaded from, and uses a donkeycache/
     *  subdirectory there if the location is writeable.
     */

    private static String findCacheDirFromClassPath() {
        String source = null;
        URL url = null;

        url = Loader.class.getResource("Loader.class");
        System.out.println("URL Loader.class " + url);
        System.out.println("file part of URL" + url.getFile());
        if (url == null)
            return null;
        try {
            // Decoding turns escapes such as %20 back into characters so the path can be used with
            // File.
            source = URLDecoder.decode(url.toString(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
        // Directory case, e.g. file:/home/u/classes/com/dd/classloader/Loader.class: losb is 0, ls
        // is where com/dd/classloader/Loader starts, and the substring from 5 gives
        // /home/u/classes/.
        if (source.startsWith("file")) {

            int losb = source.indexOf("file:/");
            String tc = Loader.class.getName().replace('.', '/');
            int ls = source.indexOf(tc);
            if (ls > losb)
                source = source.substring(losb + 5, ls);
            else
                source = null;
        } else { // assume jar file
            // Jar case, e.g. jar:file:/opt/app/boot.jar!/com/...: losb is 4 and ls points at the
            // jar of boot.jar!. That makes x /opt/app/boot., and cutting after its last slash
            // leaves /opt/app/.
            int losb = source.indexOf("file:");
            int ls = source.indexOf("jar!");
            if (ls > losb) {
                String x = source.substring(losb + 5, ls);
                int lsc = x.lastIndexOf("/");
                if (lsc > -1)
                    source = x.substring(0, lsc + 1);
                else
                    source = null;
            } else
                source = null;
        }
        if (source == null)
            return null;

        // now attempt to work out if directory exists and is writeable
        // if so use it as location for cache
        File temp = new File(source);
        // The directory itself must exist and be writable. mkdir then creates only the donkeycache
        // level, and the returned path ends in a slash so a file name can be joined to it.
        if (temp.exists()) {
            System.out.println("cache dir exists");
            if (temp.canWrite()) {
                System.out.println("can write");
                String cacheDir = source + "donkeycache/";
                temp = new File(cacheDir);
                if (!temp.exists())
                    new File(cacheDir).mkdir();
                if (temp.exists())
                    return cacheDir;
            }
        }
        return null;
    }

    /*
     *  This method tries to find a cache location from a "/cache/" marker
     *  in the path of the jar that Loader.class was loaded from, and uses a
     *  donkeycache/ subdirectory there if the location is writeable.
     */

    private static String findCacheDirFromCacheMarker() {
        String source = null;
        URL url = null;

        url = Loader.class.getResource("Loader.class");
        System.out.println("URL Loader.class " + url);
        System.out.println("file part of URL" + url.getFile());
        if (url == null)
            return null;
        try {
            source = URLDecoder.decode(url.toString(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
        // A directory code source is handled exactly as in findCacheDirFromClassPath.
        if (source.startsWith("file")) {

            int losb = source.indexOf("file:/");
            String tc = Loader.class.getName().replace('.', '/');
            int ls = source.indexOf(tc);
            if (ls > losb) {

                source = source.substring(losb + 5, ls);
            } else
                source = null;
        } else { // assume jar file
            int losb = source.indexOf("file:");

            // Jar case, e.g. jar:file:/srv/cache/app/boot.jar!/...: losb is 4, ls is where /cache/
            // starts, and the substring up to ls + 7 keeps /srv/cache/ with its trailing slash.
            int ls = source.indexOf("/cache/");
            if (ls > losb) {
                source = source.substring(losb + 5, ls + 7);
            } else
                source = null;
        }
        if (source == null)
            return null;

        // now attempt to work out if directory exists and is writeable
        // if so use it as location for cache
        File temp = new File(source);
        if (temp.exists()) {
            System.out.println("cache dir exists");
            if (temp.canWrite()) {
                System.out.println("can write");
                String cacheDir = source + "donkeycache/";
                temp = new File(cacheDir);
                if (!temp.exists())
                    new File(cacheDir).mkdir();
                if (temp.exists())
                    return cacheDir;
            }
        }
        return null;
    }

    /**
     * The separator is appended only when user.home lacks one, so /home/u gives
     * /home/u/donkeycache/. Null is returned when mkdir fails, and the caller moves on to the temp
     * directory.
     */
    private static String getUserCacheDir() {
        String source = System.getProperty("user.home");

        if (!source.endsWith("/") && !source.endsWith("\\"))
            source = source + System.getProperty("file.separator");

        String cacheDir = source + "donkeycache"
                + System.getProperty("file.separator");
        File temp = new File(cacheDir);
        if (!temp.exists())
            new File(cacheDir).mkdir();
        if (temp.exists())
            return cacheDir;
        return null;

    }

    /**
     * Same construction under java.io.tmpdir. launch also calls it directly for the saved
     * properties file, so it can run twice.
     */
    private static String getTempCacheDir() {
        String source = System.getProperty("java.io.tmpdir");

        if (!source.endsWith("/") && !source.endsWith("\\"))
            source = source + System.getProperty("file.separator");

        String cacheDir = source + "donkeycache"
                + System.getProperty("file.separator");
        File temp = new File(cacheDir);
        if (!temp.exists())
            new File(cacheDir).mkdir();
        if (temp.exists())
            return cacheDir;
        return null;

    }

    public static final String toFileUrl(String file) {
        // Where the platform separator is a backslash this makes it a slash; where it is already
        // '/', nothing changes.
        file = file.replace(File.separatorChar, '/');

        StringBuffer buf = null;

        // Strings shorter than two characters cannot carry a drive letter or UNC prefix and get no
        // scheme.
        if (file.length() >= 2) {
            char second = file.charAt(1);

            if (second == ':') {
                char first = Character.toUpperCase(file.charAt(0));

                if (first >= 'A' && first <= 'Z') {
                    /* Windows/DOS drive letter */
                    buf = new StringBuffer(file.length() + 8);
                    buf.append("file:///");
                }
            } else if (second == '/' && file.charAt(0) == '/') {
                /* UNC path */
                buf = new StringBuffer(file.length() + 5);
                buf.append("file:");
            }
        }

        int index = file.indexOf(' ');

        // buf is created here only when no prefix was chosen. The first space is found once, and
        // every later space is escaped in the second loop.
        if (index >= 0) {
            if (buf == null)
                buf = new StringBuffer(file.length());

            for (int i = 0; i < index; i++)
                buf.append(file.charAt(i));

            buf.append("%20");

            for (int i = index + 1; i < file.length(); i++)
                if (file.charAt(i) == ' ')
                    buf.append("%20");
                else
                    buf.append(file.charAt(i));

            return buf.toString();
        }

        if (buf != null) {
            buf.append(file);
            return buf.toString();
        }

        return file;
    }

}
