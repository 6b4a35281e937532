package com.lorravik.push.service;

import android.util.Log;

/**
 * Receive side of the push service: r runs on its thread and hands it one received message.
 */
class q
{
  private static final String TAG = "PushService";

  private void a(String message)
  {
    Log.d(TAG, "message: " + message);
  }

  /**
   * Accessor through which r reaches the private a(String).
   */
  static void access$1500(q owner, String value)
  {
    owner.a(value);
  }
}
