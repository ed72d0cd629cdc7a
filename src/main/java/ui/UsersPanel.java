/*
 * Lists the user accounts from UserHandler.listUsers in a read-only table with their role and
 * credential state, and lets the admin add a user or reset the selected user's password. Adding
 * checks the name and password with PasswordRules, creates the account and writes an audit entry;
 * the reset goes through ResetPasswordDialog. The table is rebuilt after each action.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import service.AuditHandler;
import service.PasswordRules;
import service.UserHandler;

/** The user accounts. Admins only; the menu doesn't show this page to anyone else. */
public class UsersPanel extends JPanel {

    private final DefaultTableModel model;
    private final JTable table;

    public UsersPanel() {
        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));

        JButton add = Theme.primaryButton("+  Add user");
        JButton reset = Theme.button("Reset password");
        add.addActionListener(e -> addUserDialog());
        reset.addActionListener(e -> resetSelected());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        actions.setOpaque(false);
        actions.add(reset);
        actions.add(add);
        add(Theme.pageHeader("Users", "Who can sign in, and what they may do", actions), BorderLayout.NORTH);

        model = new DefaultTableModel(new String[]{"Username", "Role", "Password"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        table = new JTable(model);
        Theme.styleTable(table);

        Theme.RoundedPanel card = new Theme.RoundedPanel(new BorderLayout());
        card.setBorder(new EmptyBorder(8, 8, 8, 8));
        card.add(Theme.scroll(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);

        refresh();
    }

    private void refresh() {
        model.setRowCount(0);
        for (String[] u : UserHandler.listUsers()) model.addRow(u);
    }

    /** Checks and creates the account; returns the message to show, or null once it is made. */
    String addUser(String username, char[] password, char[] confirmation, String role) {
        String name = UserHandler.norm(username);
        String err = PasswordRules.checkUsername(name);
        if (err == null) err = PasswordRules.check(new String(password), name);
        if (err == null && !Arrays.equals(password, confirmation)) err = "The two passwords do not match.";
        if (err != null) return err;
        if (!UserHandler.createUser(name, new String(password), role)) return "That username is already taken.";
        AuditHandler.log("USER_ADDED", name + " (" + role + ")");
        refresh();
        return null;
    }

    private void addUserDialog() {
        JTextField name = new JTextField(16);
        JPasswordField pass = new JPasswordField(16);
        JPasswordField confirm = new JPasswordField(16);
        // "cashier" has no admin rights: the program only ever tests for "admin".
        JComboBox<String> role = new JComboBox<>(new String[]{"cashier", "admin"});
        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.add(new JLabel("Username:"));         form.add(name);
        form.add(new JLabel("Password:"));         form.add(pass);
        form.add(new JLabel("Confirm password:")); form.add(confirm);
        form.add(new JLabel("Role:"));             form.add(role);
        // The form is shown again with what was typed until the account is made or the admin cancels.
        while (JOptionPane.showConfirmDialog(this, form, "Add user", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            String err = addUser(name.getText(), pass.getPassword(), confirm.getPassword(),
                    String.valueOf(role.getSelectedItem()));
            if (err == null) {
                JOptionPane.showMessageDialog(this, "User \"" + UserHandler.norm(name.getText()) + "\" added.");
                return;
            }
            JOptionPane.showMessageDialog(this, err, "Invalid input", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void resetSelected() {
        int row = table.getSelectedRow();
        if (row == -1) { JOptionPane.showMessageDialog(this, "Please select a user first."); return; }
        new ResetPasswordDialog(SwingUtilities.getWindowAncestor(this), (String) model.getValueAt(row, 0)).setVisible(true);
        refresh();
    }
}
