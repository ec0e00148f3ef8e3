/*
 * Reports whether the device has an active network that is connected, using the application
 * context's ConnectivityManager.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
      ((ConnectivityManager) context.getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE));
    // A missing connectivity service counts as offline.
    if (connectivityManager == null) return false;

    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
}
