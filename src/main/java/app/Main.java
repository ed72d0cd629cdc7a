/*
 * Starts the desktop app: it picks the light theme, sends any uncaught exception to the console
 * and an error dialog, and moves legacy data into the data folder. It then registers a shutdown
 * hook that locks the vault and opens either the login window or the first-run setup window,
 * giving both the same InventoryManager.
 */
package app;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import service.AppPaths;
import service.InventoryManager;
import service.Vault;

import ui.LoginFrame;
import ui.SetupFrame;
import ui.Theme;

// Entry point. Sets the theme, installs a crash handler, locks the vault on exit, then opens the
// setup or login window.
public class Main {

    public static void main(String[] args) {

        Theme.setDark(false);                     // light theme by default

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {    // A crash logs and shows a friendly
            e.printStackTrace();                                 // message instead of dying silently.
            // The dialog is queued onto the Swing event thread because the failing thread can be
            // any thread, including a background one.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                    null, "Something went wrong:\n" + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE));
        });

        AppPaths.migrateOldData();                // One-time old data migration.

        // Lock the vault when the application exits
        Runtime.getRuntime().addShutdownHook(new Thread(Vault::lock));

        InventoryManager manager = new InventoryManager();   // shared across windows

        // The frame is built on the event thread. Migration has already run, so the dbFile check
        // passed to setup also sees a legacy database that was copied a moment ago.
        SwingUtilities.invokeLater(() -> {
            if (Vault.exists()) {                 // a vault already exists → ask for the password
                new LoginFrame(manager).setVisible(true);
            } else {                              // first run; tell setup whether an old database
                                                  // was copied into the data folder
                new SetupFrame(manager, AppPaths.dbFile().isFile()).setVisible(true);
            }
        });
    }
}
