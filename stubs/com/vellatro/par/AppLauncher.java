/*
 * Launcher (a stand-in for the Android host, not the app's code): starts the app's launcher
 * activity, MainActivity, under Robolectric and prints what it shows. Run it as the README says.
 */
package com.vellatro.par;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("web view: " + shadowOf(MainActivity.webView).getLastLoadedUrl());
    }
}
