package cloud.torviria.hassansaleh;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Whether downloads can run: a network interface is up, and storage can take the files. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // No interfaces at all.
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
