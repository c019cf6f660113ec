/*
 * Replays a script of host calls against the activity under Robolectric, printing each line, each
 * return value and each log line to standard output. After each script line runs, the main looper
 * is idled before the next line is read, so work the activity queued is done in order. Lines other
 * than the four control words go by reflection to the first public method whose name and argument
 * count fit.
 */
package com.beltetec.game.entry;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android and this plays the rest of the host. It launches
 * ROFLPlayerActivity from the manifest and makes the game's calls from a file (-Dcalls=FILE,
 * default stubs/calls.txt), one a line: a public method's name and its arguments, or one of the
 * words grant, wait MS, click TEXT and finish. Run: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void run() throws Exception {
        // Sends the Log output of the activity and the stubs to standard output, beside the echoed
        // lines.
        ShadowLog.stream = System.out;
        ActivityController<ROFLPlayerActivity> controller = Robolectric.buildActivity(ROFLPlayerActivity.class).setup();
        ROFLPlayerActivity activity = controller.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only: "click banner new" gives the word click and the text
            // "banner new".
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("grant")) {
                grant(activity);
            } else if (words[0].equals("wait")) {
                // Moves the fake clock forward by MS and runs the tasks that fall due, such as a
                // delayed splash removal.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
            } else if (words[0].equals("click")) {
                View view = viewShowing(activity, rest);
                System.out.println(view == null ? "nothing shows " + rest : "clicked " + view.performClick());
            } else if (words[0].equals("finish")) {
                activity.finish();
                // finish only marks the activity; the controller runs its pause, stop and destroy
                // callbacks.
                controller.pause().stop().destroy();
            } else {
                call(activity, words[0], rest);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void call(Activity activity, String name, String rest) throws Exception {
        for (Method method : activity.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Splits into at most as many parts as there are parameters, so the last argument
            // keeps its spaces: "stub 1" for (String, int) gives stub and 1.
            String[] args = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            // "".split gives one empty part, so the emptiness check stops a one-argument method
            // from matching a line with no arguments. Among overloads, the first one getMethods
            // lists wins.
            if (!method.getName().equals(name) || args.length != types.length || (types.length == 0) != rest.isEmpty()) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Only int and String parameters are converted; a non-numeric int argument throws
                // NumberFormatException.
                values[i] = types[i] == int.class ? (Object) Integer.valueOf(args[i]) : args[i];
            }
            Object result = method.invoke(activity, values);
            if (method.getReturnType() != void.class) {
                System.out.println(name + " returned " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no public method for: " + name + " " + rest);
    }

    /** Answers the last permission request as Android does when the user grants everything. */
    static void grant(Activity activity) {
        // Needs a request to have been made already; otherwise request is null and this fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        System.out.println("granted " + String.join(", ", request.requestedPermissions));
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so every requested
        // permission is reported granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    static View viewShowing(Activity activity, String text) {
        return viewShowing(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth first from the decor view and returns the first TextView whose text equals
     * the given text exactly, or null. Views removed from their parent are therefore not found.
     */
    private static View viewShowing(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
