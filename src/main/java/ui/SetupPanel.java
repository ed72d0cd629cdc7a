/*
 * Runs first-time setup in one of two modes chosen by the migrating flag, and the form shows
 * different fields in each. submit checks the input on the event thread, then a SwingWorker does
 * the vault, account, session and settings work in the background. On success, done shows the
 * recovery code, offers to remove old backups when migrating, and hands the username and role to
 * onSuccess. On failure, any vault file made during the attempt is removed so submit can
 * be tried again.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import model.Money;

import service.AppPaths;
import service.DatabaseHandler;
import service.InventoryManager;
import service.PasswordRules;
import service.SampleData;
import service.Session;
import service.SettingsHandler;
import service.UserHandler;
import service.Vault;

/**
 * Create (or migrate) the encrypted vault.
 *
 * <p>Two modes:
 * <ul>
 *   <li><b>Create</b> — choose a name, password, shop name and currency.</li>
 *   <li><b>Migrate</b> — an old plaintext {@code .db} exists: sign in with the old admin account,
 *       then choose a new password. The unencrypted file is securely deleted once its contents
 *       are in the vault.</li>
 * </ul>
 */
public class SetupPanel extends JPanel {

    private final InventoryManager manager;
    private final boolean migrating;
    /**
     * Called on the event thread with the username and role, and only after the
     * background work has succeeded.
     */
    private final BiConsumer<String, String> onSuccess;

    // Create mode
    private final JTextField nameField = new JTextField();
    private final JTextField shopField = new JTextField();
    private final JComboBox<String> currencyBox = new JComboBox<>(Currencies.codes());

    // Migrate mode
    private final JPasswordField currentPass = new JPasswordField();

    // Both
    private final JPasswordField newPass = new JPasswordField();
    private final JPasswordField confirm = new JPasswordField();
    /**
     * Added to the form only in create mode; when migrating it stays unchecked, so no sample data
     * is inserted.
     */
    private final JCheckBox sample;
    private final JButton go;
    private final JLabel status = new JLabel(" ");

    public SetupPanel(InventoryManager manager, boolean migrating, BiConsumer<String, String> onSuccess) {
        this.manager = manager;
        this.migrating = migrating;
        this.onSuccess = onSuccess;
        this.sample = new JCheckBox("Add a few sample products so I can try the program");

        setLayout(new BorderLayout());

        nameField.putClientProperty("JTextField.placeholderText",
                migrating ? "Your current admin username" : "e.g. maria");

        newPass.putClientProperty("JPasswordField.showRevealButton", true);
        confirm.putClientProperty("JPasswordField.showRevealButton", true);
        currentPass.putClientProperty("JPasswordField.showRevealButton", true);

        go = Theme.primaryButton(migrating ? "Protect my data" : "Create my account");
        go.setPreferredSize(new Dimension(380, 42));
        go.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        go.setAlignmentX(LEFT_ALIGNMENT);
        go.addActionListener(e -> submit());

        status.setFont(Theme.font(Font.PLAIN, 13));
        status.setAlignmentX(LEFT_ALIGNMENT);
        status.setBorder(new EmptyBorder(0, 0, 10, 0));

        sample.setOpaque(false);
        sample.setAlignmentX(LEFT_ALIGNMENT);
        sample.setBorder(new EmptyBorder(0, 0, 12, 0));

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        if (migrating) {
            form.add(AuthLayout.field("Current admin username", nameField));
            form.add(AuthLayout.field("Current password", currentPass));
            form.add(AuthLayout.field("New password (the old one will stop working)", newPass));
            form.add(AuthLayout.field("Confirm new password", confirm));
        } else {
            form.add(AuthLayout.field("Your name (this is your username)", nameField));

            shopField.putClientProperty("JTextField.placeholderText", "e.g. Mama Rose Shop");
            currencyBox.setSelectedItem(Currencies.defaultCode());
            JPanel shopRow = new JPanel(new GridLayout(1, 2, 12, 0));
            shopRow.setOpaque(false);
            shopRow.add(AuthLayout.field("Shop name", shopField));
            shopRow.add(AuthLayout.field("Currency", currencyBox));
            shopRow.setAlignmentX(LEFT_ALIGNMENT);
            shopRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
            form.add(shopRow);

            form.add(AuthLayout.field("Choose a password", newPass));
            form.add(AuthLayout.field("Confirm password", confirm));
            form.add(sample);
        }

        form.add(status);
        form.add(go);

        String title = migrating ? "Protect your existing data" : "Welcome! Let's set up your shop";
        String intro = migrating
                ? "We found inventory data from an older version that is <b>not encrypted</b>. "
                  + "Sign in with your current admin account and choose a new password. "
                  + "Other people will get a new password from you afterwards."
                : "You are the owner of this inventory. Choose your own name and password. "
                  + "There is no default password, and nobody else can open your data without it.";

        add(AuthLayout.build(title, intro, form), BorderLayout.CENTER);

        // Pressing Enter in the confirm field submits, just like the button.
        confirm.addActionListener(e -> submit());
    }

    private void setStatus(String msg, Color c) {
        // The HTML body with a fixed width makes long messages wrap inside the form.
        status.setText("<html><body style='width:350px'>" + msg + "</body></html>");
        status.setForeground(c);
    }

    private void submit() {
        // Enter in the confirm field still calls this while a worker runs; the disabled button
        // says one is running.
        if (!go.isEnabled()) return;
        String username = UserHandler.norm(nameField.getText());
        char[] pass = newPass.getPassword();
        char[] current = currentPass.getPassword();

        // Checks run in this order and the first failure is shown: username, password strength
        // against the username, match with the confirm field, then, when migrating, a non-empty
        // current password.
        String err = PasswordRules.checkUsername(username);
        if (err == null) err = PasswordRules.check(new String(pass), username);
        if (err == null && !Arrays.equals(pass, confirm.getPassword())) {
            err = "The two passwords do not match.";
        }
        if (err == null && migrating && current.length == 0) {
            err = "Enter your current password.";
        }

        if (err != null) { setStatus(err, Theme.danger()); return; }

        // The button stays disabled until done runs, which keeps a second worker from starting
        // during slow vault creation, by click or by Enter.
        go.setEnabled(false);
        setStatus(migrating ? "Encrypting your data... this takes a few seconds." : "Creating your secure data file...", Theme.muted());

        // Widget values are read here on the event thread and captured as finals, because
        // doInBackground runs on a worker thread.
        final boolean addSample = sample.isSelected();
        final String shop = shopField.getText().trim();
        final String currency = String.valueOf(currencyBox.getSelectedItem());

        new SwingWorker<String[], Void>() {
            @Override protected String[] doInBackground() throws Exception {
                // Set only after Vault.create returns, so a failure before the vault exists, such
                // as a rejected legacy login, deletes nothing.
                boolean vaultCreated = false;
                try {
                    String recovery;

                    if (migrating) {
                        File db = AppPaths.dbFile();
                        // verifyLegacy returns the account's role or null. Null means bad
                        // credentials, and only "admin" may continue; both cases throw
                        // IllegalArgumentException so done shows the message as written.
                        String role = UserHandler.verifyLegacy(db, username, current);
                        if (role == null) throw new IllegalArgumentException("That username or password is not correct.");
                        if (!role.equals("admin")) throw new IllegalArgumentException("Only an admin account can protect the data.");

                        // The whole plaintext file is read and handed to Vault.create, whose
                        // returned string is the recovery code shown later.
                        byte[] plain = Files.readAllBytes(db.toPath());
                        recovery = Vault.create(username, pass, plain);
                        vaultCreated = true;

                        UserHandler.finishMigration();
                    } else {
                        recovery = Vault.create(username, pass, null);
                        vaultCreated = true;
                        UserHandler.init();
                        UserHandler.ensureUser(username, "admin");
                    }

                    String role = Session.begin(manager, username);
                    // A null role is treated as failure and triggers the vault cleanup below.
                    if (role == null) throw new IllegalStateException("Could not create the owner account.");

                    // Only create mode saves settings here, using the decimal places that
                    // Currencies gives for the chosen code.
                    if (!migrating) SettingsHandler.save(shop, currency, Currencies.decimalsFor(currency));

                    if (addSample) {

                        // Passes 1e3 when Money.decimals() is 0 and 1.0 otherwise. It then reloads
                        // the manager from DatabaseHandler.loadAll() so the in-memory data matches
                        // the database after the insert.
                        SampleData.insert(Money.decimals() == 0 ? 1e3 : 1.0);

                        manager.reload(DatabaseHandler.loadAll());
                    }

                    if (migrating) {
                        // The old database is deleted only after the new password opens the vault.
                        // If the check fails, the exception removes the vault and the plaintext
                        // file is kept.
                        if (!Vault.verify(username, pass))
                            throw new IllegalStateException("The new password check failed.");

                        AppPaths.secureDelete(AppPaths.dbFile());
                    }
                    return new String[]{recovery, role};
                } catch (Exception e) {
                    // Remove a half-made vault so setup can be run again.
                    if (vaultCreated) {
                        // Locks the vault before deleting its file and the ".prev" file beside it,
                        // then rethrows so done reports the error.
                        Vault.lock();
                        AppPaths.vaultFile().delete();
                        new File(AppPaths.vaultFile().getPath() + ".prev").delete();
                    }
                    throw e;
                }
            }
            @Override protected void done() {
                // Runs on the event thread. The button is enabled again first so the user can
                // retry after a failure.
                go.setEnabled(true);
                try {
                    String[] r = get();

                    // The new password characters are overwritten once the work has succeeded. The
                    // recovery dialog appears before onSuccess, which in SetupFrame disposes this
                    // window.
                    Arrays.fill(pass, '0');
                    RecoveryCodeDialog.show(SwingUtilities.getWindowAncestor(SetupPanel.this), r[0]);

                    if (migrating) offerToDeleteOldBackups();

                    onSuccess.accept(username, r[1]);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // get wraps the worker's exception. IllegalArgumentException messages are
                    // meant for the user and shown as they are; any other exception gets a generic
                    // prefix.
                    Throwable c = ex.getCause();
                    setStatus(c instanceof IllegalArgumentException
                            ? c.getMessage()
                            : "Something went wrong: " + c.getMessage(), Theme.danger());
                }
            }
        }.execute();
    }

    /** The old backup files are unencrypted copies of the same data. Offer to remove them. */
    private void offerToDeleteOldBackups() {
        // Matches names ending in .db in any letter case. listFiles returns null when the folder
        // is missing or cannot be read, and that is treated like an empty result.
        File[] old = AppPaths.backupDir().listFiles((dir, name) -> name.toLowerCase().endsWith(".db"));
        if (old == null || old.length == 0) return;

        int n = JOptionPane.showConfirmDialog(this,
                "<html>Found " + old.length + " backup file(s) from the older version.<br>"
                + "They are <b>not encrypted</b>, so anyone could read them.<br><br>"
                + "Delete them now? (Recommended. Your data is safe in the new encrypted file.)</html>",
                "Old unencrypted backups", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Nothing is deleted unless the user answers Yes.
        if (n == JOptionPane.YES_OPTION) for (File f : old) AppPaths.secureDelete(f);
    }
}
