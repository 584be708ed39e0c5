/*
 * Drives the app by hand under Robolectric. It launches SplashActivity, runs the
 * semicolon-separated steps from the steps property, and prints each screen after every step.
 * settle advances the main looper in step with the real clock and launches each activity the app
 * starts, so current always holds the latest screen. show and print write out its views, and new
 * toasts, dialogs and notifications. view and byText find the views that steps name.
 */
package me.lannono.cetscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.time.Duration;

import me.lannono.cetscore.entities.QueryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test (its name keeps it out of the test run): starts the app
 * from SplashActivity as its launcher does, runs the steps of -Dsteps (see the README), follows
 * each screen that the app opens and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    Application app = RuntimeEnvironment.getApplication();
    Activity current;
    Object lastToast, lastDialog, lastNotification;

    @Test
    public void start() throws Exception {
        // An unset property gives one empty step, which both loops pass over.
        String[] steps = System.getProperty("steps", "").split(";");
        // The "param key value" steps are written to the online config before the first launch, so
        // the app reads them from its start.
        for (String step : steps) {
            String[] w = step.trim().split(" ", 3);
            if (w[0].equals("param")) {
                app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, 0).edit().putString(w[1], w[2]).commit();
            }
        }
        run("restart");
        for (String step : steps) {
            if (!step.trim().isEmpty() && !step.trim().startsWith("param ")) run(step.trim());
        }
    }

    void run(String step) throws Exception {
        System.out.println("\n> " + step);
        // At most three parts, so the text after the second word keeps its spaces, as "type"
        // needs.
        String[] w = step.split(" ", 3);
        switch (w[0]) {
            case "restart":
                launch(new Intent(app, SplashActivity.class));
                // settle replaces current when the splash opens the next screen. This waits up to
                // about 100 rounds of at least 100 ms each while the splash is still showing.
                for (int i = 0; i < 100 && current instanceof SplashActivity; i++) settle(100);
                break;
            case "open":
                // The name is relative to the app package, for example "open QueryActivity".
                launch(new Intent().setClassName(app, "me.lannono.cetscore." + w[1]));
                break;
            case "type":
                ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                // "click " is six characters, so the rest of the step is the name, spaces
                // included, as a button's text may have.
                View button = view(step.substring(6));
                if (button.isEnabled()) button.performClick();
                else System.out.println("  disabled: not clicked");
                break;
            case "ime":
                ((TextView) view(w[1])).onEditorAction(R.id.login);
                break;
            case "dialog":
                ((AlertDialog) lastDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "alarm":
                // Prints the next scheduled alarm's intent and fires its PendingIntent, as the
                // alarm going off would.
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService("alarm")).getNextScheduledAlarm();
                System.out.println(alarm == null ? "  no alarm set" : "  fires " + shadowOf(alarm.operation).getSavedIntent());
                if (alarm != null) alarm.operation.send();
                break;
            case "service":
                // Takes the service intent the app last asked to start and runs it by hand. An
                // optional second word overrides sleepInterval in milliseconds.
                Intent intent = shadowOf(app).getNextStartedService();
                System.out.println("  started service: " + intent);
                if (intent == null) break;
                ServiceController<ScoreQueryService> service = Robolectric.buildService(ScoreQueryService.class, intent);
                if (w.length > 1) service.get().sleepInterval = Long.parseLong(w[1]);
                service.create().startCommand(0, 1);
                // Up to 3000 rounds of at least 100 ms each, that is at least 300 s, until the
                // service stops itself.
                for (int i = 0; i < 3000 && !shadowOf(service.get()).isStoppedBySelf(); i++) settle(100);
                break;
            case "notification":
                notification().contentIntent.send();
                break;
            case "offline":
                shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(null);
                break;
            case "wait":
                // The argument is in seconds, so "wait 5" settles for 5000 ms.
                settle(Long.parseLong(w[1]) * 1000);
                break;
            default:
                System.out.println("  unknown step");
        }
        // After every step the app gets 1.5 s of real time before the screen is printed.
        settle(1500);
        show();
    }

    void launch(Intent intent) throws ClassNotFoundException {
        // Throws ClassCastException when the intent names a class that is not an Activity. setup()
        // runs the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup().get();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(0);
    }

    /** Lets the UI thread and background work run, its clock going with the real one, and opens each screen that the app starts. */
    void settle(long millis) throws Exception {
        // last marks how far the looper has been advanced. Each round moves it on by the real time
        // passed since, so delayed messages fire close to real time.
        long last = System.currentTimeMillis(), end = last + millis;
        // do-while runs at least one round even when millis is 0.
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Starts from the current activity are checked first, then those from the application
            // context.
            Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // Only intents to a component in the app's own package are launched. Others, such as
            // share or settings intents, are just printed.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  opens " + next.getComponent().getShortClassName() + describe(next.getExtras()));
                launch(next);
            } else if (next != null) {
                System.out.println("  outside the app: " + next.getAction() + " " + next.getDataString() + describe(next.getExtras()));
                // A chooser-style intent wraps the real one in EXTRA_INTENT. Its attached file in
                // EXTRA_STREAM is shown by size only.
                Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                if (inner != null) {
                    File file = new File(((Uri) inner.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
                    System.out.println("    " + inner.getAction() + describe(inner.getExtras()) + "\n    file: " + file.length() + " bytes");
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    String describe(Bundle extras) {
        StringBuilder builder = new StringBuilder();
        // Null extras give an empty string. Each key becomes its own indented line.
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            Object value = extras.get(key);
            if (value instanceof QueryResult) {
                QueryResult result = (QueryResult) value;
                // A QueryResult is shown by its fields, and a missing data part prints as "score
                // null".
                value = "score " + (result.data == null ? null : result.data.score) + ", " + result.name + ", "
                        + result.school + ", " + result.category + ", " + result.cetTime;
            }
            builder.append("\n    ").append(key).append(" = ").append(value);
        }
        return builder.toString();
    }

    /** Prints the screen: its activity and the texts it shows, and a new toast, dialog or notification. */
    void show() {
        System.out.println("== " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        // Compared by identity, so a toast is printed only once even though it stays the latest.
        if (ShadowToast.getLatestToast() != lastToast) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = ShadowToast.getLatestToast();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog is recorded, which is the one the "dialog" step then clicks.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            lastDialog = dialog;
        }
        Notification n = notification();
        if (n != null && n != lastNotification) {
            System.out.println("  notification: " + n.tickerText + " -> " + shadowOf(n.contentIntent).getSavedIntent());
        }
        lastNotification = n;
    }

    void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Resource ids whose top byte is 0x7f belong to the app's own package. Only those are
        // turned into names, so framework and generated ids print nothing.
        String id = view.getId() >>> 24 == 0x7f ? "#" + app.getResources().getResourceEntryName(view.getId()) + " " : "";
        int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        if (background >>> 24 == 0x7f) id += "(background " + app.getResources().getResourceEntryName(background) + ") ";
        // TextView is checked first, so buttons and edit texts print as text with their hint,
        // error and enabled state.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + id + view.getClass().getSimpleName() + ": \"" + text.getText() + "\""
                    + (view instanceof EditText ? " (" + text.getHint() + ")" : "")
                    + (text.getError() != null ? " error: " + text.getError() : "") + (view.isEnabled() ? "" : " disabled"));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + id + "ImageView: " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "px image");
        } else if (view instanceof ViewGroup) {
            // A group with no id adds no line and no indent, so its children appear at its
            // parent's level.
            if (!id.isEmpty()) System.out.println(indent + id);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
            }
        }
    }

    /** The view with that id ("a/b": b inside a), or else the one showing that text. */
    View view(String name) {
        View root = current.getWindow().getDecorView();
        // Each part of "a/b" is looked up under the view the previous part found. An unknown id,
        // or one not found there, falls back to matching the part against shown text.
        for (String part : name.split("/")) {
            int id = app.getResources().getIdentifier(part, "id", app.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            root = view != null ? view : byText(root, part);
        }
        return root;
    }

    static View byText(View view, String text) {
        // Depth-first with an exact match on the whole text, so the first match in child order
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
