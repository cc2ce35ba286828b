/*
 * Stand-in for the device's Android system, on Robolectric: the host's part of the start command and of
 * the tests, and nothing of the app's own. It launches an activity from an intent as the system would,
 * runs the main looper and the threads that the app's AsyncTasks run on, brings each activity that the
 * app starts to the front (pausing, stopping and destroying the ones it leaves or finishes), runs each
 * service that the app starts and the loopers of the app's own threads, and tells what a screen shows.
 */
package teldetra.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The threads the app's AsyncTasks run on; counted, so the host knows when background work rests. */
    private final ThreadPoolExecutor background = new ThreadPoolExecutor(4, 16, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final List<ActivityController<? extends Activity>> controllers =
            new ArrayList<ActivityController<? extends Activity>>();

    private ActivityController<? extends Activity> front;

    /** The services that the app has started, by their component; each is created once. */
    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<ComponentName, ServiceController<? extends Service>>();
    private int lastStartId;

    public Host() {
        // As on Android: execute() runs the tasks one after another (AsyncTask's own serial executor hands
        // them to these threads), executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) runs them at once.
        ReflectionHelpers.setStaticField(AsyncTask.class, "THREAD_POOL_EXECUTOR", background);
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names as the launcher, as the home screen would. */
    public Activity launchLauncher() {
        Application app = application();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the activity that the intent names and brings it to the front. */
    public Activity launch(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The leaving activity is paused and stopped here before the new one is even created,
        // while on Android the new activity is created, started and resumed between the old one's
        // pause and its stop.
        if (front != null) {
            leave(front);
        }
        front = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(front);
        return front.get();
    }

    public Activity front() {
        return front == null ? null : front.get();
    }

    /**
     * Runs the app until an activity that it starts has come to the front, or until nothing new has come for
     * quietMillis of the app's clock. Waits (in real time, without moving the app's clock) while background
     * work is running, for at most maxRealMillis in all. An activity that finishes gives the front back to the
     * one below it. Activities started together are brought to the front in the order they were started.
     *
     * @return true when a new activity came to the front.
     */
    public boolean advance(long quietMillis, long maxRealMillis) {
        long deadline = System.currentTimeMillis() + maxRealMillis;
        long quiet = 0;
        while (quiet < quietMillis && System.currentTimeMillis() < deadline) {
            runLoopers();
            List<Intent> started = startedActivities();
            if (!started.isEmpty()) {
                for (Intent next : started) {
                    // FLAG_ACTIVITY_CLEAR_TASK clears the task here on its own, while Android
                    // honours it only together with FLAG_ACTIVITY_NEW_TASK.
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        clearTask();
                    }
                    launch(next);
                }
                settleFront(deadline);
                return true;
            }
            if (isBackgroundBusy()) {
                sleep(10);
            } else {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                quiet += 100;
            }
            if (front != null && front.get().isFinishing()) {
                // The finishing activity is paused, stopped and destroyed before the one below
                // comes back, while on Android the one below is resumed after the finishing one
                // pauses and before it stops and is destroyed.
                leave(front);
                comeBack();
            }
        }
        return false;
    }

    /** The activities the app has started since last asked, in the order it started them. */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // Robolectric hands out the last started first.
        while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                started.add(0, intent);
            }
        }
        return started;
    }

    /** Finishes every activity of the task, as a start with FLAG_ACTIVITY_CLEAR_TASK does. */
    private void clearTask() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.get().finish();
            leave(controller);
        }
        front = null;
    }

    /** Brings the activity below a finished one back to the front (restarted and resumed), as Back would. */
    private void comeBack() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                front = controllers.get(i);
                front.restart().resume();
                return;
            }
        }
    }

    /** Runs the main looper and the background work until both rest, without moving the app's clock. */
    public void idle(long maxRealMillis) {
        long deadline = System.currentTimeMillis() + maxRealMillis;
        do {
            runLoopers();
            if (!isBackgroundBusy()) {
                runLoopers();
                if (!isBackgroundBusy()) {
                    return;
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    /**
     * Keeps the app running for realMillis of real time, as while the user waits, without moving the app's
     * clock: what the app times by the real clock (java.util.Timer, executors) comes due meanwhile.
     */
    public void runFor(long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            idle(end - System.currentTimeMillis());
            sleep(10);
        }
    }

    /**
     * Runs the frames that the display would show over the next millis of the app's clock, which Robolectric
     * does not draw: at each frame every view of the front screen computes its scroll, as its drawing would,
     * so that what slides (a drawer, a pager) moves on and comes to rest.
     */
    public void runFrames(long millis) {
        for (long at = 0; at < millis; at += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            computeScroll(front.get().getWindow().getDecorView());
        }
        ShadowLooper.idleMainLooper();
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Runs the main looper, each service that the app has started (handed each start in order, as the system
     * does) and the loopers of the app's own threads, each until it rests.
     */
    private void runLoopers() {
        ShadowLooper.idleMainLooper();
        Intent start;
        while ((start = shadowOf(application()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(start.getComponent());
            // A service is built once and kept even after it stops itself, so a later start goes
            // to the same instance, while on Android a stopped service is destroyed and the next
            // start creates a new one.
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(start.getComponent(), service);
            }
            // One start id counts up across all services here, so a service can see gaps between
            // its ids, while Android numbers the starts of each service on their own.
            service.withIntent(start).startCommand(0, ++lastStartId);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Whether a looper or a started service has work that is due. */
    private boolean loopersBusy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(application()).peekNextStartedService() != null) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return false;
    }

    /** The running service of this class that the app has started, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = services.get(new ComponentName(application(), serviceClass));
        return service == null ? null : serviceClass.cast(service.get());
    }

    private void settleFront(long deadline) {
        idle(Math.max(0, deadline - System.currentTimeMillis()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        idle(Math.max(0, deadline - System.currentTimeMillis()));
    }

    private void leave(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        } else {
            controller.pause().stop();
        }
    }

    private boolean isBackgroundBusy() {
        return background.getActiveCount() > 0 || !background.getQueue().isEmpty() || loopersBusy();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The screen's class and the texts that it shows, then those of a dialog shown over it. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("\n  | ").append(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
