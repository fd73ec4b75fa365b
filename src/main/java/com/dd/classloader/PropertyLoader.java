/*
 * Reads a Properties set from a location given as an http, https or file URL, or as a plain file
 * path. It never returns null: if the URL cannot be built or the stream cannot be read, the error
 * is printed and the set may be empty.
 */
package com.dd.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public final class PropertyLoader {

    public final Properties loadProperties(String url) {
        
        
        Properties prop = new Properties();
        
        URL propURL = null;
        if ((url.toLowerCase().startsWith("http:")) || url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("file:"))
            try {
                propURL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        else {
            // Any other string is taken as a file path, relative to the working directory when not
            // absolute.
            File f;
            try {
                f = new File( url );
                propURL = f.toURL();
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if (propURL != null)
        try {
            InputStream in = propURL.openStream();
            prop.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        return prop;
    }
}
