/*
 * Maps the active network's state to 0, 1 or 2, and isConnected is true for any non-zero result.
 */
package cm.medicine.reminder.supports;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network. getConnectivityStatus gives 0 with no connection, 1 on Wi-Fi and
 * 2 on any other connected network.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static boolean isConnected(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

    public static int getConnectivityStatus(Context context) {
        // A null context counts as no connection.
        if (context == null) {
            return TYPE_NOT_CONNECTED;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network also gives 0.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Any connected type other than Wi-Fi, such as mobile or Ethernet, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
