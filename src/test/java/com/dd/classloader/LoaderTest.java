/*
 * Runs Loader.launch end to end with System.out captured, against a stub application jar in
 * target/app-stub.jar. The tests check what the stub prints: its arguments, its classpath and
 * pluginpath entries, and which class loader defined it. setUp points java.io.tmpdir at the test's
 * temporary folder and saves the context loader. tearDown restores both and empties the
 * donkeycache folder beside Loader's code location, because launches leave files there that would
 * otherwise carry over between tests. The HTTP test serves the properties, jar and plugin from a
 * local server whose Last-Modified header it controls, so it can exercise cache reuse and refresh.
 */
package com.dd.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute, so it compares equal to the File built from the loader's first URL.
     */
    private final File stubJar = new File("target/app-stub.jar").getAbsoluteFile();
    private File classCache;
    private ClassLoader contextLoader;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Downloaded jars and plugins are cached in this folder, next to the directory or jar
        // holding Loader's compiled code.
        classCache = new File(new File(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "donkeycache");
        contextLoader = Thread.currentThread().getContextClassLoader();
        tmpdir = System.getProperty("java.io.tmpdir");
        // The local-file launch writes donkeycache/donkey.properties under this folder, and the
        // test expects that path as args[0].
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        Thread.currentThread().setContextClassLoader(contextLoader);
        // listFiles returns null when the folder was never created, which the loop guard covers;
        // the files go first because File.delete fails on a non-empty folder.
        File[] cached = classCache.listFiles();
        for (int i = 0; cached != null && i < cached.length; i++)
            cached[i].delete();
        classCache.delete();
    }

    @Test
    public void launchesFromLocalPropertiesFile() throws Exception {
        File lib = tmp.newFolder("lib");
        // A folder name containing a space checks that such paths survive conversion to a URL and
        // back.
        File spaced = new File(tmp.newFolder("with space"), "app-stub.jar");
        Files.copy(stubJar.toPath(), spaced.toPath());
        Properties properties = new Properties();
        properties.setProperty("classpath[0]", stubJar.getPath());
        // The entries mix a plain path, a file URI, a spaced path and a relative path, so each
        // form is checked to arrive as a proper URL in the loader.
        properties.setProperty("classpath[1]", lib.toURI().toString());
        properties.setProperty("classpath[2]", spaced.getPath());
        // Relative entries resolve against the working directory, as the last assertion expects.
        properties.setProperty("classpath[3]", "files/app.jar");
        properties.setProperty("pluginpath[0]", "httpd-plugin.zip");
        File file = tmp.newFile("app.properties");
        OutputStream os = new FileOutputStream(file);
        properties.store(os, null);
        os.close();

        String out = launch(file.getPath(), "extra");

        File written = new File(tmp.getRoot(), "donkeycache/donkey.properties");
        // The stub receives the rewritten properties file, not the original one, as its first
        // argument; any extra arguments follow unchanged.
        assertTrue(out, out.contains("args[0]: " + written.getPath() + "\n"));
        assertTrue(out, out.contains("classpath[2]: " + spaced.getPath() + "\n"));
        assertTrue(out, out.contains("args[1]: extra\n"));
        assertTrue(out, out.contains("loaded by: com.dd.classloader.ClasspathLoader\n"));
        // After launch, the context class loader is the URLClassLoader that was built, and its
        // URLs keep the order of the classpath indices.
        URL[] urls = ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs();
        assertEquals(stubJar, new File(urls[0].toURI()));
        assertEquals(lib, new File(urls[1].toURI()));
        assertEquals(spaced, new File(urls[2].toURI()));
        assertEquals(new File("files/app.jar").getAbsoluteFile(), new File(urls[3].toURI()));
    }

    @Test
    public void failedLaunchClosesSplash() {
        // With no properties file there is nothing to launch, and afterwards no splash window may
        // still be showing.
        launch(new File(tmp.getRoot(), "missing.properties").getPath());

        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            assertFalse(windows[i] instanceof SplashWindow && windows[i].isShowing());
    }

    @Test
    public void launchesFromHttpAndReusesCacheWhileServerDateMatches() throws Exception {
        // A one-element array lets the handler lambda read a value the test changes later; it sets
        // the Last-Modified header of every response.
        final long[] modified = { 1700000000000L };
        final Map files = new HashMap();
        // Port 0 lets the system choose a free port, which is then read back to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        files.put("/app.properties", ("classpath[0]=" + base + "lib/app-stub.jar\n"
                + "pluginpath[0]=" + base + "plugins/plugin.zip\n").getBytes());
        files.put("/lib/app-stub.jar", Files.readAllBytes(stubJar.toPath()));
        files.put("/plugins/plugin.zip", "plugin".getBytes());
        server.createContext("/", exchange -> {
            byte[] body = (byte[]) files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(modified[0]).atZone(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String out = launch(base + "app.properties");

            File jar = new File(classCache, "app-stub.jar");
            File plugin = new File(classCache, "plugin.zip");
            assertArrayEquals((byte[]) files.get("/lib/app-stub.jar"), Files.readAllBytes(jar.toPath()));
            assertArrayEquals("plugin".getBytes(), Files.readAllBytes(plugin.toPath()));
            // Remote entries are replaced by file URLs of the cached copies before the stub sees
            // them.
            assertTrue(out, out.contains("classpath[0]: " + jar.toURI().toURL() + "\n"));
            assertTrue(out, out.contains("pluginpath[0]: " + plugin.toURI().toURL() + "\n"));
            assertTrue(out, out.contains("loaded by: com.dd.classloader.ClasspathLoader\n"));

            // Changing the cached plugin's content while keeping its date means a launch that
            // reuses the cache leaves "changed" in place, which shows the check is on dates rather
            // than on content.
            long date = plugin.lastModified();
            Files.write(plugin.toPath(), "changed".getBytes());
            plugin.setLastModified(date);
            launch(base + "app.properties");
            assertEquals("changed", new String(Files.readAllBytes(plugin.toPath())));

            // Moving the server date on by 60000 ms, one minute, makes the cached copy stale, so
            // the next launch downloads it again and restores "plugin".
            modified[0] += 60000;
            launch(base + "app.properties");
            assertEquals("plugin", new String(Files.readAllBytes(plugin.toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void toFileUrlHandlesDrivesUncPathsAndSpaces() {
        // Drive-letter paths get three slashes, and UNC paths get two with the server as host;
        // spaces become %20, and a plain absolute path comes back without a file: prefix.
        assertEquals("file:///C:/dir/app.jar", Loader.toFileUrl("C:/dir/app.jar"));
        assertEquals("file://server/share/app.jar", Loader.toFileUrl("//server/share/app.jar"));
        assertEquals("/my%20dir/app%20one.jar", Loader.toFileUrl("/my dir/app one.jar"));
        assertEquals("/dir/app.jar", Loader.toFileUrl("/dir/app.jar"));
    }

    private static String launch(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An autoflushing PrintStream collects the stub's output in a buffer, and restoring the
        // original stream in finally keeps later output working even if launch throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            Loader.launch(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
