/*
 * Checks that PropertyLoader.loadProperties reads the same file whether it is given a filesystem
 * path, a file: URL or a path relative to the working directory. It also checks that a missing
 * file yields an empty Properties object rather than an exception.
 */
package com.dd.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsFromPathAndFileUrl() throws Exception {
        File file = tmp.newFile("app.properties");
        Files.write(file.toPath(), "classpath[0]=app.jar\n".getBytes());

        assertEquals("app.jar", new PropertyLoader().loadProperties(file.getPath()).getProperty("classpath[0]"));
        assertEquals("app.jar", new PropertyLoader().loadProperties(file.toURI().toString()).getProperty("classpath[0]"));
        // The file is created in the working directory so the bare relative name resolves to it,
        // and it is deleted in finally so a failed assertion leaves nothing behind.
        File relative = new File("files-test.properties");
        Files.copy(file.toPath(), relative.toPath());
        try {
            assertEquals("app.jar", new PropertyLoader().loadProperties(relative.getPath()).getProperty("classpath[0]"));
        } finally {
            relative.delete();
        }
    }

    @Test
    public void missingFileGivesEmptyProperties() {
        File missing = new File(tmp.getRoot(), "missing.properties");

        assertTrue(new PropertyLoader().loadProperties(missing.getPath()).isEmpty());
    }
}
