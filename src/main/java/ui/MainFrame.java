/*
 * Hosts the navigation shell after login and signs the user out either through the shell's logout
 * callback or when a periodic check finds no input for the idle limit. A global AWT listener
 * stamps lastActivity on mouse and key events in any window, and a Swing timer compares the
 * current time against it. Logout undoes both, closes every window, ends the session and opens a
 * fresh login frame.
 */
package ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;

import javax.swing.JFrame;
import javax.swing.Timer;

import service.InventoryManager;
import service.Session;

/**
 * The application window shown after login. Wraps the {@link AppShell} navigation shell, ends the
 * session on logout or after 10 minutes of inactivity.
 */
public class MainFrame extends JFrame {

    private static final long IDLE_LIMIT_MS = 10 * 60 * 1000L; // 10 minutes
    private final InventoryManager manager;

    /**
     * Starts at construction time, so the idle countdown begins when the frame is built even
     * before any input.
     */
    private volatile long lastActivity = System.currentTimeMillis();
    private final AWTEventListener activityListener = e -> lastActivity = System.currentTimeMillis();
    private final Timer idleTimer;

    public MainFrame(InventoryManager manager, String role, String username) {
        this.manager = manager;
        setTitle("Tradeza Retail OS & Inventory");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1050, 700));
        setSize(1320, 800);
        setLocationRelativeTo(null);

        setContentPane(new AppShell(manager, role, username, () -> logout(null, "Signed out")));

        // Track any input so we can detect inactivity app-wide.
        Toolkit.getDefaultToolkit().addAWTEventListener(activityListener,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        // The check runs every 15 seconds, so an idle sign-out happens between 10:00 and about
        // 10:15 after the last input.
        idleTimer = new Timer(15_000, e -> {
            if (System.currentTimeMillis() - lastActivity > IDLE_LIMIT_MS) {
                logout("You were signed out after 10 minutes of inactivity.", "Signed out (inactive)");
            }
        });
        idleTimer.start();
    }

    /** Tear everything down and return to the sign-in screen. */
    private void logout(String message, String endReason) {
        // The timer and listener are removed first so the timer cannot trigger a second logout
        // while teardown is in progress.
        idleTimer.stop();
        Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
        for (Window w : Window.getWindows()) if (w != this) w.dispose(); // close any other open windows
        dispose();
        // A manual logout passes a null message, so the new login form shows no status text; the
        // idle path passes a notice that appears there.
        Session.end(manager, endReason);
        new LoginFrame(manager, message).setVisible(true);
    }
}
