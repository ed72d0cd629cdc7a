/*
 * Runs password recovery as two cards in one modal dialog: the first takes a recovery code, the
 * second picks an account and a new password. checkCode unlocks the vault with the code on a
 * background thread, initialises the database, user and audit stores, and only then fills the
 * account list and flips to the second card. doReset validates on the event thread, then resets
 * the password, logs it, issues a new recovery code and locks the vault again before showing that
 * code. LoginGuard counts wrong codes and blocks further tries while a lockout lasts.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import service.AuditHandler;
import service.DatabaseHandler;
import service.LoginGuard;
import service.PasswordRules;
import service.UserHandler;
import service.Vault;

/**
 * Two steps, one screen: enter the recovery code to unlock the data, then
 * choose an account and give it a new password.
 */
public class ForgotPasswordDialog extends JDialog {

    /**
     * The two pages are registered under the names "one" and "two", and showing a card by name is
     * the only navigation.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel stack = new JPanel(cards);

    private final JTextField codeField = new JTextField();
    private final JComboBox<String> userBox = new JComboBox<>();
    private final JPasswordField pass = new JPasswordField();
    private final JPasswordField confirm = new JPasswordField();
    /**
     * A single space keeps the status line's height reserved, so the dialog does not jump when the
     * first message appears.
     */
    private final JLabel status = new JLabel(" ");
    private final JButton next = Theme.primaryButton("Continue");
    private final JButton reset = Theme.primaryButton("Set new password");

    public ForgotPasswordDialog(Window owner) {
        super(owner, "Forgot password", Dialog.ModalityType.APPLICATION_MODAL);

        // --- page 1: the code
        JPanel page1 = new JPanel();
        page1.setLayout(new BoxLayout(page1, BoxLayout.Y_AXIS));
        JLabel info1 = Theme.label("<html><body style='width:380px'>Enter the <b>recovery code</b> you saved when you "
                        + "set up the program. It looks like <code>ABCD-EFGH-...</code></body></html>",
                Font.PLAIN, 13, Theme.text());
        info1.setAlignmentX(LEFT_ALIGNMENT);
        info1.setBorder(new EmptyBorder(0, 0, 12, 0));
        codeField.putClientProperty("JTextField.placeholderText", "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
        page1.add(info1);
        page1.add(AuthLayout.field("Recovery code", codeField));
        page1.add(next);
        next.setAlignmentX(LEFT_ALIGNMENT);

        // --- page 2: who and new password
        JPanel page2 = new JPanel();
        page2.setLayout(new BoxLayout(page2, BoxLayout.Y_AXIS));
        JLabel info2 = Theme.label("<html><body style='width:380px'>Code accepted. Choose whose password to reset, "
                        + "and set a new one.</body></html>",
                Font.PLAIN, 13, Theme.text());
        info2.setAlignmentX(LEFT_ALIGNMENT);
        info2.setBorder(new EmptyBorder(0, 0, 12, 0));
        page2.add(info2);
        page2.add(AuthLayout.field("Account", userBox));
        page2.add(AuthLayout.field("New password", pass));
        page2.add(AuthLayout.field("Confirm new password", confirm));
        page2.add(reset);
        reset.setAlignmentX(LEFT_ALIGNMENT);

        stack.add(page1, "one");
        stack.add(page2, "two");

        status.setFont(Theme.font(Font.PLAIN, 13));
        status.setBorder(new EmptyBorder(10, 0, 0, 0));

        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(new EmptyBorder(22, 26, 22, 26));
        root.add(stack, BorderLayout.CENTER);
        root.add(status, BorderLayout.SOUTH);
        setContentPane(root);

        next.addActionListener(e -> checkCode());
        reset.addActionListener(e -> doReset());
        // Pressing Enter in the code field runs the same check as the button.
        codeField.addActionListener(e -> checkCode());

        pack();
        // A minimum height of zero leaves the height to pack, while 460 keeps the width from
        // shrinking around the fields.
        setMinimumSize(new Dimension(460, 0));
        setLocationRelativeTo(owner);
    }

    private void say(String text, Color c) {
        // Wrapping the text in HTML with a fixed body width makes long messages wrap instead of
        // widening the dialog.
        status.setText("<html><body style='width:380px'>" + text + "</body></html>");
        status.setForeground(c);
    }

    private void checkCode() {
        // Enter in the code field still calls this while a check runs.
        if (!next.isEnabled()) return;
        // The lockout is checked before any work, so no unlock is attempted while it lasts.
        long wait = LoginGuard.secondsLocked();
        if (wait > 0) { say("Too many wrong attempts. Please wait " + wait + " seconds.", Theme.danger()); return; }
        String code = codeField.getText();
        // The button stays disabled during the run so repeated clicks cannot start parallel unlock
        // attempts; done re-enables it on every outcome.
        next.setEnabled(false);
        say("Checking...", Theme.muted());
        new SwingWorker<List<String[]>, Void>() {
            @Override protected List<String[]> doInBackground() throws Exception {
                // The stores are initialised only after the unlock returns; if it throws, none of
                // them run and the failure reaches done through get.
                Vault.unlockWithRecovery(code);
                DatabaseHandler.init();
                UserHandler.init();
                AuditHandler.init();
                return UserHandler.listUsers();
            }
            @Override protected void done() {
                next.setEnabled(true);
                try {
                    List<String[]> users = get();
                    // The attempt counter is cleared only when the whole chain, from unlock
                    // through listing users, succeeded.
                    LoginGuard.success();
                    // Only the first field of each user row is used, as the account name.
                    for (String[] u : users) userBox.addItem(u[0]);
                    cards.show(stack, "two");
                    say(" ", Theme.muted());
                    // Repacking fits the dialog to the taller second page.
                    pack();
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                catch (ExecutionException e) {
                    Throwable c = e.getCause();
                    // Only a rejected code counts as a failed attempt; any other failure is shown
                    // with its message and does not feed the lockout.
                    if (c instanceof Vault.BadCredentialsException) {
                        LoginGuard.failed();
                        say("That recovery code is not correct.", Theme.danger());
                    } else {
                        say("Could not open your data: " + c.getMessage(), Theme.danger());
                    }
                }
            }
        }.execute();
    }

    private void doReset() {
        String user = String.valueOf(userBox.getSelectedItem());
        String p1 = new String(pass.getPassword());
        // The password rules are checked first, and the match with the confirm field only once
        // they pass, so the user sees one error at a time.
        String err = PasswordRules.check(p1, user);
        if (err == null && !p1.equals(new String(confirm.getPassword()))) err = "The two passwords do not match.";
        if (err != null) { say(err, Theme.danger()); return; }

        reset.setEnabled(false);
        say("Working...", Theme.muted());
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                // A false result becomes an exception, so done reports it through the same path as
                // any other failure.
                if (!UserHandler.resetPassword(user, p1.toCharArray()))
                    throw new Exception("Could not set the password.");
                AuditHandler.log(user, "PASSWORD_RESET", "Reset with the recovery code");
                // hand out a fresh recovery code
                String newRecovery = Vault.regenerateRecovery();
                // The vault is locked after the new code is made, so the user must sign in
                // normally with the new password.
                Vault.lock();
                return newRecovery;
            }
            @Override protected void done() {
                reset.setEnabled(true);
                try {
                    String newRecovery = get();
                    // The new recovery code is shown before the success message and before the
                    // dialog closes.
                    RecoveryCodeDialog.show(ForgotPasswordDialog.this, newRecovery);
                    JOptionPane.showMessageDialog(ForgotPasswordDialog.this,
                            "Password changed. You can now sign in with the new password.");
                    dispose();
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                catch (ExecutionException e) { say("Something went wrong: " + e.getCause().getMessage(), Theme.danger()); }
            }
        }.execute();
    }
}
