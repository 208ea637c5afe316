/*
 * Routes offerwall action strings to handlers that fetch offerwall content, open a store page,
 * start, stop and query app downloads, and report install, launch and download events. Each branch
 * reads its inputs from the Bundle, works through the shared TradeClient singleton (its remote
 * service, reliable downloader, channel and event tracker) and answers through triggerCallback.
 * Slow work, such as fetching offerwall data or a content-id detail, is handed to listener objects
 * that finish later, while the handler returns at once. It returns true once a branch has handled
 * the action, even if it reported failure to the callback; it returns false for a null or unknown
 * action, a missing cid, or a thrown exception.
 */
package com.cytedor.trade.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sdk.download.task.DownloadTask;
import com.core.util.ErrorLogger;
import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;

import org.json.JSONObject;

/**
 * Offerwall 動作處理
 */
public final class OfferwallActions {
  // 取得 offerwall 內容
  final static String OFFERWALL_DATA = "offerwall.get.data";
  // 直接跳轉至Google Play下載
  final static String GOTO_GOOGLEPLAY = "offerwall.goto.gp";
  // 下載app
  final static String DOWNLOAD_APP = "offerwall.app.download";
  // 取得app下載狀況
  final static String GET_APP_STATUS = "offerwall.app.percent";
  // 取得下載的app檔案
  final static String GET_APP_FILEPATH = "offerwall.app.filepath";
  // 回報下載/安裝/開啟上報
  final static String REPORT_APP_STATUS = "offerwall.app.report";
  // cid download
  final static String DOWNLOAD_CID = "offerwall.app.cid.download";
  // stop download
  final static String STOP_DOWNLOAD = "offerwall.app.stopdownload";

  /**
   * Actions are matched with startsWith in the order below, so an action may carry a suffix, and a
   * new action name that begins with an existing prefix would be taken by the earlier branch.
   */
  public final boolean handleAction(String action, ICallback callback, Bundle params) {
    if (action == null) {
      return false;
    }

    // This cast sits outside the try, so if the service instance is not a TradeClient the
    // ClassCastException reaches the caller and no callback fires.
    final TradeClient client = (TradeClient) TradeService.getInstance();
    
    // Any exception thrown inside a branch is logged, the callback gets a failure, and the method
    // falls through to return false.
    try {
      if (action.startsWith(OFFERWALL_DATA)) { // pull offerwall data
        String url = client.getOfferwallDataUrl(params);
        if (url != null) {
          // The request runs through OfferwallDataListener, which sends the result to the callback
          // later. If no URL can be built, nothing is requested and no callback fires, but true is
          // still returned.
          client.remoteService.downloadOfferwallData(url,
              new OfferwallDataListener(this, callback, client),
              client);
        }
        return true;
      } else if (action.startsWith(GOTO_GOOGLEPLAY)) {
        String app_id = null;
        // An app id is required; without it the callback gets a failure and no store page opens.
        if (params.containsKey("offerwall_app_id")) {
          JSONObject jsonReport = new JSONObject();
        
          app_id = params.getString("offerwall_app_id");

          // check channel
          if (params.containsKey("Channel")) {
            // A Channel from params wins, the client's minikitChannel is the fallback, and if
            // neither exists the report has no "ch" key.
            jsonReport.put("ch", params.getString("Channel"));
          } else if (!params.containsKey("Channel") && client.minikitChannel != null) {
            jsonReport.put("ch", client.minikitChannel);
          }
          
          if (params.containsKey("tag")) {
            jsonReport.put("tag", params.getString("tag"));
          }
          
          // cid defaults to the empty string so the report always carries an "id" key.
          String cid = "";
          if (params.containsKey("offerwall_app_cid")) {
            cid = params.getString("offerwall_app_cid");
          }
          
          jsonReport.put("event", "download");
          jsonReport.put("id", cid);
          jsonReport.put("app", app_id);
          // Type 1 is the download report, as in REPORT_APP_STATUS, where install is 2 and launch
          // is 3. Example payload:
          // {"ch":"abc","event":"download","id":"","app":"com.example.game"}.
          client.trackDownloadEvent(app_id, jsonReport.toString(), 1);
          
          Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_id));
          // NEW_TASK lets the activity start when client.context is not an Activity. If nothing
          // handles the market URI, startActivity throws and the catch reports failure.
          appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          client.context.startActivity(appIntent);
          client.triggerCallback(callback, true, null, null);
        } else {
          client.triggerCallback(callback, false, null, null);
        }
        return true;
      } else if (action.startsWith(DOWNLOAD_APP)) {
        String app_url = null;
        // Without a download URL the callback gets a failure, but the action still counts as
        // handled.
        if (params != null && params.containsKey("offerwall.app.url")) {
          app_url = params.getString("offerwall.app.url");
        } else {
          client.triggerCallback(callback, false, null, null);
          return true;
        }

        // report download event
        if (params.containsKey("offerwall_app_id")) {
          // The event is reported only when an app id is given; the download below starts either
          // way, and this report also carries the "url".
          JSONObject jsonReport = new JSONObject();
          String app_id = params.getString("offerwall_app_id");

          // check channel
          if (params.containsKey("Channel")) {
            jsonReport.put("ch", params.getString("Channel"));
          } else if (!params.containsKey("Channel") && client.minikitChannel != null) {
            jsonReport.put("ch", client.minikitChannel);
          }
          
          if (params.containsKey("tag")) {
            jsonReport.put("tag", params.getString("tag"));
          }
          
          String cid = "";
          if (params.containsKey("offerwall_app_cid")) {
            cid = params.getString("offerwall_app_cid");
          }

          jsonReport.put("event", "download");
          jsonReport.put("id", cid);
          jsonReport.put("app", app_id);
          jsonReport.put("url", app_url);
          client.trackDownloadEvent(app_id, jsonReport.toString(), 1);
        }

        // Both flags default to true when the key is absent, so a caller must pass false
        // explicitly to allow mobile data or to skip auto-install.
        boolean wifionly = true;
        if (params.containsKey("offerwall.download.wifionly")) {
          wifionly = params.getBoolean("offerwall.download.wifionly");
        }

        boolean autoinstall = true;
        if (params.containsKey("offerwall.download.autoinstall")) {
          autoinstall = params.getBoolean("offerwall.download.autoinstall");
        }

        // STOP_DOWNLOAD, GET_APP_STATUS and GET_APP_FILEPATH find this task again with getTask, so
        // they must pass the exact same URL string.
        DownloadTask task = client.reliableDownloader.createTask(app_url, wifionly);
        task.setAutoInstall(autoinstall);
        // 24 * 60 * 60 = 86400, the number of seconds in a day; OfferwallDetailListener uses the
        // same value.
        task.setCacheDuration(24 * 60 * 60);
        // Success here means only that the task was created; progress is read later through
        // GET_APP_STATUS.
        client.triggerCallback(callback, true, null, null);
        return true;
      } else if (action.startsWith(STOP_DOWNLOAD)) {
        String app_url = null;
        if (params != null && params.containsKey("offerwall.app.url")) {
          app_url = params.getString("offerwall.app.url");
        } else {
          client.triggerCallback(callback, false, null, null);
          return true;
        }

        DownloadTask task = client.reliableDownloader.getTask(app_url);
        if (task != null) {
          // An unknown URL has no task and still gets a success, so stopping twice is harmless.
          task.cancel();
          task.setCancelled(true);
        }

        client.triggerCallback(callback, true, null, null);
        return true;
      } else if (action.startsWith(GET_APP_STATUS)) {
        String app_url = null;
        if (params != null && params.containsKey("offerwall.app.url")) {
          app_url = params.getString("offerwall.app.url");
        } else {
          client.triggerCallback(callback, false, null, null);
          return true;
        }

        // Download task
        DownloadTask task = client.reliableDownloader.getTask(app_url);

        // Get percent
        int percent = 0;
        // With no task the percent stays 0, so "not started" and "0%" look the same to the caller.
        if (task != null) {
          percent = task.getPercent();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("percent", percent);

        client.triggerCallback(callback, true, bundle, null);
        return true;
      } else if (action.startsWith(GET_APP_FILEPATH)) {
        String app_url = null;
        if (params != null && params.containsKey("offerwall.app.url")) {
          app_url = params.getString("offerwall.app.url");
        } else {
          client.triggerCallback(callback, false, null, null);
          return true;
        }

        // Download task
        DownloadTask task = client.reliableDownloader.getTask(app_url);

        // Get filepath
        String filepath = "";
        // With no task the caller gets an empty path instead of a failure.
        if (task != null) {
          filepath = task.getFile().getAbsolutePath();
        }
        Bundle bundle = new Bundle();
        bundle.putString("path", filepath);

        client.triggerCallback(callback, true, bundle, null);
        return true;
      } else if (action.startsWith(REPORT_APP_STATUS)) {
        String app_id = null;
        String status = null;
        // Both the app id and the status are required; otherwise the callback gets a failure.
        if (params.containsKey("offerwall_app_id") && params.containsKey("offerwall.status")) {
          app_id = params.getString("offerwall_app_id");

          // check status
          if (params.containsKey("offerwall.status")) {
            status = params.getString("offerwall.status");

            // Install and launch are reported with no JSON payload. An unrecognised status reports
            // nothing but still gets a success.
            if (status.equals("install")) {
              // install event
              client.trackDownloadEvent(app_id, null, 2);
            } else if (status.equals("launch")) {
              // open event
              client.trackDownloadEvent(app_id, null, 3);
            } else if (status.equals("download")) {
              // 這裡補上下載事件
              String channel = null;
              if (params.containsKey("Channel")) {
                channel = params.getString("Channel");
              } else if (!params.containsKey("Channel") && client.minikitChannel != null) {
                channel = client.minikitChannel;
              }

              // Unlike the other download reports, this one is skipped when no channel is known,
              // and it carries no "tag".
              if (channel != null) {
                // cid
                String cid = "";
                if (params.containsKey("offerwall_app_cid")) {
                  cid = params.getString("offerwall_app_cid");
                }

                // report download
                JSONObject jsonReport = new JSONObject();
                jsonReport.put("ch", channel);
                jsonReport.put("event", "download");
                jsonReport.put("id", cid);
                jsonReport.put("app", app_id);
                client.trackDownloadEvent(app_id, jsonReport.toString(), 1);
              }
            }
          }

          client.triggerCallback(callback, true, null, null);
        } else {
          client.triggerCallback(callback, false, null, null);
        }
        return true;
      } else if (action.startsWith(DOWNLOAD_CID)) {
        // A missing cid returns false without calling the callback, unlike the other branches,
        // which report failure.
        if (params.containsKey("offerwall_app_cid") == false) {
          return false;
        }

        final String cid = params.getString("offerwall_app_cid");

        // Get WIFI only
        boolean wifionly = true;
        if (params.containsKey("offerwall.download.wifionly")) {
          wifionly = params.getBoolean("offerwall.download.wifionly");
        }

        // Get auto install
        boolean autoinstall = true;
        if (params.containsKey("offerwall.download.autoinstall")) {
          autoinstall = params.getBoolean("offerwall.download.autoinstall");
        }

        // Download detail from server
        String url = cid + "?channel=" + client.minikitChannel;
        client.remoteService.downloadDetail(url,
            new OfferwallDetailListener(this, cid, wifionly, autoinstall),
            client);
        // Success is sent before the detail arrives; OfferwallDetailListener does the rest and
        // never calls back.
        client.triggerCallback(callback, true, null, null);
        return true;
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
      client.triggerCallback(callback, false, null, null);
    }

    return false;
  }
}
