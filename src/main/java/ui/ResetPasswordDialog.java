/*
 * Modal dialog that sets a new password for the named user without asking for the old one. The new
 * value must pass PasswordRules.check and match the confirmation field before
 * UserHandler.resetPassword is called. A successful reset is written to the audit log and closes
 * the dialog; any failure keeps it open for another try.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import service.AuditHandler;
import service.PasswordRules;
import service.UserHandler;

/**
 * Sets a NEW password for another user. There is no "current password"
 * field here.
 */
public class ResetPasswordDialog extends JDialog {

    private final String username;
    private JPasswordField pass = new JPasswordField(16);
    private JPasswordField confirm = new JPasswordField(16);

    public ResetPasswordDialog(Window owner, String username) {
        // APPLICATION_MODAL blocks every other window of the application until this dialog is
        // disposed.
        super(owner, "Reset password: " + username, Dialog.ModalityType.APPLICATION_MODAL);
        this.username = username;

        JPanel form = new JPanel(new GridLayout(2, 2, 10, 10));
        form.setBorder(BorderFactory.createEmptyBorder(18, 20, 8, 20));
        form.add(new JLabel("New password:")); form.add(pass);
        form.add(new JLabel("Confirm password:")); form.add(confirm);

        JLabel note = Theme.label(
                "<html>Their old password will stop working immediately.</html>",
                Font.PLAIN, 12, Theme.muted());
        note.setBorder(BorderFactory.createEmptyBorder(0, 20, 6, 20));

        JButton ok = Theme.primaryButton("Set password");
        JButton cancel = Theme.button("Cancel");
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bar.add(ok); bar.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(note, BorderLayout.NORTH);
        south.add(bar, BorderLayout.SOUTH);

        add(form, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        ok.addActionListener(e -> save());
        cancel.addActionListener(e -> dispose());
        // Pressing Enter in either field triggers save as if Set password had been clicked.
        getRootPane().setDefaultButton(ok);

        pack();
        setLocationRelativeTo(owner);
    }

    private void save() {
        String p = new String(pass.getPassword());
        // A null result means the rules accept the password; any other value is the message shown
        // to the user.
        String err = PasswordRules.check(p, username);
        // The match check runs only after the rules pass, so a rule error is reported before a
        // mismatch.
        if (err == null && !p.equals(new String(confirm.getPassword()))) {
            err = "The two passwords do not match.";
        }
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, "Invalid input", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The reset runs on the event thread and blocks it, so the wait cursor is the only sign of
        // progress; it is restored before any message box appears.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean ok = UserHandler.resetPassword(username, p.toCharArray());
        setCursor(Cursor.getDefaultCursor());
        if (ok) {
            // Logged only on success; a failed reset shows an error and leaves the dialog open.
            AuditHandler.log("PASSWORD_RESET", "Reset password for " + username);
            JOptionPane.showMessageDialog(this, "New password set for \"" + username + "\".");
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Could not set the password.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
