package service;

import java.util.ArrayList;

/**
 * Owns the current sign-in session: who's signed in and what they can do.
 */
public class Session {

    /** The signed-in username, or "" — used for audit attribution. */
    private static String username = "";

    /** The signed-in role, or "" when signed out. */
    private static String role = "";

    public static String username() { return username; }

    /** The signed-in role. */
    public static String role() { return role; }

    /**
     * Begins a session on a successful login: initializes the data stores, records
     * the identity and role, and loads the inventory.
     *
     * @param manager   the inventory manager to populate
     * @param username  the user who signed in
     * @return the user's role, or null if the user isn't a recognizable account
     */
    public static String begin(InventoryManager manager, String username) {
        DatabaseHandler.init();
        UserHandler.init();
        MovementHandler.init();
        SaleHandler.init();
        AuditHandler.init();
        SettingsHandler.init();
        String userRole = UserHandler.roleOf(username);
        if (userRole == null) return null;
        Session.username = UserHandler.norm(username);
        role = userRole;
        BackupHandler.autoBackup();
        manager.reload(DatabaseHandler.loadAll());
        AuditHandler.log("LOGIN", "Signed in");
        return userRole;
    }

    /** Ends the session: records the logout, locks the vault, and clears loaded data. */
    public static void end(InventoryManager manager, String reason) {
        // Only record a logout for a session that actually started.
        if (Vault.isUnlocked() && !username.isEmpty()) {
            AuditHandler.log("LOGOUT", reason);
        }
        Vault.lock();
        manager.reload(new ArrayList<>());
        username = "";
        role = "";
    }
}
