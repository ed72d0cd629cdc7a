/*
 * Modal dialog in which the signed-in user changes their own password. The new value must pass
 * PasswordRules.check and match the confirmation field; UserHandler.changePassword then checks the
 * current password and replaces the user's slot. A successful change is written to the audit log
 * and closes the dialog; any failure keeps it open for another try.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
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

public class ChangePasswordDialog extends JDialog {

    private final String username;
    /**
     * The three fields sit in a three-by-two grid with their labels.
     */
    private JPasswordField current = new JPasswordField(16);
    private JPasswordField pass = new JPasswordField(16);
    private JPasswordField confirm = new JPasswordField(16);

    public ChangePasswordDialog(Window owner, String username) {
        super(owner, "Change password", Dialog.ModalityType.APPLICATION_MODAL);
        this.username = username;

        JPanel form = new JPanel(new GridLayout(3, 2, 10, 10));
        form.setBorder(BorderFactory.createEmptyBorder(18, 20, 8, 20));
        form.add(new JLabel("Current password:")); form.add(current);
        form.add(new JLabel("New password:"));     form.add(pass);
        form.add(new JLabel("Confirm password:")); form.add(confirm);

        JButton ok = Theme.primaryButton("Change password");
        JButton cancel = Theme.button("Cancel");
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bar.add(ok); bar.add(cancel);

        add(form, BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);

        ok.addActionListener(e -> save());
        cancel.addActionListener(e -> dispose());
        // Enter in any field presses the change button.
        getRootPane().setDefaultButton(ok);

        pack();
        setLocationRelativeTo(owner);
    }

    private void save() {
        String p = new String(pass.getPassword());
        // The rules run before the match test, so a weak password reports the rule even when the
        // confirmation differs; the username is passed so the rules can refuse a password
        // containing it.
        String err = PasswordRules.check(p, username);
        // The confirmation is compared only after the rules pass; "Good-pass1" against
        // "Good-pass2" gives the mismatch message.
        if (err == null && !p.equals(new String(confirm.getPassword()))) {
            err = "The two passwords do not match.";
        }
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, "Invalid input", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // changePassword runs on the event thread, so the wait cursor shows while it works and is
        // reset before any message appears.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean ok = UserHandler.changePassword(username, current.getPassword(), p.toCharArray());
        setCursor(Cursor.getDefaultCursor());
        // A false result is reported as a wrong current password, and the dialog stays open with
        // what was typed, for another try.
        if (ok) {
            AuditHandler.log("PASSWORD_CHANGED", "Changed own password");
            JOptionPane.showMessageDialog(this, "Your password has been changed.");
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Your current password is not correct.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
