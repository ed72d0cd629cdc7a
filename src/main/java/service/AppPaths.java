/*
 * Decides where the app keeps its files and derives each file from that one folder: the encrypted
 * vault, a plaintext database and a backups subfolder. The live database is a shared in-memory
 * SQLite database reached through dbUrl. The class also copies a legacy working-directory database
 * once, and zero-fills files before deleting them.
 */
package service;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class AppPaths {

    /**
     * A named in-memory database with a shared cache, so every connection opened with this URL in
     * the process sees the same data.
     */
    private static final String MEMORY_URL = "jdbc:sqlite:file:inventory?mode=memory&cache=shared";

    private static File dir;                       // Resolved once and cached.

    /**
     * Synchronized so that concurrent first calls resolve and create the folder only once. Later
     * calls return the cached File even if the property or environment changes.
     */
    public static synchronized File dataDir() {
        if (dir == null) {
            String forced = System.getProperty("inventory.datadir");      // Explicit override.
            File resolved;
            if (forced != null && !forced.isEmpty()) {                    // Override takes precedence.
                resolved = new File(forced);
            } else {                                                      // else OS-specific path.
                String os = System.getProperty("os.name", "").toLowerCase();
                String appData = System.getenv("APPDATA");
                if (os.contains("win") && appData != null) {              // Windows: %APPDATA%\InventorySystem
                    resolved = new File(appData, "InventorySystem");
                } else {                                                  // Everywhere else: dotfile folder under $HOME
                    resolved = new File(System.getProperty("user.home"), ".inventory-system");
                }
            }
            resolved.mkdirs();
            dir = resolved;
        }
        return dir;
    }

    public static File vaultFile() {
        return new File(dataDir(), "inventory.vault");
    }

    // Plaintext database file in the data folder.
    public static File dbFile() {
        return new File(dataDir(), "inventory.db");
    }

    public static String dbUrl() {
        return MEMORY_URL;
    }

    public static File backupDir() {
        File d = new File(dataDir(), "backups");
        d.mkdirs();
        return d;
    }

    public static void migrateOldData() {
        File legacyDb = new File("inventory.db"); // Older plaintext database in the working directory.
        // Copies only when neither the vault nor the data-folder database exists and a legacy file
        // is present. It never overwrites data and does nothing after the first run.
        if (vaultFile().exists() || dbFile().exists() || !legacyDb.isFile()) {
            return;
        }
        try {
            Files.copy(legacyDb.toPath(), dbFile().toPath());         // Copy it into the data folder.
            System.out.println("Copied existing data to " + dbFile().getAbsolutePath());
        } catch (IOException e) {
            System.out.println("Could not copy old data: " + e.getMessage());
        }
    }

    // Overwrite the file with zeros, then delete it.
    public static void secureDelete(File f) {
        if (f == null || !f.isFile()) return;
        try {
            long remaining = f.length();
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                byte[] zero = new byte[8192];
                long pos = 0;
                while (pos < remaining) {
                    // Writes in 8192-byte chunks, so a 20000-byte file gets 8192, 8192 and 3616
                    // zero bytes. sync then forces them to the device before the delete.
                    int n = (int) Math.min(zero.length, remaining - pos);
                    raf.write(zero, 0, n);
                    pos += n;
                }
                raf.getFD().sync();
            }
        } catch (IOException ignore) {
            // best-effort wipe; the file is deleted either way
        }
        f.delete();
    }
}
