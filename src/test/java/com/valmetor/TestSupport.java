package com.valmetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetor.application.ImService;
import com.valmetor.guild.IndexActivity;
import com.valmetor.login.LoginActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.ServerHost;
import com.valmetor.util.UserIdUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import client.NetworkThread;

/** Shared test helpers: the host's part of a start (storage, waiting, login) and the teardown of the IM singleton. */
public final class TestSupport {

    private static ServiceController<ImService> imService;

    private TestSupport() {
    }

    /** Robolectric reports external storage "removed"; avatars, pictures and voice need it mounted. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Idles the main looper, its clock following real time in short steps, until cond holds or ms pass.
     * Replies of the app's threads and of the stand-ins arrive this way. Returns whether cond held.
     */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Logs in as a data-file user (password = name + "123") through LoginActivity against the stand-in, then
     * starts what it asked for (IndexActivity, ImService) and waits until ImService is authenticated.
     */
    public static IndexActivity login(String name) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(name + "123");
        login.findViewById(R.id.btn_login).performClick();
        if (!waitFor(login::isFinishing, 20000)) {
            throw new AssertionError("login of " + name + " failed: " + ShadowToast.getTextOfLatestToast());
        }
        return enter();
    }

    /**
     * Starts the IndexActivity and ImService a finished start screen (CoverActivity, LoginActivity) asked for,
     * and waits until the IM stand-in has answered ImService's authentication.
     */
    public static IndexActivity enter() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent index = app.getNextStartedActivity();
        Intent service = app.getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(ImService.class.getName())) {
            service = app.getNextStartedService(); // e.g. an earlier IndexActivity's UpdateService
        }
        if (index == null || !index.getComponent().getClassName().equals(IndexActivity.class.getName())
                || service == null) {
            throw new AssertionError("no IndexActivity/ImService started: " + index + " " + service);
        }
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        imService = Robolectric.buildService(ImService.class, service).create().startCommand(0, 1);
        if (!waitFor(() -> ServerHost.getFileHost() != null, 20000)) {
            throw new AssertionError("ImService not authenticated");
        }
        return activity;
    }

    /**
     * The activity of the tab IndexActivity shows now (switch tabs by clicking its radio buttons). Robolectric's
     * activity shadow answers getParent() from a field of its own; it is set here as Activity.attach does on a device.
     */
    public static Activity currentTab(IndexActivity index) {
        try {
            Field f = IndexActivity.class.getDeclaredField("mLocalActivityManager");
            f.setAccessible(true);
            Activity tab = ((LocalActivityManager) f.get(index)).getCurrentActivity();
            shadowOf(tab).setParent(index);
            return tab;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a screen shows: every visible TextView (a hint in [] when empty), a list's rows (by list position) through its adapter. */
    public static String text(Activity activity) {
        StringBuilder sb = new StringBuilder();
        text(activity.getWindow().getDecorView(), "", sb);
        return sb.toString();
    }

    private static void text(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                sb.append(indent).append(t.getText()).append('\n');
            } else if (t.getHint() != null) {
                sb.append(indent).append('[').append(t.getHint()).append("]\n");
            }
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemViewType(i) >= 0) { // headers and footers are not rows
                    sb.append(indent).append("- row ").append(i).append('\n');
                    text(adapter.getView(i, null, list), indent + "  ", sb);
                }
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                text(g.getChildAt(i), indent, sb);
            }
        }
    }

    /** Builds and starts the activity the app asked for last with startActivity. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", intent);
        return build(intent);
    }

    /** Clicks a view and starts the activity it asked for. */
    public static Activity click(Activity from, int id) {
        from.findViewById(id).performClick();
        return next();
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    public static void giveResult(Activity caller, Activity finished) {
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity build(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** For @After: stops and frees client.NetworkThread (closing its socket), ends ImService, clears the statics. */
    public static void tearDown() {
        NetworkThread t = NetworkThread.m_instance;
        if (t != null) {
            t.StopThread();
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                // fall through and close the socket anyway
            }
            try {
                if (t.m_socketChannel != null) {
                    t.m_socketChannel.close();
                }
            } catch (java.io.IOException e) {
                // already closed
            }
            NetworkThread.freeInstance();
        }
        if (imService != null) {
            imService.destroy();
            imService = null;
        }
        UserIdUtil.Id = null;
        ServerHost.setFileHost(null);
    }
}
