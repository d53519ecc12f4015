/*
 * Acts as the activity and service manager for the app under Robolectric, which only records the
 * intents the app starts and the services it stops. step() drains those records, builds or reuses
 * controllers, and keeps a back stack in stack, with the covered activities tracked in stopped. It
 * also tears down the activities that finish. pump() interleaves step(), real sleeps that give
 * OkHttp threads time, and idling of the main looper. That lets chains such as
 * click(...).type(...).until(...) read like a user's actions. All state is per instance, and
 * close() ends it.
 */
package com.lanvomex.rycldw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvomex.rycldw.api.ApiClient;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the app under Robolectric: starts the activities and services the
 * app asks for (honouring CLEAR_TOP and singleTop), finishes and destroys what the app finishes or
 * stops, and runs the main looper while the app's network threads work.
 */
public final class AppDriver {

    /**
     * Back stack, oldest first: the last controller is the activity on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers already paused and stopped because something covers them. discard and resume
     * check membership, so no controller is stopped twice or resumed without a restart.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /**
     * Keyed by service class name, so a second start of the same service reuses its controller and
     * only delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    public AppDriver() {
        // normal permissions are granted at install
        app.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE);
        // a phone that has been up for a while
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /** Launches the app's launcher activity, as tapping its icon does. */
    public AppDriver launch() {
        // The launcher intent goes straight to start(), not through the recorded queue, and a 300
        // ms pump follows.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        return pump(300);
    }

    /** The user closes the app: every activity and service ends. */
    public void close() {
        // Activities are destroyed from the top down, each being paused and stopped first if it is
        // still running.
        while (!stack.isEmpty()) {
            discard(stack.size() - 1);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Runs whatever the destroy callbacks posted.
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog showing now (DialogInterface.BUTTON_POSITIVE, ...). */
    public AppDriver answerDialog(int which) {
        // Both the AndroidX and the platform AlertDialog are handled. Anything else, or no showing
        // dialog, fails with the current screen in the message.
        Dialog dialog = dialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            throw new AssertionError("no dialog on " + describe());
        }
        return pump(200);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Null for a service that was never started, or that was already stopped and destroyed by
        // step().
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs the main looper and the app's requests for about ms milliseconds, and longer while
     * HTTP calls are still running (at most 10 s more); the clock moves on.
     */
    public AppDriver pump(long ms) {
        // Keeps going for at least ms of wall time, and beyond that only while calls are running,
        // up to 10 s past the end. For example, pump(500) with a 3 s request returns after about 3
        // s. Each round also moves the shadowed clock 20 ms, so it can lag real time a little.
        long end = System.currentTimeMillis() + ms;
        long cap = end + 10_000;
        do {
            step();
            sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end || callsInFlight() > 0 && System.currentTimeMillis() < cap);
        // One more step applies starts and finishes queued by the last idle.
        step();
        return this;
    }

    static int callsInFlight() {
        okhttp3.Call.Factory calls = ApiClient.getClient().callFactory();
        // Only running calls of ApiClient's dispatcher are counted, not queued ones. A call
        // factory that isn't an OkHttpClient counts as 0.
        return calls instanceof OkHttpClient ? ((OkHttpClient) calls).dispatcher().runningCallsCount() : 0;
    }

    /** Pumps until the condition holds; fails after timeoutMs. */
    public AppDriver until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each 50 ms pump, and the timeout only between pumps. A
        // run can therefore take a bit longer than timeoutMs, since a pump extends itself while
        // calls are running.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; on top: " + describe());
            }
            pump(50);
        }
        return this;
    }

    /** The shown view with this id on the top activity (hidden tabs and overlays are skipped). */
    public View view(int viewId) {
        View view = find(top().getWindow().getDecorView(), viewId);
        if (view == null) {
            throw new AssertionError("no view " + viewId + " shown on " + describe());
        }
        return view;
    }

    private static View find(View view, int viewId) {
        // Depth-first, skipping whole subtrees that are INVISIBLE or GONE, so a hidden view with
        // the same id is never returned; the first match in child order wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == viewId) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), viewId);
                if (found != null) return found;
            }
        }
        return null;
    }

    public AppDriver click(int viewId) {
        view(viewId).performClick();
        // The 100 ms pump applies the activities and services the click started before the next
        // chained call.
        return pump(100);
    }

    /** Types into a field; typing takes the user a few seconds. */
    public AppDriver type(int viewId, String text) {
        ((TextView) view(viewId)).setText(text);
        // Moves the shadowed clock 3 s so timers shorter than that run. No step() happens here, so
        // anything the typing started is applied on the next pump.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return this;
    }

    public AppDriver grant(String... permissions) {
        app.grantPermissions(permissions);
        return this;
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked: once it is dismissed this returns null, even if an
        // older one is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Visible texts of the top activity, and of the showing dialog. */
    public String screenTexts() {
        StringBuilder texts = new StringBuilder();
        // Visible TextViews, buttons included, are joined with " | ", and line breaks become
        // spaces.
        collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.append("\n[dialog] ");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString().trim();
    }

    /**
     * The last toast describe() reported, compared by identity so each toast is printed once.
     */
    private android.widget.Toast shownToast;

    /** The top activity, its texts, and a toast shown since the last call. */
    public String describe() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        String text = toast != null && toast != shownToast ? "\n[toast] " + ShadowToast.getTextOfLatestToast() : "";
        shownToast = toast;
        return (top() != null ? top().getClass().getSimpleName() + ": " + screenTexts() : "(none)") + text;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.append(text.toString().replace('\n', ' ')).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs at most 20 rounds of: idle the looper, start queued services, destroy stopped ones,
     * push started activities, and discard finishing ones. It returns as soon as a round changes
     * nothing, and leaves work still changing after 20 rounds for the next call.
     */
    private void step() {
        // as on a phone, a service asked for outside the looper (a click) starts before later replies
        startServices();
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = startServices();
            Intent started;
            Intent stopped;
            while ((stopped = app.getNextStoppedService()) != null) {
                // Services are matched by class name; a stop for one that was never started is
                // just dropped.
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                changed = true;
            }
            // Robolectric hands out started activities newest first
            List<Intent> activities = new ArrayList<>();
            while ((started = app.getNextStartedActivity()) != null) {
                activities.add(0, started);
            }
            for (Intent intent : activities) {
                start(intent);
                changed = true;
            }
            // Walks from the top down, so removing index i leaves the lower indices valid. When
            // the top is removed, the new top is restarted and resumed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    discard(i);
                    if (wasTop && !stack.isEmpty()) {
                        resume(stack.get(stack.size() - 1));
                    }
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private boolean startServices() {
        boolean changed = false;
        Intent started;
        // A service is created on its first start; every start, the first included, then gets
        // onStartCommand with the intent that started it.
        while ((started = app.getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(started), started).create();
                services.put(started.getComponent().getClassName(), controller);
            }
            controller.withIntent(started).startCommand(0, 1);
            changed = true;
        }
        return changed;
    }

    /** Destroys the activity at index, pausing and stopping it first if it is running. */
    private void discard(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        // remove() returning false means the activity is still running, so it is paused and
        // stopped before being destroyed.
        if (!stopped.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    private void resume(ActivityController<? extends Activity> controller) {
        // Only a stopped controller is restarted and resumed; a running one is left alone.
        if (stopped.remove(controller)) {
            controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents without a component, or aimed at another package, are ignored.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // a system screen (settings, installer): the user goes back at once
            return;
        }
        Class<? extends Activity> type;
        ActivityInfo info;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
            info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Single-top comes from the intent flag or the manifest's launchMode.
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // existing ends as the topmost index holding the same activity class, or -1.
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) existing = i;
        }
        // For example, with stack [Home, Login, Verify], starting Home with CLEAR_TOP destroys
        // Verify and Login. With single-top, Home is paused if running, receives newIntent, and is
        // restarted if stopped, then resumed. Without single-top, Home is destroyed as well, and a
        // fresh Home is built below.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0) {
            while (stack.size() > existing + 1) {
                discard(stack.size() - 1);
            }
            if (singleTop) {
                ActivityController<? extends Activity> controller = stack.get(existing);
                if (!stopped.contains(controller)) {
                    controller.pause();
                }
                controller.newIntent(intent);
                if (stopped.remove(controller)) {
                    controller.restart();
                }
                controller.resume();
                return;
            }
            discard(existing);
        } else if (singleTop && existing >= 0 && existing == stack.size() - 1) {
            // Single-top without CLEAR_TOP reuses the activity only when it is already on top;
            // otherwise a new instance is pushed.
            stack.get(existing).pause().newIntent(intent).resume();
            return;
        }
        // add() returns false when the top is already stopped, for example after a CLEAR_TOP
        // discard, so it is never stopped twice.
        if (!stack.isEmpty() && stopped.add(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // setup() takes the new activity through create, start and resume, making it the running
        // top.
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }
}
