/*
 * Counts failed sign-ins in a properties file in the data folder and, from the FREE_TRIES-th
 * failure on, records an "until" time for the lockout. failed adds one and sets a new deadline,
 * while success deletes the file to reset both values. The readers load the file on every call, so
 * the state survives restarts, and I/O errors are ignored.
 */
package service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class LoginGuard {

    private static final int FREE_TRIES = 5;      // Tries before a lockout starts.

    private static File file() {
        return new File(AppPaths.dataDir(), "security.state");
    }

    private static synchronized Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ignore) {
            }
        }
        return p;
    }

    private static synchronized void store(Properties p) {
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, "security state");
        } catch (IOException ignore) {
        }
    }

    public static int failures() {
        // A missing file or key counts as 0, and a value that does not parse also reads as 0.
        try {
            return Integer.parseInt(load().getProperty("failures", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long secondsLocked() {          // Remaining lockout seconds, rounded up so the
        try {                                     // UI never reports "0s" while still locked.
            long remaining = Long.parseLong(load().getProperty("until", "0")) - System.currentTimeMillis();
            // With 1500 ms left, (1500 + 999) / 1000 gives 2. After the deadline, the negative
            // remainder is clamped to 0.
            return Math.max(0, (remaining + 999) / 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int triesLeft() {
        return Math.max(0, FREE_TRIES - failures());
    }

    public static synchronized void failed() {
        Properties p = load();
        int n = failures() + 1;
        p.setProperty("failures", String.valueOf(n));
        if (n >= FREE_TRIES) {
            // 30s, 60s, 120s, ... doubling per extra failure, capped at 15 minutes.
            long exp = Math.min(10, n - FREE_TRIES);
            // Failure 5 gives 30 s and failure 9 gives 480 s. Failure 10 would give 960 s and is
            // cut to 900; exp stops at 10 so the shift stays small.
            long waitSeconds = Math.min(900, 30L << exp);
            p.setProperty("until", String.valueOf(System.currentTimeMillis() + waitSeconds * 1000L));
        }
        store(p);
    }

    public static synchronized void success() {
        file().delete();
    }
}
