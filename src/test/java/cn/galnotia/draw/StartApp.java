/*
 * Runs the app's start-up under Robolectric and prints how far it gets. The custom runner reports
 * a failure raised while the Application is created. The test then follows the launch intent: it
 * builds and sets up each activity, drains the main looper, and moves on to the activity that one
 * started, up to ten screens. stopped prints the root cause and the first stack frame that belongs
 * to the app's own package.
 */
package cn.galnotia.draw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * The program's start, as the host runs it: the manifest's Application, then its launcher activity and every
 * screen that one starts. Prints each screen it reaches, or the exception and the line where the start stops.
 * Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(StartApp.Host.class)
public class StartApp {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("START application " + app.getClass().getName());
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // which ends the loop before it starts.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of ten screens stops the walk when screens keep starting one another.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            String name = intent.getComponent().getClassName();
            System.out.println("START screen " + name);
            Activity activity;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                // setup drives the activity through create, start, post-create, resume and
                // visible; idling the main looper afterwards runs posted work too, so its failures
                // land in the same catch.
                activity = controller.setup().get();
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                stopped(e);
                return;
            }
            System.out.println("START reached " + name + (activity.isFinishing() ? " (finishing)" : ""));
            // This is null when the screen started nothing, and that ends the loop.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("START no further screen");
    }

    /** Robolectric creates the manifest's Application before the test: print where that stops too. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            try {
                super.beforeTest(sandbox, method, bootstrappedMethod);
            } catch (Throwable e) {
                System.out.println("START application");
                stopped(e);
                // Rethrowing keeps the runner reporting the test as failed after the cause has
                // been printed.
                throw e;
            }
        }
    }

    static void stopped(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null) cause = cause.getCause();
        System.out.println("START stopped: " + cause);
        for (StackTraceElement frame : cause.getStackTrace()) {
            // Only the first frame from the app's package is printed; when no frame matches, only
            // the cause line appears.
            if (frame.getClassName().startsWith("cn.galnotia.draw.")) {
                System.out.println("START at " + frame);
                return;
            }
        }
    }
}
