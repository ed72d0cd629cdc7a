/*
 * Jobs 3, 4 and 17: signing in through the form with its lockout, refusing a damaged data file,
 * the recovery code, and signing out.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static service.Fixture.OWNER;
import static service.Fixture.PASSWORD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import service.AppPaths;
import service.AuditHandler;
import service.DatabaseHandler;
import service.Fixture;
import service.InventoryManager;
import service.LoginGuard;
import service.Session;
import service.UserHandler;
import service.Vault;

/**
 * Tests sign-in through LoginPanel and through Vault directly, each time starting from a new shop
 * that has just been signed out, with its recovery code kept in a field. attempt fills the form,
 * clicks Sign in, waits for the background work and returns the label texts, which the lockout
 * test reads for the counts and waits kept by LoginGuard. Other tests damage the vault file, use
 * the recovery code to reset the owner's password, and sign out to check that the data is locked
 * and the logout audited.
 */
class SignInTest {

    private final InventoryManager manager = Fixture.MANAGER;
    /**
     * The recovery code newShop returned for the current shop.
     */
    private String recovery;

    @BeforeEach
    void signedOutShop() throws Exception {
        recovery = Fixture.newShop("Test Shop", "USD", true);
        // Each test starts locked, so the form or Vault.unlock must do the unlocking.
        Session.end(manager, "Signed out");
    }

    @Test
    void wrongPasswordsAreCountedAndLockTheFormAfterFive() throws Exception {
        AtomicReference<String> signedIn = new AtomicReference<>();
        LoginPanel form = new LoginPanel(manager, null, (user, role) -> signedIn.set(user + "/" + role));

        // The first failure leaves four of five tries.
        assertTrue(attempt(form, "Wrong-pass1").contains("4 tries left"));
        attempt(form, PASSWORD);
        // The callback receives user and role, and signing in loads the five sample products.
        assertEquals("owner/admin", signedIn.get());
        assertEquals(5, manager.getAllProducts().size());
        assertEquals(0, LoginGuard.failures());       // a success clears the count

        Session.end(manager, "Signed out");
        for (int i = 0; i < 4; i++) attempt(form, "Wrong-pass1");
        // The fifth failure in a row starts a 30 second wait.
        assertTrue(attempt(form, "Wrong-pass1").contains("Please wait 30 seconds"));
        assertTrue(attempt(form, PASSWORD).contains("Too many wrong attempts"));   // refused without a try
        assertEquals(5, LoginGuard.failures());
        assertFalse(Vault.isUnlocked());
        // One more failure while locked makes the wait longer than 30 s.
        LoginGuard.failed();
        assertTrue(LoginGuard.secondsLocked() > 30);                               // the wait grows
    }

    @Test
    void enterAgainWhileSigningInIsIgnored() throws Exception {
        LoginPanel form = new LoginPanel(manager, null, (user, role) -> { });
        Fixture.find(form, JTextField.class, f -> !(f instanceof JPasswordField)).setText(OWNER);
        JPasswordField pass = Fixture.find(form, JPasswordField.class, f -> true);
        pass.setText(PASSWORD);
        // Enter with the right password starts sign-in; a second Enter on the cleared field must
        // be ignored, which the sign-in text and admin role below confirm.
        pass.postActionEvent();
        pass.setText("");
        pass.postActionEvent();

        JButton signIn = Fixture.find(form, JButton.class, b -> b.getText().equals("Sign in"));
        // Waits up to 30 s for the button, then flushes queued Swing events.
        for (int i = 0; i < 600 && !signIn.isEnabled(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        assertNotNull(Fixture.find(form, JLabel.class, l -> l.getText().contains("Signing in")));
        assertEquals("admin", Session.role());
    }

    /** Types the owner's name and a password, presses Sign in and returns the form's texts once it is done. */
    private static String attempt(LoginPanel form, String password) throws Exception {
        // OWNER is typed every time, so only the password varies between attempts.
        Fixture.find(form, JTextField.class, f -> !(f instanceof JPasswordField)).setText(OWNER);
        Fixture.find(form, JPasswordField.class, f -> true).setText(password);
        JButton signIn = Fixture.find(form, JButton.class, b -> b.getText().equals("Sign in"));
        signIn.doClick();
        // The button stays disabled while the attempt runs; the loop waits up to 600 x 50 ms = 30
        // s.
        for (int i = 0; i < 600 && !signIn.isEnabled(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        StringBuilder texts = new StringBuilder();
        // append returns the builder, never null, so the predicate never matches and only gathers
        // the text of each label the search passes.
        Fixture.find(form, JLabel.class, l -> texts.append(l.getText()) == null);
        return texts.toString();
    }

    @Test
    void damagedOrForeignDataFilesAreRefused() throws Exception {
        File file = AppPaths.vaultFile();
        byte[] good = Files.readAllBytes(file.toPath());
        byte[] flipped = good.clone();
        // Flipping one bit near the end leaves the start of the file as it was, yet unlock refuses
        // the file with an IOException.
        flipped[flipped.length - 20] ^= 1;
        Files.write(file.toPath(), flipped);
        assertThrows(IOException.class, () -> Vault.unlock(OWNER, PASSWORD.toCharArray()));
        assertFalse(Vault.isUnlocked());

        byte[] foreign = good.clone();
        // Changing the first byte makes the file unrecognised.
        foreign[0] = 'X';
        Files.write(file.toPath(), foreign);
        assertEquals("This is not a data file from this program.",
                assertThrows(IOException.class, () -> Vault.unlock(OWNER, PASSWORD.toCharArray())).getMessage());
        // Cut to 60 bytes, the file is reported as damaged.
        Files.write(file.toPath(), Arrays.copyOf(good, 60));
        assertEquals("The data file is damaged.",
                assertThrows(IOException.class, () -> Vault.unlock(OWNER, PASSWORD.toCharArray())).getMessage());

        Files.write(file.toPath(), good);
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock(OWNER, "Wrong-pass1".toCharArray()));
        // An unknown user gets the same exception as a wrong password.
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock("nobody", PASSWORD.toCharArray()));
        Vault.unlock(OWNER, PASSWORD.toCharArray());
    }

    @Test
    void recoveryCodeSetsANewPasswordAndIsReplaced() throws Exception {
        // A made-up code is refused, while the real one below is accepted in lower case with
        // spaces for hyphens.
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlockWithRecovery("AAAA-BBBB-CCCC"));

        // What ForgotPasswordDialog does: unlock with the code, pick the account, reset, new code, lock.
        Vault.unlockWithRecovery(recovery.toLowerCase().replace('-', ' '));
        // After a recovery unlock the handlers are initialised before UserHandler is used, as the
        // dialog does.
        DatabaseHandler.init();
        UserHandler.init();
        AuditHandler.init();
        assertEquals(OWNER, UserHandler.listUsers().get(0)[0]);
        assertTrue(UserHandler.resetPassword(OWNER, "Fresh-pass9".toCharArray()));
        // The new code is read before the vault is locked again.
        String fresh = Vault.regenerateRecovery();
        Vault.lock();

        assertNotEquals(recovery, fresh);
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlock(OWNER, PASSWORD.toCharArray()));
        // The used code no longer opens the vault.
        assertThrows(Vault.BadCredentialsException.class, () -> Vault.unlockWithRecovery(recovery));
        Vault.unlockWithRecovery(fresh);
        Vault.unlock(OWNER, "Fresh-pass9".toCharArray());
    }

    @Test
    void signingOutLocksTheDataAndIsRecorded() throws Exception {
        assertEquals("admin", Fixture.signInAgain(OWNER, PASSWORD));
        // The reason given here is written to the audit log.
        Session.end(manager, "Signed out (inactive)");

        assertFalse(Vault.isUnlocked());
        assertTrue(manager.getAllProducts().isEmpty());
        assertEquals("", Session.role());
        assertTrue(DatabaseHandler.loadAll().isEmpty());     // nothing can be read while locked

        Vault.unlock(OWNER, PASSWORD.toCharArray());
        // Columns 1 to 3 of the newest audit row hold the user, the action and the reason.
        assertArrayEquals(new String[]{OWNER, "LOGOUT", "Signed out (inactive)"},
                Arrays.copyOfRange(AuditHandler.recent(1).get(0), 1, 4));
    }
}
