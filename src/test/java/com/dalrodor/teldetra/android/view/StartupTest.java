/*
 * Drives the app's launch through a Host and checks three outcomes of the splash screen: with no
 * stored user it moves on to the login options and finishes; back pressed during its wait destroys
 * it and nothing opens; with the server down an error dialog appears, and only its positive button
 * finishes the splash.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartupTest extends AppTest {

    @Test
    public void startsFromSplashToLoginOptionsWithoutStoredUser() {
        Activity splash = host.launchLauncher();
        assertTrue(splash instanceof SplashActivity);

        assertTrue(host.advance(8000, 30000));
        assertTrue(host.front() instanceof LoginOptionsActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashBeforeItsTimeOpensNothing() {
        Activity splash = host.launchLauncher();
        host.idle(30000);
        splash.onBackPressed();
        // Back pressed before the splash's wait has run out must leave advance reporting false,
        // meaning no next screen.
        assertFalse(host.advance(8000, 30000));
        assertTrue(splash.isDestroyed());
    }

    @Test
    public void startupFailureShowsErrorAndClosingItClosesSplash() {
        // Stopped before launch, so the startup's calls to the server fail.
        server.stop();
        Activity splash = host.launchLauncher();
        host.idle(30000);

        Dialog dialog = Host.shownDialog();
        assertNotNull(dialog);
        assertTrue(!splash.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(5000);

        assertTrue(splash.isFinishing());
        assertTrue(!host.advance(4000, 10000));
    }
}
