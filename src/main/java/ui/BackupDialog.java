/*
 * Modal dialog for the admin's backups: back up now into a chosen file, restore a chosen backup,
 * or export everything as CSV files into a chosen folder. The work is done by BackupHandler and
 * ReportHandler; every action that succeeds writes an audit entry and says what it wrote. After a
 * restore the caller's onRestored runs so it can reload what it shows.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import service.AuditHandler;
import service.BackupHandler;
import service.DatabaseHandler;
import service.ReportHandler;

public class BackupDialog extends JDialog {

    /**
     * Called only after a restore succeeds, once the success message has been closed, so the owner
     * can reload what it shows from the restored data.
     */
    private final Runnable onRestored;

    public BackupDialog(Window owner, Runnable onRestored) {
        super(owner, "Backup", Dialog.ModalityType.APPLICATION_MODAL);
        this.onRestored = onRestored;

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(new EmptyBorder(18, 22, 8, 22));
        // Each row pairs a bold title and a wrapped description with one button whose click runs
        // the given method on the event thread.
        content.add(row("Back up now", "Saves an encrypted copy of all your data. It opens only with this installation.",
                "Back up now...", this::backupNow));
        content.add(row("Restore a backup", "Replaces all current data with a backup. A copy of the current data is kept first.",
                "Restore...", this::restore));
        content.add(row("Export everything for Excel", "Writes products, sales and stock history as CSV files. They are NOT encrypted.",
                "Export...", this::exportAll));

        JButton close = Theme.button("Close");
        close.addActionListener(e -> dispose());
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bar.add(close);

        add(content, BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private JPanel row(String title, String text, String action, Runnable run) {
        JPanel words = new JPanel();
        words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
        words.add(Theme.label(title, Font.BOLD, 14, Theme.text()));
        // The HTML body width makes the description wrap at 330 pixels instead of staying on one
        // line, and pack then sizes the dialog around that width.
        words.add(Theme.label("<html><body style='width:330px'>" + text + "</body></html>", Font.PLAIN, 12, Theme.muted()));
        JButton b = Theme.button(action);
        b.addActionListener(e -> run.run());
        JPanel button = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        button.add(b);
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setBorder(new EmptyBorder(0, 0, 14, 0));
        row.add(words, BorderLayout.CENTER);
        row.add(button, BorderLayout.EAST);
        return row;
    }

    private void backupNow() {
        JFileChooser fc = new JFileChooser(BackupHandler.backupFolder());
        // Preselecting the suggested name inside the backup folder means pressing Save without
        // typing writes the backup there.
        fc.setSelectedFile(new File(BackupHandler.backupFolder(), BackupHandler.suggestedName()));
        // Cancelling or closing the chooser returns without writing anything or adding an audit
        // entry.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        try {
            BackupHandler.backupTo(f);
            // The audit entry is written only when backupTo returns without throwing, and it
            // records just the file name, while the message shows the full path.
            AuditHandler.log("BACKUP", "Backup saved to " + f.getName());
            JOptionPane.showMessageDialog(this, "Backup saved to:\n" + f.getAbsolutePath());
        } catch (IOException ex) {
            error("Could not save the backup:\n" + ex.getMessage());
        }
    }

    private void restore() {
        JFileChooser fc = new JFileChooser(BackupHandler.backupFolder());
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // A non-null result is the text of the problem with the file; it is checked before the
        // confirmation, so an unusable file never reaches the question.
        String problem = BackupHandler.check(f);
        if (problem != null) { error(problem); return; }
        // Any answer but Yes, including closing the question, leaves the current data untouched.
        if (JOptionPane.showConfirmDialog(this,
                "Replace ALL current data with the backup \"" + f.getName() + "\"?",
                "Restore backup", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
        try {
            // restoreFrom returns the file that holds the data from before the restore; its name
            // goes into the audit entry and its full path into the message.
            File safety = BackupHandler.restoreFrom(f);
            AuditHandler.log("RESTORE", "Restored " + f.getName() + ", previous data kept in " + safety.getName());
            JOptionPane.showMessageDialog(this, "Backup restored.\n\nThe data from before the restore was saved as:\n"
                    + safety.getAbsolutePath());
            // The modal message blocks until it is closed, so the caller reloads only after the
            // user has seen where the old data was kept.
            onRestored.run();
        } catch (IOException ex) {
            // On failure neither the audit entry nor onRestored runs.
            error("Could not restore the backup:\n" + ex.getMessage());
        }
    }

    private void exportAll() {
        // This chooser starts in its default folder, not the backup folder, and accepts only
        // folders, so the selected file is the target directory.
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Choose a folder for the CSV files");
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File dir = fc.getSelectedFile();
        try {
            StringBuilder names = new StringBuilder();
            // The data is loaded fresh from DatabaseHandler, and each written file's name is
            // appended on its own indented line for the message.
            for (File f : ReportHandler.exportAllToCsvBundle(dir, DatabaseHandler.loadAll())) {
                names.append("\n  ").append(f.getName());
            }
            // Only the folder's name is logged, while the message shows its full path.
            AuditHandler.log("EXPORT", "CSV bundle to " + dir.getName());
            JOptionPane.showMessageDialog(this, "Saved in " + dir.getAbsolutePath() + ":" + names
                    + "\n\nNote: these files are NOT encrypted. Keep them somewhere safe.");
        } catch (IOException ex) {
            error("Could not export:\n" + ex.getMessage());
        }
    }

    private void error(String msg) {
        // Every failure of the three actions is shown the same way, as an error titled "Backup",
        // and the dialog stays open.
        JOptionPane.showMessageDialog(this, msg, "Backup", JOptionPane.ERROR_MESSAGE);
    }
}
