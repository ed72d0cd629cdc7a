/*
 * Makes and restores encrypted vault snapshots in the backups folder, with manual and daily
 * automatic backups both going through Vault.exportTo. A restore first validates the file with
 * check and saves a snapshot of the current data. It then swaps the decrypted database in, re-runs
 * every handler's init, and re-adds the signed-in user so the app keeps working on the restored
 * data.
 */
package service;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class BackupHandler {

    private static final int KEEP_AUTO = 7;         // How many auto-* vault snapshots to keep.

    public static File backupFolder() {
        return AppPaths.backupDir();
    }

    public static String suggestedName() {          // suggested file name, "inventory-backup-yyyy-MM-dd_HHmm.vault".
        return "inventory-backup-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm")) + ".vault";
    }

    public static void backupTo(File target) throws IOException {     // Export the live database as an encrypted vault snapshot.
        Vault.exportTo(target);
    }

    public static void autoBackup() {     // Writes at most one snapshot per calendar day (auto-YYYY-MM-DD.vault) and keeps at most KEEP_AUTO of them.
        // There is nothing to export while the vault is locked, so the call quietly does nothing.
        if (!Vault.isUnlocked()) {
            return;
        }
        try {
            File todays = new File(backupFolder(), "auto-" + LocalDate.now() + ".vault");     // An existing snapshot for today is left as it is.
            if (!todays.exists()) {
                Vault.exportTo(todays);
            }
            File[] backups = backupFolder().listFiles((d, name) -> name.startsWith("auto-") && name.endsWith(".vault"));    // Rotate: keep only the newest KEEP_AUTO auto-* snapshots.
            if (backups != null && backups.length > KEEP_AUTO) {
                // Names are "auto-" plus an ISO date, so name order is date order. With 9
                // snapshots, the loop deletes the first 2 and leaves 7.
                Arrays.sort(backups);                            // sorting by name sorts by date
                for (int i = 0; i < backups.length - KEEP_AUTO; i++) {     // oldest first
                    backups[i].delete();
                }
            }
        } catch (IOException e) {
            System.out.println("Auto backup error: " + e.getMessage());
        }
    }

    public static String check(File file) {     // Null if the backup can be restored, else a reason to show the admin.
        if (!file.isFile()) {
            return "That file does not exist.";
        }
        try {
            // Decrypts the whole file only to prove that it opens here; the decrypted result is
            // discarded.
            Vault.decryptFile(file);
            return null;
        } catch (Vault.BadCredentialsException e) {
            return "This backup belongs to a different installation, or it has been damaged.";
        } catch (IOException e) {
            return "This is not a valid backup file.";
        }
    }

    public static File restoreFrom(File file) throws IOException {     // Returns the file with the pre-restore snapshot of the current data (in case the restore was a mistake).
        String problem = check(file);
        if (problem != null) {
            throw new IOException(problem);
        }

        File safety = new File(backupFolder(),     // Keep a copy of the current data so the restore can itself be undone.
                "before-restore-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")) + ".vault");
        // Written before replaceDatabase so that it captures the data being replaced. The seconds
        // in the name keep two restores made in the same minute apart.
        Vault.exportTo(safety);

        try {
            Vault.replaceDatabase(Vault.decryptFile(file));     // Swap the restored database in.
        } catch (Vault.BadCredentialsException e) {
            throw new IOException(e.getMessage());
        }

        // Each init runs on the restored data and creates its table if it is missing.
        // DatabaseHandler's init also adds product columns an older snapshot may lack.
        DatabaseHandler.init();            // bring the restored schema up to date
        UserHandler.init();
        MovementHandler.init();
        SaleHandler.init();
        AuditHandler.init();
        SettingsHandler.init();

        UserHandler.ensureUser(Session.username(), "admin");    // Keep the signed-in user as an admin in the restored data.

        return safety;
    }

}
