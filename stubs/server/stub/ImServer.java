package stub;

/** Placeholder until the IM server replacement lands. */
public class ImServer {
    public static synchronized void start() {
    }

    public static boolean push(String deviceId, String body) {
        return false;
    }
}
