/*
 * Handles the "message.logout" broadcast by stopping the NetworkThread instance and ImService,
 * then exits in one of two ways depending on whether this app's activity is on top. When it is on
 * top, the same intent, extras included, is redirected to LoginActivity in a fresh task and its
 * "msg" extra is shown as a toast; otherwise the process ends with System.exit(0).
 */
package com.valmetor.LogoutReceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import client.NetworkThread;

import com.valmetor.application.ImService;
import com.valmetor.login.LoginActivity;

public class LogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("message.logout") && isRunningForeground(context)){//表示程序运行
            String msg = intent.getStringExtra("msg");
            // Reusing the received intent carries its extras, such as "msg", into LoginActivity.
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // drops the existing back stack.
            intent.setClass(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            NetworkThread.getInstance().StopThread();
            NetworkThread.freeInstance();
            //---stop the service---
            Intent service = new Intent();
            service.setClass(context, ImService.class);
            context.stopService(service);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }else if(intent.getAction().equals("message.logout") && !isRunningForeground(context)){
            NetworkThread.getInstance().StopThread();
            NetworkThread.freeInstance();
            //---stop the service---
            Intent service = new Intent();
            service.setClass(context, ImService.class);
            context.stopService(service);
            // With no activity of this app on top, the process is ended instead of showing the
            // login screen.
            System.exit(0);
        }
    }
    /**
     * Returns true only when the top activity of the most recent running task belongs to this
     * package; an empty task list or an empty package name gives false.
     */
    private boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {//没有自己的任务,如只剩服务
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }
}
