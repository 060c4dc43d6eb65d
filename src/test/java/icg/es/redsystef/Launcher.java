/*
 * The point-of-sale app's part, under Robolectric: java icg.es.redsystef.Launcher Name=value... [-- Name=value...]
 * starts the stand-ins, launches TransactionActivity once per group of arguments and prints each result.
 */
package icg.es.redsystef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import icg.es.redsystef.utils.APIUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Launcher {
    /** The Robolectric sandbox loads its own copy of this class, so the arguments reach it as a system property. */
    private static final String ARGUMENTS = "launcher.arguments";
    private static final long TIMEOUT_MS = 120_000;
    private static Application padsOf;
    private static final Set<String> pads = new HashSet<>();

    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join(" ", args));
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void launches() throws Exception {
            // Values hold no spaces; "--" separates the launches.
            List<String> words = Arrays.asList(System.getProperty(ARGUMENTS).trim().split("\\s+"));
            ActivityResult previous = null;
            int n = 0;
            for (int from = 0; from <= words.size(); ) {
                int to = words.subList(from, words.size()).indexOf("--");
                to = to < 0 ? words.size() : from + to;
                Intent intent = intent(previous, words.subList(from, to).toArray(new String[0]));
                PrintStream out = System.out;
                // The activity's and the SDK's log lines go to standard error; the results to standard output.
                System.setOut(System.err);
                try {
                    previous = result(launch(intent));
                } finally {
                    System.setOut(out);
                }
                System.out.println("== launch " + ++n + ": " + intent.getStringExtra("TransactionType"));
                print(previous);
                from = to + 1;
            }
        }
    }

    /**
     * The launching Intent from Name=value arguments: ReceiptPrinterColumns as an int, every other extra as a
     * String; in Parameters a literal \n separates the lines; a value @Name takes extra Name of the previous result.
     */
    public static Intent intent(ActivityResult previous, String... arguments) {
        Intent intent = new Intent();
        for (String argument : arguments) {
            if (argument.isEmpty()) {
                continue;
            }
            int eq = argument.indexOf('=');
            String name = argument.substring(0, eq);
            String value = argument.substring(eq + 1);
            if (value.startsWith("@")) {
                Object earlier = previous == null || previous.getResultData() == null ? null
                        : previous.getResultData().getExtras().get(value.substring(1));
                value = earlier == null ? null : String.valueOf(earlier);
            }
            if (name.equals("ReceiptPrinterColumns")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else {
                intent.putExtra(name, name.equals("Parameters") ? value.replace("\\n", "\n") : value);
            }
        }
        return intent;
    }

    /**
     * Starts the payment server stand-in and, once per application (Robolectric makes one per test), the pin pad
     * stand-in as the bonded Bluetooth device deviceName.
     */
    public static void standIns(String deviceName) throws IOException {
        standin.StandIn.start();
        if (padsOf != RuntimeEnvironment.getApplication()) {
            padsOf = RuntimeEnvironment.getApplication();
            pads.clear();
        }
        if (deviceName != null && pads.add(deviceName)) {
            standin.PinPadBluetooth.start(deviceName);
        }
    }

    /** Launches TransactionActivity as the POS app does and waits until it finishes (and is destroyed). */
    public static TransactionActivity launch(Intent intent) throws IOException, InterruptedException {
        standIns(APIUtils.parseInitializeParameters(intent.getStringExtra("Parameters")).getProperty("deviceName"));
        // On a device an exception no thread catches ends the process; here it ends the wait.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ActivityController<TransactionActivity> controller = Robolectric.buildActivity(TransactionActivity.class, intent).setup();
        TransactionActivity activity = controller.get();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The worker thread finishes the activity; its posts (progress text, results) run as the main looper idles.
        while (!activity.isFinishing()) {
            if (crash[0] != null) {
                throw new AssertionError("TransactionActivity crashed", crash[0]);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("TransactionActivity did not finish in " + TIMEOUT_MS + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        return activity;
    }

    /** The result code and data the activity set. */
    public static ActivityResult result(Activity activity) {
        return new ActivityResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    static void print(ActivityResult result) {
        int code = result.getResultCode();
        System.out.println("resultCode: " + code + (code == Activity.RESULT_OK ? " (RESULT_OK)"
                : code == Activity.RESULT_CANCELED ? " (RESULT_CANCELED)" : ""));
        Bundle extras = result.getResultData() == null ? null : result.getResultData().getExtras();
        if (extras != null) {
            for (String name : new TreeSet<>(extras.keySet())) {
                System.out.println(name + ": " + extras.get(name));
            }
        }
    }
}
