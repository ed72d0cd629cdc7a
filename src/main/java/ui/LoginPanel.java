/*
 * Builds the sign-in form and runs each attempt in a fixed order: check the lockout, require both
 * fields, then unlock the vault and begin a session on a SwingWorker so the event thread stays
 * responsive. The worker's done step runs back on the event thread. It re-enables the button and
 * wipes the password characters. It then either reports success to LoginGuard and hands the
 * username and role to onSuccess, or records the failure and shows a lockout wait or the tries
 * left. The status label also shows the optional prefill message passed in by the caller.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import service.InventoryManager;
import service.LoginGuard;
import service.Session;
import service.UserHandler;
import service.Vault;

/**
 * The sign-in form as a single solid card.
 */
public class LoginPanel extends JPanel {

    private final InventoryManager manager;
    /**
     * Receives the normalized username and the role returned by Session.begin, on the event
     * thread, only after LoginGuard.success has been called.
     */
    private final BiConsumer<String, String> onSuccess;

    private final JTextField userField = new JTextField();
    private final JPasswordField passField = new JPasswordField();
    private final JButton signIn = Theme.primaryButton("Sign in");
    /**
     * The single space gives the label a line height from the start, so the form does not shift
     * when the first message appears.
     */
    private final JLabel status = new JLabel(" ");

    public LoginPanel(InventoryManager manager, String prefill, BiConsumer<String, String> onSuccess) {
        this.manager = manager;
        this.onSuccess = onSuccess;
        setLayout(new BorderLayout());

        userField.putClientProperty("JTextField.placeholderText", "Your username");
        passField.putClientProperty("JTextField.placeholderText", "Your password");
        passField.putClientProperty("JPasswordField.showRevealButton", true);

        signIn.setPreferredSize(new Dimension(380, 42));
        signIn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        signIn.setAlignmentX(LEFT_ALIGNMENT);
        signIn.addActionListener(e -> attempt());

        JButton forgot = Theme.button("Forgot password?");
        forgot.putClientProperty("JButton.buttonType", "borderless");
        forgot.setForeground(Theme.accent());
        forgot.setAlignmentX(LEFT_ALIGNMENT);
        forgot.addActionListener(e -> new ForgotPasswordDialog(SwingUtilities.getWindowAncestor(this)).setVisible(true));

        status.setFont(Theme.font(Font.PLAIN, 13));
        status.setAlignmentX(LEFT_ALIGNMENT);
        status.setBorder(new EmptyBorder(0, 0, 12, 0));
        // A null prefill leaves the blank status; any other text is shown in the muted colour
        // rather than as an error.
        if (prefill != null) setStatus(prefill, Theme.muted());

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.add(AuthLayout.field("Username", userField));
        form.add(AuthLayout.field("Password", passField));
        form.add(status);
        form.add(signIn);
        form.add(Box.createVerticalStrut(8));
        form.add(forgot);

        add(AuthLayout.build("Welcome back", "Sign in to open your inventory.", form), BorderLayout.CENTER);

        // Enter in the password field submits, the same as the button; Enter in the username field
        // only moves focus to the password.
        passField.addActionListener(e -> attempt());
        userField.addActionListener(e -> passField.requestFocusInWindow());
    }

    private void setStatus(String html, Color color) {
        // The fixed body width makes long messages wrap at 350 pixels instead of widening the
        // card.
        status.setText("<html><body style='width:350px'>" + html + "</body></html>");
        status.setForeground(color);
    }

    private static String waitText(long s) {
        // From 60 seconds up, the wait is rounded up to whole minutes: 61 s gives (61+59)/60 = 2,
        // 120 s also gives 2, and 45 s stays "45 seconds".
        return s >= 60 ? ((s + 59) / 60) + " minute(s)" : s + " seconds";
    }

    private void attempt() {
        // Enter in the password field still calls this while a sign-in runs.
        if (!signIn.isEnabled()) return;
        // 1) Is the login locked due to too many wrong attempts?
        long wait = LoginGuard.secondsLocked();
        if (wait > 0) {
            setStatus("Too many wrong attempts. Please wait " + waitText(wait) + " and try again.", Theme.danger());
            return;
        }

        String user = UserHandler.norm(userField.getText());
        char[] pw = passField.getPassword();
        // The emptiness check runs on the normalized name, so input that UserHandler.norm turns
        // into an empty string is rejected here without counting as a failed attempt.
        if (user.isEmpty() || pw.length == 0) {
            setStatus("Enter your username and password.", Theme.danger());
            return;
        }

        // unlock off the EDT, then resolve the session
        signIn.setEnabled(false);
        // The button stays disabled until done runs, so a second click cannot start a second
        // worker for the same attempt.
        setStatus("Signing in...", Theme.muted());
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                Vault.unlock(user, pw);
                String role = Session.begin(manager, user);
                // A null role turns into a BadCredentialsException after relocking the vault, so a
                // missing account counts toward the lockout like a wrong password.
                if (role == null) {
                    Vault.lock();
                    throw new Vault.BadCredentialsException("This account no longer exists.");
                }
                return role;
            }
            @Override protected void done() {
                signIn.setEnabled(true);
                // The array is filled on every outcome; by this point doInBackground has finished
                // with it.
                Arrays.fill(pw, '0'); // wipe the raw password from memory
                try {
                    String role = get();
                    LoginGuard.success();
                    onSuccess.accept(user, role);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // Any failed attempt clears the password field, so the next attempt starts
                    // with an empty field.
                    passField.setText("");
                    Throwable cause = e.getCause();
                    if (cause instanceof Vault.BadCredentialsException) {
                        LoginGuard.failed();
                        // The lockout is read again after recording the failure, so the failure
                        // that triggers a lock shows the wait time instead of a tries-left count.
                        long locked = LoginGuard.secondsLocked();
                        if (locked > 0) {
                            setStatus("Wrong username or password. Please wait "
                                    + waitText(locked) + " before trying again.", Theme.danger());
                        } else {
                            setStatus("Wrong username or password. " + LoginGuard.triesLeft()
                                    + " tries left before a short wait.", Theme.danger());
                        }
                    } else {
                        // Errors other than bad credentials are shown with their message and are
                        // not passed to LoginGuard.failed.
                        setStatus("Could not open your data: " + cause.getMessage(), Theme.danger());
                    }
                }
            }
        }.execute();
    }
}
