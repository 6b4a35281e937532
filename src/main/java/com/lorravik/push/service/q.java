/*
 * Turns incoming push text, a JSON object, into a MESSAGE_RECEIVED broadcast for this app only. b
 * may be called from any thread: it posts to a Handler on the main looper, which runs the posted
 * work in arrival order. a parses the text, copies its "message" and "extras" strings into the
 * standard JPush extras, and sends the broadcast. Text that is not valid JSON is logged and
 * dropped.
 */
package com.lorravik.push.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive side of the push service: each message from the push connection (JSON with the
 * "message" text and the "extras" string) is handed to r on the main looper, and a(String) sends
 * it to the app as the MESSAGE_RECEIVED broadcast within its package.
 */
public class q
{
  private static final String TAG = "PushService";
  private final Context context;
  /**
   * Bound to the main looper so posted work runs on the UI thread, whatever thread b is called
   * from.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  public q(Context context)
  {
    // Keeps the application context, so a q built from an Activity does not hold that Activity
    // alive.
    this.context = context.getApplicationContext();
  }

  /**
   * A message arrived: r runs it on the main looper.
   */
  public void b(String message)
  {
    handler.post(new r(this, message));
  }

  void a(String message)
  {
    Log.d(TAG, "message: " + message);
    try
    {
      JSONObject json = new JSONObject(message);
      Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
      // The package name is both a category and the target package: only receivers in this app
      // whose filter lists that category receive the broadcast.
      intent.addCategory(context.getPackageName());
      intent.setPackage(context.getPackageName());
      // optString never returns null, even when the key is missing.
      intent.putExtra(JPushInterface.EXTRA_MESSAGE, json.optString("message"));
      // If "extras" is a nested object rather than a string, optString passes along its JSON text.
      intent.putExtra(JPushInterface.EXTRA_EXTRA, json.optString("extras"));
      context.sendBroadcast(intent);
    }
    catch (JSONException e)
    {
      // Malformed text ends here with a warning and no broadcast, so a bad payload never throws
      // out of the posted work.
      Log.w(TAG, "unreadable message: " + message, e);
    }
  }
}
