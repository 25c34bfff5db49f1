/*
 * Walks the app from its cover screen to the main tabs and prints what each screen shows, without
 * asserting anything. The intent the cover starts is built into LoginActivity, which is given the
 * user name as login and that name plus "123" as password; the run stops early and prints the
 * toast if login does not finish. TestSupport.enter then yields IndexActivity. The next started
 * service is run by hand as the update check, and any dialog it shows is printed and dismissed.
 * Each tab is then clicked in turn and printed once its loading view has gone or 15 seconds have
 * passed.
 */
package com.valmetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valmetor.application.UpdateService;
import com.valmetor.guild.CoverActivity;
import com.valmetor.guild.IndexActivity;
import com.valmetor.login.LoginActivity;
import com.valmetor.qmcs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import client.NetworkThread;

/**
 * The start, not a test of the normal run (its name matches no surefire pattern): runs the app from its launcher
 * against the stand-ins, CoverActivity → LoginActivity (user -Dstart.user, default alice) → IndexActivity and
 * ImService (and the update check IndexActivity starts), printing the text each screen shows and each tab once. mvn test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void start() {
        TestSupport.mountStorage();
        String user = System.getProperty("start.user", "alice");

        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        print("CoverActivity", cover);
        // The cover finishes after starting the next screen, and that screen's intent is then
        // popped from the shadow's queue.
        TestSupport.waitFor(cover::isFinishing, 20000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print("LoginActivity", login);
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(user + "123");
        System.out.println("(log in as " + user + ")");
        login.findViewById(R.id.btn_login).performClick();
        // A login that has not finished within 20 seconds ends the run, printing the latest toast
        // as the reason.
        if (!TestSupport.waitFor(login::isFinishing, 20000)) {
            System.out.println("login refused: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        IndexActivity index = TestSupport.enter();
        System.out.println("==== ImService connected to the IM stand-in: " + NetworkThread.getInstance().isConnected());

        // Robolectric records started services without running them, so the update service is
        // built and given a start command here.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        // An update offer is printed and dismissed if a dialog appears within 10 seconds;
        // otherwise the run goes on.
        if (TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000)) {
            ShadowAlertDialog offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println();
            System.out.println("==== update offered: " + offer.getTitle() + " / " + offer.getMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }

        // The tabs are visited in the order listed, with radio_button4 before radio_button3.
        int[] tabs = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button4,
                R.id.radio_button3};
        for (int tab : tabs) {
            TextView button = (TextView) index.findViewById(tab);
            button.performClick();
            Activity current = TestSupport.currentTab(index);
            View loading = current.findViewById(R.id.content_loading);
            // A screen without a loading view passes at once; the wait's result is ignored, so a
            // slow tab is printed as it stands.
            TestSupport.waitFor(() -> loading == null || loading.getVisibility() != View.VISIBLE, 15000);
            print("IndexActivity tab " + button.getText() + " (" + current.getClass().getSimpleName() + ")", current);
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println();
        System.out.println("==== " + title);
        System.out.print(TestSupport.text(activity));
    }
}
