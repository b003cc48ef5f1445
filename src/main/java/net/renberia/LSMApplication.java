package net.renberia;

import android.app.Application;

/**
 * The manifest's application.
 */
public class LSMApplication extends Application {
}
