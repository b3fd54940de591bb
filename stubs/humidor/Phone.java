/*
 * Stand-in for the phone that runs the app under Robolectric, beside the humidor stand-in. It does
 * the phone's part and no more: Bluetooth on, location on and its permission granted; it starts the
 * launcher, runs the main looper in app time, opens each screen that the app starts and closes
 * those that finish, in a phone's order, and takes the user's taps and typing. Each Phone is a new
 * app process: the app's static state starts over.
 */
package humidor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixnolin.SplashActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Phone {
    private final Application app;
    /** The app's screens, the one showing first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Intents that the app sent out of itself, such as a web link. */
    public final List<Intent> leftApp = new ArrayList<>();
    private int leftAppShown = 0;

    public Phone() {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(Humidor.adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The user starts the app from the launcher. */
    public Phone launch() {
        start(new Intent(app, SplashActivity.class));
        settle();
        return this;
    }

    public Activity screen() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** How many of the app's screens are open, the showing one and those under it. */
    public int screenCount() {
        return screens.size();
    }

    /** Lets the given seconds of app time pass, a tenth of a second at a time. */
    public Phone run(double seconds) {
        settle();
        for (long i = Math.round(seconds * 10); i > 0; i--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return this;
    }

    /** One user step: a view id name to tap, "id=text" to type into a field, or a pause in seconds. */
    public Phone step(String step) {
        if (step.matches("\\d+(\\.\\d+)?")) {
            return run(Double.parseDouble(step));
        }
        int eq = step.indexOf('=');
        if (eq > 0) {
            return type(step.substring(0, eq), step.substring(eq + 1));
        }
        return tap(step);
    }

    public Phone tap(String idName) {
        view(idName).performClick();
        return run(0.2);
    }

    public Phone type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return run(0.1);
    }

    /** A view of the showing dialog, else of the screen, by its id name in the app or in Android. */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        View view = null;
        for (Dialog dialog : showingDialogs()) {
            view = dialog.findViewById(id);
            if (view != null) {
                break;
            }
        }
        if (view == null && screen() != null) {
            view = screen().findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("No view " + idName + " on " + describe());
        }
        return view;
    }

    /** The app goes to the background: its screen is no longer seen. */
    public Phone background() {
        screens.peek().pause().stop();
        return run(0.1);
    }

    /** The user comes back to the app. */
    public Phone foreground() {
        screens.peek().restart().resume();
        return run(0.1);
    }

    /** What the user sees now: the screen, its texts, a dialog, the latest toast, links opened. */
    public String describe() {
        StringBuilder out = new StringBuilder("screen: ");
        Activity screen = screen();
        out.append(screen == null ? "(app closed)" : screen.getClass().getSimpleName());
        if (screen != null) {
            out.append("\n  texts: ").append(String.join(" | ", texts(screen.getWindow().getDecorView(), new ArrayList<>())));
        }
        for (Dialog dialog : showingDialogs()) {
            out.append("\n  dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        for (; leftAppShown < leftApp.size(); leftAppShown++) {
            Intent intent = leftApp.get(leftAppShown);
            out.append("\n  left the app: ").append(intent.getAction()).append(' ').append(intent.getDataString());
        }
        return out.toString();
    }

    /** The dialogs showing now, the latest first. */
    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Runs what is due on the main looper, then opens the screens started and closes those finished. */
    private void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
                changed = true;
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            leftApp.add(intent);
            return;
        }
        ActivityController<? extends Activity> previous = screens.peek();
        if (previous != null) {
            previous.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                screens.remove(previous);
            }
        }
    }

    /** A finished screen closes; when it was showing, the one under it comes back first. */
    private void close(ActivityController<? extends Activity> screen) {
        if (screen == screens.peek()) {
            screen.pause();
            screens.pop();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
            screen.stop();
        } else {
            screens.remove(screen);
        }
        screen.destroy();
    }

    /** A new process: the app's singletons, and the libraries' that it uses, start over. */
    private static void freshProcess() {
        try {
            setStatic("com.ixnolin.PrefsHelper", "instance", null);
            setStatic("com.ixnolin.BluetoothCommunication", "instance", null);
            setStatic("com.ixnolin.BluetoothParser", "instance", null);
            Constructor<?> device = Class.forName("com.ixnolin.Device").getDeclaredConstructor();
            device.setAccessible(true);
            setStatic("com.ixnolin.CurrentUser", "device", device.newInstance());
            setStatic("com.ixnolin.DataItem", "bytesArray", new ArrayList<byte[]>());
            setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Glide.tearDown();
        Humidor.current = null;
    }

    private static void setStatic(String className, String name, Object value) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
