package jp.co.telrinia.android.smapri.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for PrintService: the binding the screens ask for, and the start and stop
 * requests they send, while the main looper turns.
 */
public class ServiceRunner {
    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceController<PrintService> controller;
    private boolean created;
    private int startId;

    public ServiceRunner() {
        prepare();
    }

    private void prepare() {
        controller = Robolectric.buildService(PrintService.class);
        created = false;
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PrintService.class), controller.get().onBind(null));
    }

    public PrintService service() {
        return controller.get();
    }

    public boolean isRunning() {
        return created;
    }

    /** Handles the start and stop requests sent so far and runs what is due on the main looper. */
    public void turn() {
        ShadowApplication shadow = shadowOf(application);
        Intent started;
        while ((started = shadow.getNextStartedService()) != null) {
            if (PrintService.class.getName().equals(started.getComponent().getClassName())) {
                if (!created) {
                    controller.create();
                    created = true;
                    setRunning(true);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            }
        }
        Intent stopped;
        while ((stopped = shadow.getNextStoppedService()) != null) {
            if (created && PrintService.class.getName().equals(stopped.getComponent().getClassName())) {
                controller.destroy();
                setRunning(false);
                prepare();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the looper for the given time. */
    public void turnFor(long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        do {
            turn();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Turns the looper until the condition holds, for 20 seconds at most. */
    public void turnUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            turn();
            Thread.sleep(10);
        }
    }

    /** Runs the task on another thread while the looper turns, as the app's own HTTP calls need. */
    public <T> T whileTurning(Callable<T> task) throws Exception {
        return whileTurning(task, this::turn);
    }

    /** Runs the task on another thread and calls turn until it is done, for 60 seconds at most. */
    public static <T> T whileTurning(Callable<T> task, Runnable turn) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        new Thread(future).start();
        long end = System.currentTimeMillis() + 60000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            turn.run();
            Thread.sleep(5);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** A GET request to the running server. */
    public String get(String pathAndQuery) throws Exception {
        return whileTurning(() -> new String(RunningDriver.fetch("http://localhost:8080" + pathAndQuery, null, null), "UTF-8"));
    }

    public void stop() {
        if (created) {
            controller.destroy();
            created = false;
            setRunning(false);
        }
    }

    /** What ActivityManager reports of the running services. */
    private void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, PrintService.class);
            info.started = true;
            services.add(info);
        }
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }
}
