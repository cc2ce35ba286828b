/*
 * Before each test, starts a TeldetraServer, sets the teldetra.server property to its URL and only
 * then creates the Host; after the test, clears the property and stops the server. The helpers
 * follow the app's own order: startUp, then signIn, then open, which signInAndOpen chains. Most
 * helpers end with host.idle so the app's background work finishes before the test checks
 * anything. receivePush sets what Robolectric's ActivityManager reports about the app's task and
 * process before it sends the GCM broadcast.
 */
package teldetra.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrodor.teldetra.android.controller.AppStartupOperation;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.view.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import teldetra.server.TeldetraServer;
import teldetra.start.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: each test gets a fresh app (AppTestRunner), a fresh server
 * replacement that the app reaches through the teldetra.server setting, and the host that runs it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected TeldetraServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        restartServer();
        host = new Host();
    }

    /** A new server replacement (an earlier one stopped), as when the server answers again. */
    protected void restartServer() throws Exception {
        server = TeldetraServer.start();
        // Set again on every start, so the property always names the server just started.
        System.setProperty("teldetra.server", server.getUrl());
    }

    @After
    public void stopServer() {
        // Cleared so nothing after this test reads the URL of a stopped server.
        System.clearProperty("teldetra.server");
        server.stop();
    }

    /** Runs the startup (configuration and categories) as the splash screen does, and waits for it. */
    protected void startUp() {
        // execute only starts the operation; idle then runs the app so the operation finishes
        // before this returns.
        new AppStartupOperation("startup", false, null).execute();
        host.idle(30000);
    }

    /** Signs the user in with the app's own operation, as the login screen does, and waits for it. */
    protected void signIn(String email, String password) {
        new AuthenticateUserOperation(1, email, password, null, false).execute();
        host.idle(30000);
    }

    /**
     * Opens the screen as the app would with startActivity (after the startup, as in the app), and runs it
     * until it rests.
     */
    protected <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            // putExtras copies only the extras of the given Intent, not its action, data or flags.
            intent.putExtras(extras);
        }
        // cast throws ClassCastException if the launched activity is not of the requested class.
        T activity = screen.cast(host.launch(intent));
        host.idle(30000);
        return activity;
    }

    /** Starts up, signs the user in and opens the screen, as the app gets there. */
    protected <T extends Activity> T signInAndOpen(String email, String password, Class<T> screen) {
        // Startup first, then sign-in, as in the app; the screen opens only after both have
        // finished.
        startUp();
        signIn(email, password);
        return open(screen, null);
    }

    /** Taps the view of the front screen and runs the app until it rests. */
    protected void clickAndWait(int viewId) {
        // findViewById gives null when the front screen lacks the view, and the click then throws
        // NullPointerException.
        host.front().findViewById(viewId).performClick();
        host.idle(30000);
    }

    protected void type(int viewId, String text) {
        ((EditText) host.front().findViewById(viewId)).setText(text);
    }

    protected String text(int viewId) {
        return text(host.front().getWindow().getDecorView(), viewId);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the button of the dialog on top and runs the app until it rests. */
    protected void answer(int button) {
        ((AlertDialog) Host.shownDialog()).getButton(button).performClick();
        host.idle(30000);
    }

    protected static User user() {
        return UserManager.getInstance().getUserAccount();
    }

    /** The next screen that the app asked to start, if any. */
    protected Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call gives the next one, and null
        // once none are left.
        return shadowOf(host.application()).getNextStartedActivity();
    }

    /**
     * Host setup: Robolectric's MediaPlayer, which has no media of its own, plays every stream it is given
     * for durationMillis, ready preparingMillis (of the app's clock) after the app asks it to prepare.
     */
    protected void letStreamsPlay(final int durationMillis, final int preparingMillis) {
        // Robolectric holds this provider statically, so it covers every player the app creates
        // after this call; for example, letStreamsPlay(180000, 500) makes each stream last 180000
        // ms and become ready 500 ms after preparing starts.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMillis, preparingMillis);
            }
        });
    }

    /**
     * Delivers a push as the system does: the GCM broadcast with these extras (key, value, ...) to the app's
     * receiver, then the service that the receiver starts, run until it rests. The app's process is in the
     * foreground when appInFront, else in the background; the running tasks list only the app's own task, with
     * one of its screens on top, as newer platforms list them either way.
     */
    protected void receivePush(boolean appInFront, String... extras) {
        Application app = host.application();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Home is on top of the one task whether or not the app is in front.
        task.topActivity = new ComponentName(app, HomeActivity.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] { app.getPackageName() });
        // Foreground importance for a push in front, cached importance for one in the background.
        process.importance = appInFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setTasks(Collections.singletonList(task));
        activityManager.setProcesses(Collections.singletonList(process));
        // GCM's receive action, with the package name as its category, which is how GCM addresses
        // each app.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come in key, value pairs: receivePush(false, "msg", "Push 2") adds msg = Push 2;
        // an odd count leaves the last key without a value and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(push);
        host.idle(30000);
    }
}
