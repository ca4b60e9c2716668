package cloud.torviria.hassansaleh;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/** Whether downloads can run: a network interface is up, and storage can take the files. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // null when the device has no interfaces at all.
            if (networkInterfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                    if (networkInterface.isUp()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean isDownloadAllowed() {
        return isAvailable() && isExternalStorageAvailable();
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
