/*
 * On each start, reads the app's own version string from resources and, on a background thread,
 * fetches a JSON version record and compares the two numerically. If the remote version is newer,
 * it broadcasts an update offer with the download url, the version and the notes. Otherwise, when
 * the starting intent asked for an explicit check, it broadcasts a latest-version notice. A failed
 * fetch or parse sends no broadcast.
 */
package com.valmetor.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valmetor.qmcs.R;
import com.valmetor.util.MoguApi;

import org.json.JSONObject;

public class UpdateService extends Service {

  private final String VERSION_URL = "https://gonghui.example/union/appver";
  private String appVersion;

  /**
   * Set from the "IsCheck" extra; if the service is restarted with a null intent, the value from
   * the previous start is kept.
   */
  private Boolean isCheck = false;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    appVersion = getResources().getString(R.string.app_version);
    if (intent != null) {
      isCheck = intent.getBooleanExtra("IsCheck", false);
    }
    // The fetch runs off the main thread, because Android forbids network access there.
    new UpdateThread().start();
    return super.onStartCommand(intent, flags, startId);
  }

  class UpdateThread extends Thread {
    public void run() {
      String html = MoguApi.getHtml(VERSION_URL);
      System.out.println("in UpdateService html=" + html);
      if (html != null) {
        try {
          JSONObject json = new JSONObject(html);
          // Missing fields fall back to defaults, so a reply without "ver" is compared as version
          // 1.0.
          String version = json.optString("ver", "1.0");
          String download_url = json.optString("updateurl", "");
          String intro = json.optString("updatenote", "更新内容");
          // 按数字逐段比较版本号,缺的段按 0 算,如 1.9 < 1.10
          String[] have = appVersion.split("\\."), offer = version.split("\\.");
          int diff = 0;
          // The loop stops at the first segment that differs; a segment that is not numeric throws
          // NumberFormatException, which is caught below, so no broadcast is sent.
          for (int i = 0; diff == 0 && i < Math.max(have.length, offer.length); i++) {
            diff = Integer.compare(i < have.length ? Integer.parseInt(have[i]) : 0, i < offer.length ? Integer.parseInt(offer[i]) : 0);
          }
          // A negative result means the local version is lower than the version the server offers.
          if (diff < 0) {
            Intent intent = new Intent();
            intent.setAction("com.valmetor.update");
            intent.putExtra("url", download_url);
            intent.putExtra("id", version);
            intent.putExtra("intro", intro);
            sendBroadcast(intent);
          }
          else if (isCheck) {
            Intent intent = new Intent();
            intent.setAction("com.valmetor.gl.latestversion");
            sendBroadcast(intent);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }
  }

}
