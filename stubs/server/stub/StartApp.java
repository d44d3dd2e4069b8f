/*
 * Stand-in for the Android TV device that hosts the app (the host's part only): starts the stub
 * API and IM servers, then the app as Android starts it (MainApplication, then the launcher
 * MainActivity) under Robolectric, lets its main looper run in step with real time for
 * -Drun.seconds (default 120), presses the remote's keys given through the admin API (/admin/key),
 * prints each activity and fragment shown, each toast and dialog, each script a page is asked to
 * run, and writes a PNG of the screen every few seconds and at the end into -Drun.screens
 * (default target/screens). Run by the README's start command; not part of the test suite.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zaldelia.sp.view.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {
    private static final long STEP_MS = 50;
    private Activity top;
    private Dialog lastDialog;
    private int toasts;
    /** The page each web view was last asked to load. */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    /** The script each web view was last asked to run. */
    private final Map<WebView, String> scripts = new WeakHashMap<>();
    /** The activities shown, the top one first. */
    private final Deque<ActivityController<?>> shown = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        ApiServer.start();
        ImServer.start();
        long seconds = Long.getLong("run.seconds", 120);
        File screens = new File(System.getProperty("run.screens", "target/screens"));
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for; media files are read through as a device's decoder
        // would, 15 s long with a first frame at 1 ms, or fail when they can't be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(StartApp::decode);
        app.registerActivityLifecycleCallbacks(new Watcher());
        // A TV has no touch screen (its windows are not in touch mode, so views take focus), one
        // external storage, and installs the app's content providers at its start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        System.out.println("[run] app started; admin controls on http://" + ApiServer.IP + ":" + ApiServer.ADMIN_PORT);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> shown.push(Robolectric.buildActivity(MainActivity.class).setup()));
        long start = System.currentTimeMillis();
        long nextShot = start;
        int shot = 0;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            InstrumentationRegistry.getInstrumentation().runOnMainSync(this::report);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(this::pressKeys);
            startServices(app);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> startActivities(app));
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> render(top == null ? null : top.getWindow().getDecorView()));
            if (System.currentTimeMillis() >= nextShot) {
                capture(new File(screens, String.format("screen-%03d.png", shot++)));
                nextShot += 5000;
            }
        }
        capture(new File(screens, "screen-last.png"));
        System.out.println("[run] done; screens in " + screens);
    }

    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(15000, 100);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        String url = ReflectionHelpers.getField(source, "dataSource");
        if (url.startsWith("http")) {
            try (InputStream in = new URL(url).openStream()) {
                in.readAllBytes();
            } catch (IOException e) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
        return info;
    }

    /**
     * The device's renderers: a video view gets its surface, and a web view's page, once asked
     * for, reports that it loaded; each script a page is asked to run is printed, as it would run.
     */
    private void render(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(pages.put((WebView) view, url))) {
                shadowOf((WebView) view).getWebViewClient().onPageStarted((WebView) view, url, null);
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, url);
            }
        }
        if (view instanceof WebView) {
            String script = shadowOf((WebView) view).getLastEvaluatedJavascript();
            if (script != null && !script.equals(scripts.put((WebView) view, script))) {
                System.out.println("[script] " + script);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            render(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Creates and starts each service the app asked for, as the device would. */
    private static void startServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Intent started = intent;
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                    System.out.println("[service] " + type.getSimpleName());
                } catch (ClassNotFoundException e) {
                    System.out.println("[run] no such service: " + started);
                }
            });
        }
    }

    /**
     * As the device would: each activity the app started is created over the one shown, which
     * stops; when the top one finishes, it goes and the one below comes back.
     */
    private void startActivities(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                System.out.println("[intent] " + intent + " " + intent.getData());
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown.peek().pause().stop();
                shown.push(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("[run] no such activity: " + intent);
            }
        }
        while (shown.size() > 1 && shown.peek().get().isFinishing()) {
            shown.pop().pause().stop().destroy();
            shown.peek().restart().resume();
        }
    }

    /** Presses the remote's keys queued through the admin API on the dialog or activity shown. */
    private void pressKeys() {
        for (String key; (key = AdminApi.KEYS.poll()) != null; ) {
            try {
                int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
                Window.Callback target = lastDialog != null && lastDialog.isShowing() ? lastDialog : top;
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                System.out.println("[key] " + key);
            } catch (ReflectiveOperationException e) {
                System.out.println("[run] no such key: " + key);
            }
        }
    }

    /** Prints toasts and dialogs that appeared since the last step. */
    private void report() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            StringBuilder text = new StringBuilder();
            if (dialog instanceof AlertDialog) {
                text.append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            if (dialog instanceof androidx.appcompat.app.AlertDialog || text.length() == 0) {
                texts(dialog.getWindow().getDecorView(), text);
            }
            System.out.println("[dialog] " + text);
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the top activity's window, and a showing dialog over it, into a PNG. */
    private void capture(File file) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (top == null) {
                return;
            }
            View root = top.getWindow().getDecorView();
            if (root.getWidth() == 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (lastDialog != null && lastDialog.isShowing()) {
                View dialogRoot = lastDialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
                dialogRoot.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                System.out.println("[run] screenshot failed: " + e);
            }
        });
    }

    /** Prints each activity and fragment as it is shown. */
    private class Watcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle state) {
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                                System.out.println("[fragment] " + f.getClass().getSimpleName());
                            }
                        }, true);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            top = activity;
            System.out.println("[activity] " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
