// Stand-in for the launched desktop application, which is a separate program
// and not part of this project. It only reports what the loader handed on.
package com.dd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XMLSpear {

    public static void main(String[] args) throws IOException {
        System.out.println("args[0]: " + args[0]);
        Properties properties = new Properties();
        InputStream in = new FileInputStream(args[0]);
        properties.load(in);
        in.close();
        String[] keys = { "classpath", "pluginpath" };
        for (int k = 0; k < keys.length; k++) {
            String entry;
            for (int i = 0; (entry = properties.getProperty(keys[k] + "[" + i + "]")) != null; i++)
                System.out.println(keys[k] + "[" + i + "]: " + entry);
        }
        for (int i = 1; i < args.length; i++)
            System.out.println("args[" + i + "]: " + args[i]);
        System.out.println("loaded by: " + XMLSpear.class.getClassLoader().getClass().getName());
    }
}
