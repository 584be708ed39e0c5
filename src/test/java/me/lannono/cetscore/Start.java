package me.lannono.cetscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.entities.QueryResult;

import java.io.File;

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
 * from SplashActivity as its launcher does, follows each screen the app opens and prints it, and
 * runs the steps given in -Dsteps, separated by ';':
 * <pre>
 * param KEY VALUE   sets an online parameter (read by MobclickAgent.getConfigParams), before the start
 * open CLASS        opens an activity of the app directly, e.g. MainActivity
 * restart           starts SplashActivity again; stored data stays
 * type ID TEXT      types the text into the field with that id (sms_query/ID: the one in the SMS form)
 * click ID|TEXT     clicks the view with that id, or the button showing that text
 * ime ID            sends the login IME action from the field with that id
 * dialog            presses the dialog's first button
 * alarm             fires the alarm that is set
 * service [MS]      runs the service that was started until it stops, retrying every MS ms
 * notification      opens the latest notification
 * offline           takes the network down
 * wait SECONDS      lets background work run that long
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    Application app;
    Activity current;
    String lastToast;
    Dialog lastDialog;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] steps = System.getProperty("steps", "").split(";");
        for (String step : steps) {
            String[] w = step.trim().split(" ", 3);
            if (w[0].equals("param")) {
                app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, Context.MODE_PRIVATE).edit()
                        .putString(w[1], w[2]).commit();
            }
        }
        run("restart");
        for (String step : steps) {
            if (!step.trim().isEmpty() && !step.trim().startsWith("param ")) {
                run(step.trim());
            }
        }
    }

    void run(String step) throws Exception {
        System.out.println("\n> " + step);
        String[] w = step.split(" ", 3);
        switch (w[0]) {
            case "restart":
                launch(new Intent(app, SplashActivity.class));
                for (int i = 0; i < 100 && current instanceof SplashActivity; i++) {
                    settle(100);
                }
                break;
            case "open":
                launch(new Intent().setClassName(app, "me.lannono.cetscore." + w[1]));
                break;
            case "type":
                ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                View v = view(step.substring(6));
                if (!v.isEnabled()) System.out.println("  (disabled)");
                v.performClick();
                break;
            case "ime":
                ((TextView) view(w[1])).onEditorAction(R.id.login);
                break;
            case "dialog":
                if (lastDialog == null) System.out.println("  no dialog");
                else ((AlertDialog) lastDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "alarm":
                AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
                System.out.println(alarm == null ? "  no alarm set" : "  firing " + shadowOf(alarm.operation).getSavedIntent());
                if (alarm != null) alarm.operation.send();
                break;
            case "service":
                runService(w.length > 1 ? Long.parseLong(w[1]) : 0);
                break;
            case "notification":
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = shadowOf(nm).getNotification(0);
                n.contentIntent.send();
                break;
            case "offline":
                shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(null);
                break;
            case "wait":
                settle(Long.parseLong(w[1]) * 1000);
                break;
            default:
                System.out.println("  unknown step");
        }
        settle(1500);
        show();
    }

    void runService(long interval) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            System.out.println("  no service was started");
            return;
        }
        ServiceController<ScoreQueryService> controller = Robolectric.buildService(ScoreQueryService.class, intent);
        if (interval > 0) controller.get().sleepInterval = interval;
        controller.create().startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            settle(100);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.tickerText + " | " + shadowOf(n).getContentTitle()
                    + " | " + shadowOf(n).getContentText() + " -> " + shadowOf(n.contentIntent).getSavedIntent());
        }
    }

    void launch(Intent intent) {
        current = Robolectric.buildActivity(getClassOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    Class<? extends Activity> getClassOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** Lets the UI thread and background work run, and opens each screen that the app starts. */
    void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) open(next);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    void open(Intent next) {
        ComponentName component = next.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            System.out.println("  opens " + component.getShortClassName() + describe(next.getExtras()));
            launch(next);
        } else {
            System.out.println("  outside the app: " + next + describe(next.getExtras()));
            Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                System.out.println("    " + inner + describe(inner.getExtras()));
                Object stream = inner.getExtras().get(Intent.EXTRA_STREAM);
                File file = stream == null ? null : new File(((android.net.Uri) stream).getPath());
                if (file != null) System.out.println("    file " + file + ": " + file.length() + " bytes");
            }
        }
    }

    String describe(Bundle extras) {
        if (extras == null) return "";
        StringBuilder builder = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof QueryResult) {
                QueryResult result = (QueryResult) value;
                value = "score " + (result.data == null ? null : result.data.score) + ", " + result.name + ", "
                        + result.school + ", " + result.category + ", " + result.cetTime;
            }
            builder.append("\n    ").append(key).append(" = ").append(value);
        }
        return builder.toString();
    }

    /** Prints the screen: its activity, the texts it shows, a new toast or dialog. */
    void show() {
        System.out.println("== " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            lastDialog = dialog;
        }
    }

    void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? "#" + app.getResources().getResourceEntryName(view.getId()) + " " : "";
        int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        if (background >>> 24 == 0x7f) id += "(background " + app.getResources().getResourceEntryName(background) + ") ";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + id + view.getClass().getSimpleName() + ": \"" + text.getText() + "\""
                    + (view instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "")
                    + (text.getError() != null ? " error: " + text.getError() : "")
                    + (view.isEnabled() ? "" : " disabled"));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + id + "ImageView: " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + " image");
        } else if (view instanceof ViewGroup) {
            if (!id.isEmpty()) System.out.println(indent + id);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
            }
        }
    }

    View view(String name) {
        View root = current.getWindow().getDecorView();
        for (String part : name.split("/")) {
            int id = app.getResources().getIdentifier(part, "id", app.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            root = view != null ? view : byText(root, part);
        }
        return root;
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
