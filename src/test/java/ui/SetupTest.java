/*
 * Jobs 1 and 2: the first run creates a shop, or moves an old plain database into the encrypted file.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import model.Money;
import model.Product;
import service.AppPaths;
import service.Fixture;
import service.InventoryManager;
import service.Session;
import service.SettingsHandler;
import service.UserHandler;
import service.Vault;

/**
 * Covers first-run setup: creating a new shop through Fixture.newShop and SetupPanel, and moving
 * an older unencrypted SQLite database into the vault. The first test blocks the vault's temporary
 * file to show a failed creation leaves the vault locked. The migration test builds the old tables
 * by hand with JDBC and hashes passwords with legacyHash. It then takes the steps SetupPanel
 * takes: verify the old password, create the vault from the old file's bytes, finish the
 * migration, begin a session, and wipe the old file.
 */
class SetupTest {

    /**
     * A username written with a surrogate pair, carried through migration, password reset and
     * sign-in.
     */
    private static final String SAM = "sam\uD83C\uDF3B";
    private final InventoryManager manager = Fixture.MANAGER;

    @Test
    void firstRunCreatesTheShopWithSamplesAndARecoveryCode() throws Exception {
        File blocked = new File(AppPaths.vaultFile().getPath() + ".tmp");   // the first file cannot be written
        assertTrue(blocked.mkdir());
        // A directory at the temporary path makes the write throw IOException, and afterwards the
        // vault must still be locked.
        assertThrows(IOException.class, () -> Fixture.newShop("Mama Rose Shop", "UGX", true));
        assertFalse(Vault.isUnlocked());
        // Removing the directory lets the next creation succeed.
        assertTrue(blocked.delete());

        // Constructing the panel only checks that it builds; the shop itself is made by newShop.
        new SetupPanel(manager, false, (user, role) -> { });
        String recovery = Fixture.newShop("Mama Rose Shop", "UGX", true);

        // Eight groups of four base32 characters joined by hyphens.
        assertTrue(recovery.matches("([A-Z2-7]{4}-){7}[A-Z2-7]{4}"));
        assertTrue(Vault.exists());
        assertEquals("admin", Session.role());
        assertEquals("Mama Rose Shop", SettingsHandler.shopName());
        assertEquals("UGX", Money.currency());
        // UGX is set to zero decimals, and the notebook's sample price of 2.50 becomes 2500.
        assertEquals(0, Money.decimals());
        assertEquals(5, manager.getAllProducts().size());
        assertEquals(2500, manager.findById(1).getPrice(), 1e-9);   // samples scaled for a currency without decimals
    }

    @Test
    void enterAgainWhileTheShopIsBeingCreatedIsIgnored() throws Exception {
        SetupPanel page = new SetupPanel(manager, false, (user, role) -> { });
        // The name field is the one text field that is not a password field.
        Fixture.find(page, JTextField.class, f -> !(f instanceof JPasswordField)).setText("maria");
        Fixture.find(page, JPasswordField.class, f -> true).setText("Shop-pass77");
        // The confirm field is the password field still empty after the first one was filled.
        JPasswordField confirm = Fixture.find(page, JPasswordField.class, f -> f.getPassword().length == 0);
        confirm.setText("Shop-pass77");
        // The first Enter starts creation with matching passwords; the second, after the confirm
        // field is cleared, must be dropped while the work runs, as the checks below show.
        confirm.postActionEvent();
        confirm.setText("");
        confirm.postActionEvent();

        JButton go = Fixture.find(page, JButton.class, b -> b.getText().startsWith("Create"));
        // Waits up to 600 x 50 ms = 30 s for the button to come back, then flushes queued Swing
        // events before the labels are read.
        for (int i = 0; i < 600 && !go.isEnabled(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        // The progress text is still shown, so the second press put up no error, and the account
        // holds the first password.
        assertNotNull(Fixture.find(page, JLabel.class, l -> l.getText().contains("Creating your secure data file")));
        assertTrue(Vault.verify("maria", "Shop-pass77".toCharArray()));
    }

    @Test
    void oldPlainDatabaseIsEncryptedAndWiped() throws Exception {
        File db = AppPaths.dbFile();
        // Builds the old schema: users with a salted hash, and products without unit, cost or
        // alert columns.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            Statement st = c.createStatement();
            st.execute("CREATE TABLE users (username TEXT PRIMARY KEY, password_hash TEXT NOT NULL, role TEXT NOT NULL)");
            st.execute("CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT NOT NULL, category TEXT,"
                    + " price REAL NOT NULL, quantity REAL NOT NULL)");
            st.execute("INSERT INTO products VALUES (1, 'Sugar', 'Groceries', 1.5, 30)");
            PreparedStatement user = c.prepareStatement("INSERT INTO users VALUES (?, ?, ?)");
            // Boss and BOSS differ only in case and have different passwords and roles.
            for (String[] u : new String[][]{{"Boss", "old-pass1", "admin"}, {"BOSS", "old-pass2", "cashier"},
                    {"clerk", "clerk-pass1", "cashier"}, {SAM, "sam-pass1", "cashier"}}) {
                user.setString(1, u[0]);
                user.setString(2, legacyHash(u[1]));
                user.setString(3, u[2]);
                user.executeUpdate();
            }
        }

        // The migrating branch of SetupPanel.
        assertNull(UserHandler.verifyLegacy(db, "boss", "wrong-pass1".toCharArray()));
        // A right password returns the stored role, where the wrong one above gave null.
        assertEquals("cashier", UserHandler.verifyLegacy(db, "clerk", "clerk-pass1".toCharArray()));
        // Lower-case boss with Boss's password returns admin, not the cashier role of BOSS, so the
        // password decides between names that match when case is ignored.
        assertEquals("admin", UserHandler.verifyLegacy(db, "boss", "old-pass1".toCharArray()));
        // The vault is created from the old file's bytes under the migrating account with its new
        // password.
        Vault.create("boss", "New-pass22".toCharArray(), Files.readAllBytes(db.toPath()));
        UserHandler.finishMigration();
        assertEquals("admin", Session.begin(manager, "boss"));
        assertTrue(Vault.verify("boss", "New-pass22".toCharArray()));
        // The plain file is wiped only after the new password has been verified against the vault.
        AppPaths.secureDelete(db);

        assertFalse(db.exists());
        Product sugar = manager.findById(1);
        assertEquals("pcs", sugar.getUnit());            // columns the old table lacked get their defaults
        assertEquals(10, sugar.getMinStock(), 1e-9);
        // Row 1 is clerk, whose migrated account must set a new password before use.
        assertArrayEquals(new String[]{"clerk", "cashier", "Needs a new password"}, UserHandler.listUsers().get(1));
        // Resetting the surrogate-pair name then lets that account sign in.
        assertTrue(UserHandler.resetPassword(SAM, "Till-pass55".toCharArray()));
        assertEquals("cashier", Fixture.signInAgain(SAM, "Till-pass55"));

        Fixture.signInAgain("boss", "New-pass22");
        assertEquals("Sugar", manager.findById(1).getName());
        // The old password is not accepted by the vault.
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock("boss", "old-pass1".toCharArray()));
    }

    /** A password as the old version stored it: "salt:hash", PBKDF2 with 120,000 rounds. */
    private static String legacyHash(String password) throws Exception {
        // 16 random salt bytes; the 256-bit key and the salt are each Base64-encoded on either
        // side of the colon.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).getEncoded();
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
    }
}
