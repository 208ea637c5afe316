/*
 * Handles the server's detail response for a content id started by DOWNLOAD_CID. It parses the
 * JSON fields appid, gp, url and d_url, and reports a download event when an appid is present. It
 * then picks one way to deliver the app: d_url opened in a viewer first, then the Google Play page
 * when gp is set, then a download task for url, and otherwise it only logs. Any error is only
 * logged, because the caller's callback already got a success.
 */
package com.cytedor.trade.client;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.sdk.download.task.DownloadTask;
import com.core.util.ErrorLogger;

import org.json.JSONObject;

final class OfferwallDetailListener implements HttpRequester.ResponseListener {
  private final String cid;
  private final boolean wifiOnly;
  private final boolean autoInstall;

  OfferwallDetailListener(OfferwallActions offerwall, String cid, boolean wifiOnly, boolean autoInstall) {
    this.cid = cid;
    this.wifiOnly = wifiOnly;
    this.autoInstall = autoInstall;
  }

  @Override
  public final void onResponse(String detail) {
    try {
      TradeClient instance = TradeClient.getInstance();
      ErrorLogger.log(new StringBuilder("[offerwall][deatil] : ").append(detail).toString());
      // A null or non-JSON detail throws here, and the exception is only logged by the outer
      // catch.
      JSONObject json = new JSONObject(detail);

      // App id
      String app_id = null;
      if (json.has("appid")) {
        app_id = json.getString("appid");
      }

      // Google play
      boolean gp = false;
      if (json.has("gp")) {
        gp = json.getBoolean("gp");
      }

      // Direct to app url
      String direct_url = null;
      if (json.has("url")) {
        direct_url = json.getString("url");
      }

      // Download url
      String download_url = null;
      if (json.has("d_url")) {
        download_url = json.getString("d_url");
      }

      // Report download
      if (app_id != null) {
        JSONObject jsonReport = new JSONObject();
        // The channel comes only from the client; a null minikitChannel makes org.json leave "ch"
        // out, and no "tag" is ever sent.
        jsonReport.put("ch", instance.minikitChannel);
        jsonReport.put("event", "download");
        jsonReport.put("id", this.cid);
        jsonReport.put("app", app_id);
        instance.trackDownloadEvent(app_id,
            jsonReport.toString(),
            1);
      }

      // Start download
      if (download_url != null && !download_url.equals("")) {
        // Open download url
        Intent appIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
        // A non-empty d_url wins over both gp and url. NEW_TASK is needed because the context may
        // not be an Activity.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.getContext().startActivity(appIntent);
      } else if (gp && app_id != null) {
        try {
          // Open Google Play
          Intent appIntent =
              new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_id));
          // With the Play Store known to be installed, the intent names its activity directly. If
          // that start throws, the catch retries with a plain intent so the system can choose a
          // handler.
          if (instance.googlePlayInstalled) {
            appIntent.setComponent(new ComponentName("com.android.vending",
                "com.android.vending.AssetBrowserActivity"));
          }
          appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          instance.getContext().startActivity(appIntent);
        } catch (Exception ex) {
          ErrorLogger.log(ex);
          Intent appIntent =
              new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_id));
          appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          instance.getContext().startActivity(appIntent);
        }
      } else if (direct_url != null && !direct_url.equals("") && !gp) {
        // Download app
        DownloadTask task = instance.getReliableDownloader().createTask(direct_url, this.wifiOnly);
        // The direct URL is used only when gp is false. For example, gp true with no appid but a
        // url set falls through to the log below.
        task.setAutoInstall(this.autoInstall);
        task.setCacheDuration(24 * 60 * 60);
      } else {
        // Reached when no delivery route applies, such as an empty detail with no usable fields.
        ErrorLogger.log(new StringBuilder("Not Download by content id : ").append(this.cid).toString());
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }
}
