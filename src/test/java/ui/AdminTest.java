/*
 * Jobs 11 to 18: users, the audit log, settings, backups, changing one's password, the dark mode
 * and log out buttons, and the subscription flags.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static service.Fixture.OWNER;
import static service.Fixture.PASSWORD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import model.Money;
import service.AuditHandler;
import service.BackupHandler;
import service.DatabaseHandler;
import service.Fixture;
import service.InventoryManager;
import service.PasswordRules;
import service.ReportHandler;
import service.Session;
import service.SettingsHandler;
import service.SubscriptionManager;
import service.UserHandler;
import service.Vault;

/**
 * Drives the admin screens and their services against the sample shop that Fixture.newShop
 * rebuilds before each test, with the owner already signed in. Each test calls a panel or handler,
 * then reads the outcome back through a handler query, a panel's JTable found by Fixture.find, or
 * the audit log. Several tests call Fixture.signInAgain, which locks and reopens the vault, so a
 * passing value must have been stored rather than held in memory. All tests share the
 * InventoryManager held by Fixture, and Session.end empties it.
 */
class AdminTest {

    /**
     * The shared manager is refilled by newShop and signInAgain, so the tests read products
     * through it without loading them themselves.
     */
    private final InventoryManager manager = Fixture.MANAGER;

    @BeforeEach
    void sampleShop() throws Exception {
        Fixture.newShop("Test Shop", "USD", true);
    }

    @Test
    void ownerAddsACashierWhoSignsInWithoutAdminRights() throws Exception {
        UsersPanel users = new UsersPanel();
        char[] pw = "Till-pass22".toCharArray();
        // addUser returns a message when a rule fails and null on success, as the padded name
        // below shows.
        assertEquals("Use at least 8 characters.", users.addUser("cash1", "short".toCharArray(), "short".toCharArray(), "cashier"));
        assertEquals("The two passwords do not match.", users.addUser("cash1", pw, "Till-pass23".toCharArray(), "cashier"));
        assertEquals("The name must be at least 3 characters.", users.addUser("ab", pw, pw, "cashier"));
        // The padded, capitalised name is listed as cash1, and the next call refuses cash1 even
        // with another role, so names are trimmed and lower-cased before the duplicate check.
        assertNull(users.addUser(" Cash1 ", pw, pw, "cashier"));
        assertEquals("That username is already taken.", users.addUser("cash1", pw, pw, "admin"));

        // Row 0 is the owner; the new cashier follows at row 1 and is listed as Active.
        assertArrayEquals(new String[]{"cash1", "cashier", "Active"}, UserHandler.listUsers().get(1));
        assertEquals("cash1", Fixture.find(users, JTable.class, t -> true).getValueAt(1, 0));
        // Row 0 of the audit table is the newest entry, and column 2 holds the action code.
        assertEquals("USER_ADDED", Fixture.find(new AuditPanel(), JTable.class, t -> true).getValueAt(0, 2));

        // The reset replaces the first password, so after signing out only the reset one unlocks
        // the cashier.
        assertTrue(UserHandler.resetPassword("cash1", "Reset-pass33".toCharArray()));   // as ResetPasswordDialog does
        Session.end(manager, "Signed out");
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock("cash1", pw));
        assertEquals("cashier", Fixture.signInAgain("cash1", "Reset-pass33"));
        // A shell built with the cashier's role has no Users button, while the admin shell in the
        // dark mode test has one.
        AppShell shell = new AppShell(manager, Session.role(), Session.username(), () -> { });
        assertNull(Fixture.find(shell, JButton.class, b -> b.getText().equals("Users")));
    }

    @Test
    void settingsChangeHowMoneyIsShownAndAreKept() throws Exception {
        new SettingsPanel();
        // Saving trims the name and upper-cases the code; with three decimals, 1234.5 is formatted
        // as 1,234.500 with a group separator.
        SettingsHandler.save(" Rose Shop ", "kwd", Currencies.decimalsFor("KWD"));
        assertEquals("1,234.500", Money.fmt(1234.5));

        // Signing in again reads the settings back from the vault, so these checks show they were
        // saved.
        Fixture.signInAgain(OWNER, PASSWORD);
        assertEquals("Rose Shop", SettingsHandler.shopName());
        assertEquals("KWD", Money.currency());
        assertEquals(3, Money.decimals());
    }

    @Test
    void restoredBackupBringsADeletedProductBack() throws Exception {
        // The backup is taken while product 2, the Pen, still exists, so restoring it must bring
        // that row back.
        File backup = new File(BackupHandler.backupFolder(), BackupHandler.suggestedName());
        BackupHandler.backupTo(backup);
        DatabaseHandler.delete(2);
        File junk = File.createTempFile("junk", ".vault");
        // check reports an unusable file as a message instead of throwing, here for a temp file
        // with no backup content and for a path that was never created.
        assertEquals("This is not a valid backup file.", BackupHandler.check(junk));
        assertEquals("That file does not exist.", BackupHandler.check(new File(junk.getPath() + ".gone")));

        // restoreFrom returns a separate file written before the restore, and the manager has to
        // be reloaded because only the stored data changed.
        File safety = BackupHandler.restoreFrom(backup);
        assertTrue(safety.isFile());
        manager.reload(DatabaseHandler.loadAll());
        assertEquals("Pen", manager.findById(2).getName());
        assertEquals("admin", UserHandler.roleOf(OWNER));

        File folder = Files.createTempDirectory("bundle").toFile();
        File[] files = ReportHandler.exportAllToCsvBundle(folder, DatabaseHandler.loadAll());
        // The bundle holds four files: the first lists products with quoted names and the last
        // carries the shop name.
        assertEquals(4, files.length);
        assertTrue(Files.readString(files[0].toPath(), StandardCharsets.UTF_8).contains("\"Pen\""));
        assertTrue(Files.readString(files[3].toPath(), StandardCharsets.UTF_8).contains("Shop Name: Test Shop"));

        // A new shop gets its own key, so the earlier backup, though intact, no longer passes
        // check.
        Fixture.newShop("Other Shop", "USD", false);                // another installation, another key
        assertEquals("This backup belongs to a different installation, or it has been damaged.", BackupHandler.check(backup));
    }

    @Test
    void dailyBackupAtSignInKeepsTheNewestSeven() throws Exception {
        File folder = BackupHandler.backupFolder();
        // Nine old files for days 1 to 9; the literal 0 in front of the single digit gives names
        // 01 to 09 that sort in date order.
        for (int day = 1; day <= 9; day++) Files.writeString(new File(folder, "auto-2020-01-0" + day + ".vault").toPath(), "old");
        // Signing in writes today's backup, making ten auto files, and pruning removes the three
        // oldest.
        Fixture.signInAgain(OWNER, PASSWORD);

        String[] kept = folder.list((d, name) -> name.startsWith("auto-"));
        // ISO dates sort as text in date order, so kept[0] is day 04, the oldest one left, and
        // kept[6] is today's file.
        Arrays.sort(kept);
        assertEquals(7, kept.length);
        assertEquals("auto-2020-01-04.vault", kept[0]);
        assertEquals("auto-" + LocalDate.now() + ".vault", kept[6]);
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws Exception {
        // The account name is owner, so a password holding it with a capital letter is still
        // refused.
        assertEquals("The password should not contain your username.", PasswordRules.check("Owner-2024", OWNER));
        // A wrong current password returns false and leaves the stored one in place; the right one
        // switches it.
        assertFalse(UserHandler.changePassword(OWNER, "Wrong-pass1".toCharArray(), "Next-pass44".toCharArray()));
        assertTrue(UserHandler.changePassword(OWNER, PASSWORD.toCharArray(), "Next-pass44".toCharArray()));

        Session.end(manager, "Signed out");
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock(OWNER, PASSWORD.toCharArray()));
        Vault.unlock(OWNER, "Next-pass44".toCharArray());
    }

    @Test
    void darkModeButtonSwitchesTheLookAndLogOutLocks() {
        // The log-out callback ends the session, and the last three assertions rest on that.
        AppShell shell = new AppShell(manager, "admin", OWNER, () -> Session.end(manager, "Signed out"));
        assertNotNull(Fixture.find(shell, JButton.class, b -> b.getText().equals("Users")));
        java.awt.Color light = Theme.bg();

        // The toggle changes its own text, so the second click looks for Light mode, and switching
        // back restores the same background colour.
        Fixture.find(shell, JButton.class, b -> b.getText().equals("Dark mode")).doClick();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf);
        assertNotEquals(light, Theme.bg());
        Fixture.find(shell, JButton.class, b -> b.getText().equals("Light mode")).doClick();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatLightLaf);
        assertEquals(light, Theme.bg());

        Fixture.find(shell, JButton.class, b -> b.getText().equals("Log out")).doClick();
        // Log out locks the vault and empties the shared manager.
        assertFalse(Vault.isUnlocked());
        assertTrue(manager.getAllProducts().isEmpty());
    }

    @Test
    void subscriptionFlagsAreKeptInTheSettings() throws Exception {
        assertEquals("Free Starter Tier", SubscriptionManager.getTierName());
        assertFalse(SubscriptionManager.isAutoCloudBackupEnabled());

        // Turning Pro on also turns cloud backup on, stamps an activation date and writes a
        // SUBSCRIPTION audit entry, which is the newest one.
        SubscriptionManager.setPro(true);
        assertTrue(SubscriptionManager.isAutoCloudBackupEnabled());
        assertNotEquals("N/A", SubscriptionManager.getActivatedDate());
        assertEquals("SUBSCRIPTION", AuditHandler.recent(1).get(0)[2]);
        SubscriptionManager.setAutoCloudBackupEnabled(false);

        // After signing in again Pro is still on while the backup flag keeps the value set
        // separately, so both flags are stored in the settings and neither is derived from the
        // other.
        Fixture.signInAgain(OWNER, PASSWORD);
        assertTrue(SubscriptionManager.isPro());
        assertFalse(SubscriptionManager.isAutoCloudBackupEnabled());
        SubscriptionManager.setPro(false);
        assertEquals("Free Starter Tier", SubscriptionManager.getTierName());
    }
}
