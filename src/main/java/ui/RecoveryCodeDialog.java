/*
 * Presents a recovery code in an application-modal dialog that the user can leave only through
 * Continue, which stays disabled until the confirmation checkbox is ticked. The code sits in a
 * read-only field and can be copied to the system clipboard or written to a text file of the
 * user's choosing; neither action closes the dialog. The static show method builds the dialog and
 * blocks until Continue disposes it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Shows the user their recovery code.
 *
 * The user must confirm they saved it before they can continue - closing the
 * window does nothing.
 */
public class RecoveryCodeDialog extends JDialog {

    /** @param code the recovery code to show */
    public static void show(Window parent, String code) {
        // setVisible blocks here because the dialog is modal, so show returns only after Continue
        // has been pressed.
        new RecoveryCodeDialog(parent, code).setVisible(true);
    }

    private RecoveryCodeDialog(Window parent, String code) {
        // APPLICATION_MODAL blocks input to every other window of the application while the code
        // is shown.
        super(parent, "Your recovery code", ModalityType.APPLICATION_MODAL);
        // Closing the window does nothing - they must choose the button that acknowledges they saved it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(new EmptyBorder(22, 26, 12, 26));

        JLabel heading = Theme.label("Keep this code safe", Font.BOLD, 20, Theme.text());
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel warning = Theme.label(
                "<html><body style='width:430px'>"
                + "If you ever forget your password, this code is the <b>only</b> way to get "
                + "your data back. We cannot recover it for you, because we never have your "
                + "keys.<br><br>"
                + "Write it on paper or save it on a USB stick, and keep it somewhere safe. "
                + "Do <b>not</b> keep it on this computer."
                + "</body></html>", Font.PLAIN, 13, Theme.muted());
        warning.setAlignmentX(Component.LEFT_ALIGNMENT);
        warning.setBorder(new EmptyBorder(6, 0, 14, 0));

        // Read-only but still selectable, so the code can be copied by hand as well as with the
        // Copy button.
        JTextField codeField = new JTextField(code);
        codeField.setEditable(false);
        codeField.setFont(new Font(Font.MONOSPACED, Font.BOLD, 17));
        codeField.setHorizontalAlignment(JTextField.CENTER);
        codeField.setPreferredSize(new Dimension(460, 46));
        codeField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        codeField.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton copyBtn = Theme.button("Copy");
        JButton saveBtn = Theme.button("Save to a file...");
        // Puts the code on the system clipboard with no owner to notify; the button text then
        // stays "Copied" for the rest of the dialog's life.
        copyBtn.addActionListener(e -> {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new java.awt.datatransfer.StringSelection(code), null);
            copyBtn.setText("Copied");
        });
        saveBtn.addActionListener(e -> saveToFile(code));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 10));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(copyBtn);
        actions.add(saveBtn);

        JCheckBox confirm = new JCheckBox("I have stored my recovery code in a safe place");
        confirm.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton continueBtn = Theme.primaryButton("Continue");
        continueBtn.setEnabled(false);
        // Follows the checkbox both ways, so unticking disables Continue again.
        confirm.addActionListener(e -> continueBtn.setEnabled(confirm.isSelected()));
        // dispose is the only way this dialog closes, and it ends the blocking setVisible call in
        // show.
        continueBtn.addActionListener(e -> dispose());

        content.add(heading);
        content.add(warning);
        content.add(codeField);
        content.add(actions);
        content.add(confirm);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        footer.add(continueBtn);

        add(content, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
        // pack sizes the dialog around the 460-pixel code field and the 430-pixel HTML text before
        // centring it on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    private void saveToFile(String code) {
        JFileChooser chooser = new JFileChooser();
        // Suggests a default file name; cancelling the chooser leaves nothing written.
        chooser.setSelectedFile(new File("inventory-recovery-code.txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // Files.writeString with no options creates or overwrites the chosen file, here as
            // UTF-8 text with CRLF line breaks around the code.
            Files.writeString(chooser.getSelectedFile().toPath(),
                    "Inventory Management System - recovery code\r\n\r\n"
                    + code + "\r\n\r\n"
                    + "Keep this file OFF this computer (for example on a USB stick).\r\n",
                    StandardCharsets.UTF_8);
            JOptionPane.showMessageDialog(this,
                    "Saved. Now move it to a USB stick or print it,\n"
                    + "and delete it from this computer.");
        } catch (Exception e) {
            // On failure the message is shown and the dialog stays open, so the user can try again
            // or copy the code instead.
            JOptionPane.showMessageDialog(this, "Could not save: " + e.getMessage(),
                    "Save failed", JOptionPane.ERROR_MESSAGE);
        }
    }
}
