package com.valmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.valmetor.application.ImService;
import com.valmetor.guild.IndexActivity;
import com.valmetor.login.LoginActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.MoguApi;
import com.valmetor.util.ServerHost;
import com.valmetor.util.UserIdUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import client.NetworkThread;
import protocol.Common;
import protocol.Common.MessageCommand;
import protocol.Im;
import protocol.Message;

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
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Waits until the latest toast says s. */
    public static boolean toast(String s) {
        return waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /** Runs a step with no active network (the app's threads then answer 16), then gives the network back. */
    public static void offline(Runnable step) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        step.run();
        shadowOf(cm).setActiveNetworkInfo(on);
    }

    /** Taps "查看更多" with no network: the screen says so, its footer can be tapped again and asks for the same page. */
    public static void moreWhileOffline(Activity screen) {
        TextView more = (TextView) screen.findViewById(R.id.pull_list_footer_hint);
        Object page = field(screen, "page");
        offline(() -> {
            more.performClick();
            assertTrue(waitFor(() -> more.getText().toString().equals("查看更多"), 15000));
        });
        assertEquals("未连接到网络!", ShadowToast.getTextOfLatestToast());
        assertEquals(page, field(screen, "page"));
    }

    /** A field of a screen, read as the screen holds it (e.g. the page a list screen asks for next). */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a row shows: its visible TextViews, each followed by a space. */
    public static String rowText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(rowText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The text each row of a list shows, by list position (headers included). */
    public static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(rowText(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Writes a small picture where a camera, a crop or the user's gallery would; returns its path. */
    public static String picture(File f) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** Puts these pictures in the device's media store (TestPicActivity reads it). */
    public static void gallery(String... paths) {
        Gallery.paths.clear();
        Gallery.paths.addAll(Arrays.asList(paths));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The media store of the device: the pictures gallery() put there; a file a camera is to write keeps its file Uri. */
    public static class Gallery extends ContentProvider {
        private static final List<String> paths = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
            for (int i = 0; i < paths.size(); i++) {
                c.addRow(new Object[] { String.valueOf(i + 1), paths.get(i) });
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another user at the IM stand-in (the app's own IM client is a process-wide singleton): logs in over HTTP, authenticates, sends. */
    static class Peer implements AutoCloseable {
        final String token;
        private final Socket s;
        private final List<Message> got = new ArrayList<Message>();

        Peer(String name) throws Exception {
            String info = new JSONObject().put("username", name).put("password", name + "123").toString();
            JSONObject r = new JSONObject(MoguApi.postDataToServer(Collections.singletonMap("info", info),
                    "https://api.example/user/user/login"));
            token = r.getString("token");
            s = new Socket("localhost", 9100);
            send(MessageCommand.CMD_AUTH_REQ, Im.AuthRequest.newBuilder().setUserId(r.getInt("id")).setToken(token)
                    .setInfoSync(Im.InfoSyncRequest.getDefaultInstance()).build());
            Thread t = new Thread(this::read);
            t.setDaemon(true);
            t.start();
        }

        void send(MessageCommand cmd, MessageLite body) throws Exception {
            OutputStream out = s.getOutputStream();
            out.write(new Message(cmd, Common.MessageEncrypt.ENCRYPT_NONE, body.toByteArray()).serializeToBytes());
            out.flush();
        }

        void chat(int user, int group, int type, String content) throws Exception {
            send(MessageCommand.CMD_CHAT_REQ, Im.ChatRequest.newBuilder().setDestUserId(user).setDestGroupId(group)
                    .setMsgType(type).setContent(ByteString.copyFromUtf8(content)).setEcho("1").build());
        }

        /** Contents of the chat messages this peer received from the stand-in. */
        List<String> chats() {
            List<String> l = new ArrayList<String>();
            for (Message m : received(MessageCommand.CMD_CHAT_MSG_LIST)) {
                try {
                    Im.ChatMessageList cl = Im.ChatMessageList.parseFrom(m.getContent());
                    for (Im.FriendChatMessage f : cl.getFriendMsgListList()) l.add(f.getContent().toStringUtf8());
                    for (Im.GroupChatMessage g : cl.getGroupMsgListList()) l.add(g.getContent().toStringUtf8());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return l;
        }

        /** The id of the group this peer created, 0 before the answer. */
        int groupCreated() {
            for (Message m : received(MessageCommand.CMD_CREATE_GROUP_RSP)) {
                try {
                    return Im.CreateGroupResponse.parseFrom(m.getContent()).getGroupId();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return 0;
        }

        List<Message> received(MessageCommand cmd) {
            List<Message> l = new ArrayList<Message>();
            synchronized (got) {
                for (Message m : got) {
                    if (m.getCommand() == cmd) l.add(m);
                }
            }
            return l;
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[10];
                    in.readFully(head);
                    int size = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
                    byte[] frame = Arrays.copyOf(head, size);
                    in.readFully(frame, 10, size - 10);
                    Message m = new Message();
                    m.parseFromBytes(frame);
                    synchronized (got) {
                        got.add(m);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }

        @Override
        public void close() throws IOException {
            s.close();
        }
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
