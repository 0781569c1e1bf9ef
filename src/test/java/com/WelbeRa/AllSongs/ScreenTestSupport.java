package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the player-screen tests: the real AudioService and AudioCacheService bound to
 * the screen, the screen started as the launcher starts it, and the service requests the screen
 * sends run on the real services (Robolectric only records startService).
 */
final class ScreenTestSupport {

    static final String EXTRA = "com.WelbeRa.AllSongs.extra.";
    static final String PM_EXTRA = "com.WelbeRa.AllSongs.PlaylistManager.extra.";

    final Class<? extends Activity> screen;
    /** Screen number, e.g. "528193". */
    final String n;
    final Application app;
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private ActivityController<? extends Activity> controller;
    Activity activity;
    /** Service requests seen and not yet taken. */
    final List<Intent> sent = new ArrayList<>();
    private int startId;

    ScreenTestSupport(Class<? extends Activity> screen) {
        this.screen = screen;
        n = screen.getSimpleName().substring("Audio".length());
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The screens bind with the START action, and again with the play request when unbound.
        bindable(AudioService.class, audio.onBind(new Intent()), "com.WelbeRa.AllSongs.audio.action.START",
                audio.getPlayAction());
        bindable(AudioCacheService.class, cache.onBind(new Intent()), AudioCacheService.ACTION_START);
    }

    private void bindable(Class<?> service, android.os.IBinder binder, String... actions) {
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                    new ComponentName(app, service), binder);
    }

    /** Starts the screen as the launcher does, with the extras of launch (may be null). */
    Activity launch(Intent launch) {
        final Intent intent = new Intent().setClassName(app, screen.getName());
        if (launch != null)
            intent.putExtras(launch);
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** The user leaves the screen and comes back to it. */
    void restart() {
        controller.pause().stop().restart().start().resume();
        // The cache sync task starts again with the cache connection; the row menus read its result.
        waitFor(() -> {
            final android.os.AsyncTask<?, ?, ?> task = field(syncTaskField());
            return task != null && task.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
    }

    /** The screen's field of its own AsyncTask class, the cache sync task (each screen names it differently). */
    private String syncTaskField() {
        for (Field f : screen.getDeclaredFields()) {
            if (f.getType().getDeclaringClass() == screen && android.os.AsyncTask.class.isAssignableFrom(f.getType()))
                return f.getName();
        }
        throw new AssertionError("no sync task in " + screen);
    }

    /** Ends the screen and the services, and drops the cache maps they registered process-wide. */
    void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio" + n + "_cache.dat", null);
    }

    /** The options menu the action bar shows, prepared as when it opens. */
    Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        settle();
        final Toolbar bar = activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        final Menu menu = bar.getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an options-menu item. */
    void option(int id) {
        final MenuItem item = optionsMenu().findItem(id);
        assertNotNull("no menu item " + id, item);
        activity.onOptionsItemSelected(item);
        settle();
    }

    /** Waits for the track-info dialog (2) and returns it. */
    Dialog trackInfo() {
        waitFor(() -> (Boolean) field("showingTrackInfo") && latestDialog() instanceof AlertDialog
                && latestDialog().isShowing());
        return latestDialog();
    }

    /** Starts the screen and lets its playlist manager load or expand its playlist. */
    Activity launchWithPlaylist(Intent launch) {
        launch(launch);
        runManager();
        return activity;
    }

    String pmAction(String x) {
        return "com.WelbeRa.AllSongs.Audio" + n + ".PlaylistManager.action." + x;
    }

    int array(String suffix) {
        return app.getResources().getIdentifier("Audio" + n + "_track_" + suffix, "array", app.getPackageName());
    }

    boolean expandable() {
        return Playlist.isExpandable(app, array("types"), array("files"));
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the service requests started so far into sent. */
    List<Intent> collect() {
        settle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            sent.add(intent);
        return sent;
    }

    /** The first request with this action, taken out of sent; null when there is none. */
    Intent take(String action) {
        for (Intent intent : collect()) {
            if (action.equals(intent.getAction())) {
                sent.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The first request for this service class, taken out of sent; null when there is none. */
    Intent takeFor(Class<?> service) {
        return takeFor(service.getName());
    }

    /** Takes the request with this action and runs it on its real service. */
    Intent run(String action) {
        final Intent intent = take(action);
        assertNotNull("no request " + action + " in " + sent, intent);
        run(intent);
        return intent;
    }

    /** Runs a request on its real service: AudioService, AudioCacheService or a playlist manager. */
    void run(Intent intent) {
        final String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName()))
            audio.onStartCommand(intent, 0, ++startId);
        else if (name.equals(AudioCacheService.class.getName()))
            cache.onStartCommand(intent, 0, ++startId);
        else {
            try {
                final Class<?> cls = Class.forName(name);
                final Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
                final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /** Runs the playlist manager's requests (LOAD, EXPAND, SAVE) until none is left. */
    void runManager() {
        final String manager = "com.WelbeRa.AllSongs.Audio" + n + "_PlaylistManager";
        for (Intent intent; (intent = takeFor(manager)) != null; )
            run(intent);
    }

    /** The first request for the service of this class name, taken out of sent; null when there is none. */
    Intent takeFor(String className) {
        for (Intent intent : collect()) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                sent.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Plays row as a row tap does, on the real AudioService, until it plays. */
    void play(int row) {
        tapRow(row);
        run(audio.getPlayAction());
        waitFor(() -> audio.isPlaying());
    }

    /** Waits, running the main looper, until the condition holds (background tasks, servers). */
    static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(activity);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    Playlist playlist() {
        return field("playlist");
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row's view, laid out. */
    View row(int row) {
        final RecyclerView list = list();
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertNotNull("no view for row " + row, holder);
        return holder.itemView;
    }

    void tapRow(int row) {
        row(row).performClick();
        settle();
    }

    /** The row's context menu as the list builds it on a long press. */
    ContextMenuBuilder rowMenu(int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of this group from the row's context menu. */
    void choose(int group, int row) {
        final MenuItem item = find(rowMenu(row), group);
        assertNotNull("row " + row + " offers no group " + group, item);
        activity.onContextItemSelected(item);
        settle();
    }

    static MenuItem find(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    /** The first row whose item satisfies the test. */
    int rowWhere(java.util.function.Predicate<AudioItem> test) {
        final Playlist playlist = playlist();
        for (int i = 0; i < playlist.size(); ++i) {
            if (test.test(playlist.getItem(i)))
                return i;
        }
        throw new AssertionError("no such row");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an AlertDialog; its click arrives through the main looper. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers a permission request the way the system does, through the activity's dispatch. */
    void answerPermissions(int requestCode, String[] permissions, int result) {
        final int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, result);
        final Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            final Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class,
                    Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, requestCode, data);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    static String dialogText(Dialog dialog, int id) {
        final View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** A shipped asset, read from the source tree. */
    static byte[] asset(String name) throws IOException {
        return Files.readAllBytes(new File("src/main/assets/audio/" + name).toPath());
    }

    /** A loopback HTTP server that serves body at every path, honouring "bytes=-n" ranges. */
    static HttpServer serve(byte[] body) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] out = body;
            int status = 200;
            if (range != null && range.startsWith("bytes=-")) {
                final int n = Math.min(body.length, Integer.parseInt(range.substring(7)));
                out = java.util.Arrays.copyOfRange(body, body.length - n, body.length);
                status = 206;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Starts stubs/ShoutcastServer.java on a free loopback port for the file; returns the process. */
    static Process startShoutcast(File mp3) throws IOException {
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "0", mp3.getPath())
                .redirectErrorStream(true).start();
        return process;
    }

    /** The port the stub prints once it listens. */
    static int shoutcastPort(Process process) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            final int at = line.indexOf("listening on 127.0.0.1:");
            if (at >= 0)
                return Integer.parseInt(line.substring(at + "listening on 127.0.0.1:".length()).trim());
        }
        throw new AssertionError("ShoutcastServer did not start");
    }
}
