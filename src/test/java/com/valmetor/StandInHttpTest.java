package com.valmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valmetor.guild.bean.UserInfoBean;
import com.valmetor.util.GetUserInfoThread;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own HTTP threads against the HTTP stand-in: a login token it issued carries auto-login (http) and a profile read (https). */
@RunWith(RobolectricTestRunner.class)
public class StandInHttpTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private Message reply;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            reply = Message.obtain(msg);
        }
    };

    /** Starts a thread's request the way the screens do (what, url in obj) and waits for its answer. */
    private Message call(int what, String url, String key, JSONObject value, boolean userInfo) {
        reply = null;
        Message msg = handler.obtainMessage(what, url);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value + "");
        (userInfo ? new GetUserInfoThread(msg, map, ctx) : new PostDataThread(msg, map, ctx)).start();
        assertTrue("no reply from " + url, TestSupport.waitFor(() -> reply != null, 20000));
        return reply;
    }

    @Test
    public void issuedTokenAutoLogsInAndReadsProfileOverHttps() throws Exception {
        JSONObject login = new JSONObject(call(101, "http://api.example/user/user/login", "info",
                new JSONObject().put("username", "bob").put("password", "bob123"), false).obj + "");
        assertEquals("success", login.getString("sign"));
        LoginInfoUtil info = new LoginInfoUtil(ctx);
        info.PutLogInfo(login.getString("id"), login.getString("token"), Long.parseLong(login.getString("time")),
                login.getString("ip"), login.getInt("host"), login.getString("figure"));

        // CoverActivity's auto-login request, with the stored token
        JSONObject auto = new JSONObject(call(101, "http://api.example/user/user/aotuLogin", "aotuLogin",
                new JSONObject().put("token", info.getToken()), false).obj + "");
        assertEquals("success", auto.getString("sign"));
        assertEquals(info.getExpires().longValue(), Long.parseLong(auto.getString("time")));
        assertEquals(9100, auto.getInt("host"));

        Message m = call(102, "https://guild.example/user/user/userShowInfo", "info",
                new JSONObject().put("id", 10002).put("token", info.getToken()), true);
        UserInfoBean bean = (UserInfoBean) m.obj;
        assertEquals("鲍勃大魔王", bean.getNickName());
        assertEquals("1", bean.getSex());

        // a token the stand-in never issued is refused, so CoverActivity goes to LoginActivity
        JSONObject refused = new JSONObject(call(101, "http://api.example/user/user/aotuLogin", "aotuLogin",
                new JSONObject().put("token", "0"), false).obj + "");
        assertEquals("expire", refused.getString("sign"));
    }
}
