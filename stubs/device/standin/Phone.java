/*
 * Stand-in for the phone around the app, for the start command and the tests: it boots the app
 * from its manifest's launcher activity, starts the services and activities the app asks for,
 * closes the ones that finish, steps the main looper in step with real time, draws each window that
 * changed as a phone draws its frames, and lets the smoker stand-in answer the phone's Bluetooth.
 * What a person does on the screen goes through it too, and its camera and gallery hand pictures
 * back to the app. Its e-mail app shows what the app sent.
 * A finger reaches only what a person sees: a view shown and at least partly inside its window.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    static final long SLICE = 50;

    public final Application app;
    public final BluetoothAdapter adapter;
    public final SmokerDevice smoker;
    final Gallery gallery;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The phone's e-mail app: it answers ACTION_SEND with plain text. */
    public static final ComponentName MAIL = new ComponentName("standin.mail", "standin.mail.Compose");
    /** Every MediaPlayer the app made, so the status bar can tell which sound plays. */
    final List<MediaPlayer> players = new ArrayList<>();
    /** An activity outside the app that the app opened, and the one that opened it. */
    Intent outside;
    Activity outsideOpener;
    boolean inBackground;
    ShadowActivity.PermissionsRequest answered;

    public Phone() {
        app = RuntimeEnvironment.getApplication();
        // The display's frames come as the clock passes them, as on a phone; none moves the clock.
        ShadowChoreographer.setPaused(true);
        // The phone's own alarm and notification sounds, which MediaPlayer plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        smoker = new SmokerDevice(app);
        gallery = Robolectric.buildContentProvider(Gallery.class).create("media").get();
        mailApp(true);
    }

    /** Installs the phone's e-mail app, or removes it. */
    public void mailApp(boolean installed) {
        if (!installed) {
            shadowOf(app.getPackageManager()).clearIntentFilterForActivity(MAIL);
            shadowOf(app.getPackageManager()).removeActivity(MAIL);
            return;
        }
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MAIL);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(MAIL, send);
    }

    /** Taps the app's icon: the manifest's launcher activity starts. */
    public Activity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launch.setComponent(new ComponentName(app.getPackageName(),
                app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name));
        open(launch);
        return top();
    }

    /**
     * Switches the smoker off and stops the app's services, so nothing outlives the phone. The app's
     * process ends with it: its timers, which would post to the next phone's event bus, stop too.
     */
    public void close() {
        smoker.setMode(SmokerDevice.Mode.OFF);
        for (ActivityController<? extends Activity> activity : stack) {
            stopTimers(activity.get());
        }
        for (ServiceController<? extends Service> service : services.values()) {
            stopTimers(service.get());
            service.destroy();
        }
        services.clear();
    }

    private static void stopTimers(Object owner) {
        for (java.lang.reflect.Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == java.util.Timer.class) {
                java.util.Timer timer = ReflectionHelpers.getField(owner, field.getName());
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for the given time, in step with real time. */
    public void waitFor(long millis) {
        run(millis, true);
    }

    /** Runs the main looper's clock forward at once; the smoker's own threads do not move. */
    public void fastForward(long millis) {
        run(millis, false);
    }

    private void run(long millis, boolean realTime) {
        for (long done = 0; done <= millis; done += SLICE) {
            if (realTime) {
                try {
                    Thread.sleep(SLICE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            settle(done < millis ? SLICE : 0);
        }
    }

    /** Idles the main looper, lets the smoker answer, draws a frame, and follows what the app started. */
    void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        smoker.poll();
        // The next frame, then what waited for it.
        drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Draws each window that changed, as a phone's next frame does; a scroll moves on in computeScroll. */
    private void drawFrame() {
        for (View window : windows()) {
            if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private void follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Phone.<Service>classNamed(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                if (stack.isEmpty()) {
                    // The app's last screen left: the app is closed, and the screen is destroyed.
                    controller.pause().stop().destroy();
                    return;
                }
                controller.pause().stop().destroy();
                if (i == stack.size()) {
                    ActivityController<? extends Activity> below = stack.get(i - 1);
                    below.restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The permission prompt; answerPermissions answers it.
            return;
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside = intent;
            outsideOpener = top();
            return;
        }
        Activity below = top();
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(Phone.<Activity>classNamed(component.getClassName()), intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classNamed(String name) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    // ---- the screen ----

    /** The dialogs on the screen, each once, the last shown last. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The windows a person sees, the topmost first: dialogs, then the top activity. */
    List<View> windows() {
        List<View> windows = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            windows.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        for (View window : windows) {
            // A changed window is laid out before a person sees it, as the phone's next frame does.
            if (window.getParent() != null) {
                ReflectionHelpers.callInstanceMethod(window.getParent(), "doTraversal");
            }
        }
        return windows;
    }

    /** The first shown view that passes the test, in the dialogs first, then the top screen. */
    View first(Predicate<View> test) {
        for (View window : windows()) {
            View view = first(window, test);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View first(View view, Predicate<View> test) {
        if (!seen(view)) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shown and at least partly inside its window, as a person sees it. */
    static boolean seen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** A view with that id name, or showing that text. */
    static Predicate<View> named(String name) {
        return view -> name.equals(idName(view))
                || view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim());
    }

    public View find(String name) {
        return first(named(name));
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean click(String name) {
        View view = find(name);
        if (view == null) {
            return false;
        }
        view.performClick();
        settle(0);
        return true;
    }

    public boolean type(String name, String text) {
        View view = find(name);
        if (view instanceof SearchView) {
            // Typed and sent with the keyboard's search key; an empty text clears the query.
            ((SearchView) view).setQuery(text, true);
            settle(0);
            return true;
        }
        if (!(view instanceof TextView)) {
            return false;
        }
        ((TextView) view).setText(text);
        settle(0);
        return true;
    }

    /** The named list, or the first shown one. */
    AdapterView<?> list(String name) {
        View view = name != null ? find(name) : first(candidate -> candidate instanceof AdapterView);
        return view instanceof AdapterView ? (AdapterView<?>) view : null;
    }

    /** Taps row n of the list. */
    public boolean pickRow(String listName, int position) {
        AdapterView<?> list = list(listName);
        if (list == null || position < 0 || position >= list.getCount()) {
            return false;
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || !seen(row)) {
            // A finger scrolls the list until the row shows.
            list.setSelection(position);
            settle(0);
            row = list.getChildAt(position - list.getFirstVisiblePosition());
        }
        if (row == null || !seen(row)) {
            return false;
        }
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle(0);
        return true;
    }

    /** Swipes row n of the list, one way and then the other until its menu shows, and taps the item. */
    public boolean swipeRow(String listName, int position, String item) {
        AdapterView<?> list = list(listName);
        if (!(list instanceof AbsListView)) {
            return false;
        }
        for (int dx : new int[]{-list.getWidth() / 2, list.getWidth() / 2}) {
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row == null || !seen(row)) {
                return false;
            }
            float x = list.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            touch(list, now, MotionEvent.ACTION_DOWN, x, y);
            touch(list, now + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, y);
            touch(list, now + 100, MotionEvent.ACTION_MOVE, x + dx, y);
            touch(list, now + 150, MotionEvent.ACTION_UP, x + dx, y);
            settle(0);
            row = list.getChildAt(position - list.getFirstVisiblePosition());
            View button = row == null ? null : first(row, named(item));
            if (button != null) {
                button.performClick();
                settle(0);
                return true;
            }
        }
        return false;
    }

    /** Drags a finger across the named view, as the last frame drew it; points are fractions of its size. */
    public boolean drag(String name, float fromX, float fromY, float toX, float toY) {
        View view = find(name);
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        float w = view.getWidth();
        float h = view.getHeight();
        long now = SystemClock.uptimeMillis();
        touch(view, now, MotionEvent.ACTION_DOWN, fromX * w, fromY * h);
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10;
            float y = fromY + (toY - fromY) * step / 10;
            touch(view, now + 20 * step, MotionEvent.ACTION_MOVE, x * w, y * h);
        }
        touch(view, now + 250, MotionEvent.ACTION_UP, toX * w, toY * h);
        settle(0);
        return true;
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The screen outside the app that the app opened last, while it shows. */
    public Intent outside() {
        return outside;
    }

    /**
     * The camera the app opened takes a picture into the file the app named; the gallery it opened
     * hands back a picture already on the phone. Either returns to the app.
     */
    public boolean photo() throws IOException {
        if (outside == null || outsideOpener != top()) {
            return false;
        }
        Intent result = new Intent();
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(150, 80, 40));
        if ("android.media.action.IMAGE_CAPTURE".equals(outside.getAction())) {
            Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else if (Intent.ACTION_PICK.equals(outside.getAction())) {
            File file = new File(gallery.folder, "gallery-" + gallery.pictures.size() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.setData(gallery.add(file));
        } else {
            return false;
        }
        Intent answered = outside;
        outside = null;
        shadowOf(outsideOpener).receiveResult(answered, Activity.RESULT_OK, result);
        settle(0);
        return true;
    }

    /** The back key: a dialog takes it first, then a screen outside the app, then the top screen. */
    public void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (outside != null) {
            Intent left = outside;
            outside = null;
            if (outsideOpener != null && outsideOpener == top()) {
                shadowOf(outsideOpener).receiveResult(left, Activity.RESULT_CANCELED, null);
            }
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle(0);
    }

    /** Answers the top screen's last permission request: every permission allowed or denied. */
    public boolean answerPermissions(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        answered = request;
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // The answer comes back the way the system's prompt hands it over.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle(0);
        return true;
    }

    public void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        settle(0);
    }

    public void background() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        inBackground = true;
        settle(0);
    }

    public void foreground() {
        if (inBackground && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        inBackground = false;
        settle(0);
    }

    // ---- what the screen shows ----

    public String screen() {
        windows();
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("activity: ").append(activity == null ? "(the app is closed)" : activity.getClass().getSimpleName());
        if (inBackground) {
            out.append("  (in the background)");
        }
        if (outside != null) {
            out.append("  (in front: outside the app, ").append(outside.getAction())
                    .append(outside.getData() == null ? "" : " " + outside.getData()).append(')');
        }
        out.append('\n');
        if (activity instanceof FragmentActivity) {
            String fragment = null;
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    fragment = f.getClass().getSimpleName();
                }
            }
            out.append("fragment: ").append(fragment == null ? "-" : fragment).append('\n');
        }
        if (outside != null && Intent.ACTION_SEND.equals(outside.getAction())) {
            mail(out);
        }
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), out);
            WebView web = web(activity.getWindow().getDecorView());
            if (web != null) {
                out.append("web page: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                out.append("permission request: ").append(String.join(", ", request.requestedPermissions)).append('\n');
            }
        }
        for (Dialog dialog : dialogs()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        out.append("toast: ").append(toast == null ? "-" : toast).append('\n');
        statusBar(out);
        File[] documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles();
        for (File file : documents == null ? new File[0] : documents) {
            try {
                List<String> lines = Files.readAllLines(file.toPath());
                out.append("Documents/").append(file.getName()).append(": ")
                        .append(lines.isEmpty() ? "" : lines.get(lines.size() - 1)).append('\n');
            } catch (IOException e) {
                out.append("Documents/").append(file.getName()).append(": can't read\n");
            }
        }
        return out.toString();
    }

    /** The screen's WebView; the phone's WebView draws nothing, so it has no size to judge by. */
    private static WebView web(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = web(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The notifications the app posted and has not cancelled, and which of its sounds plays. */
    private void statusBar(StringBuilder out) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            out.append("notification ").append(posted.getId()).append(": ")
                    .append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)).replace('\n', ' ')).append('\n');
        }
        String sound = "none";
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                DataSource source = shadowOf(player).getDataSource();
                if (source.equals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)))) {
                    sound = "the alert (alarm sound)";
                } else if (source.equals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)))) {
                    sound = "the reminder (notification sound)";
                }
            }
        }
        out.append("sound: ").append(sound).append('\n');
    }

    /** The e-mail app in front: recipients, subject and the text of the attached file. */
    private void mail(StringBuilder out) {
        String[] to = outside.getStringArrayExtra(Intent.EXTRA_EMAIL);
        out.append("e-mail to: ").append(to == null ? "-" : String.join(", ", to)).append('\n');
        out.append("subject: ").append(outside.getStringExtra(Intent.EXTRA_SUBJECT)).append('\n');
        Uri attached = outside.getParcelableExtra(Intent.EXTRA_STREAM);
        if (attached != null) {
            out.append("attached ").append(attached).append(":\n");
            try (InputStream in = app.getContentResolver().openInputStream(attached)) {
                for (String line : new String(in.readAllBytes()).split("\n")) {
                    out.append("  ").append(line).append('\n');
                }
            } catch (IOException | RuntimeException e) {
                out.append("  can't read it: ").append(e.getMessage()).append('\n');
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (!seen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = idName(view);
            out.append("  ").append(id == null ? "" : "[" + id + "] ")
                    .append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the top screen and its dialogs into a PNG file. */
    public void screenshot(String path) throws IOException {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
