/*
 * Loads a Properties object from a named asset file through the Context it is given.
 */
package net.renberia.livesportsmanager.rest;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the app's assets.
 */
public class AssetsPropertyReader {

    private Context context;

    public AssetsPropertyReader(Context context) {
        this.context = context;
    }

    /**
     * An unreadable file gives empty properties.
     */
    public Properties getProperties(String fileName) {
        Properties properties = new Properties();
        try {
            // A file that fails to open prints the trace and yields empty properties; a load that
            // fails part way keeps the keys read so far.
            InputStream inputStream = context.getAssets().open(fileName);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
