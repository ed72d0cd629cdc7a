/*
 * Hosts the sign-in panel in a fixed-size window that exits the program when closed. On a
 * successful sign-in the panel's callback disposes this frame and opens the main window with the
 * signed-in username and role.
 */
package ui;

import javax.swing.JFrame;

import service.InventoryManager;

public class LoginFrame extends JFrame {

    public LoginFrame(InventoryManager manager) {
        this(manager, null);
    }

    public LoginFrame(InventoryManager manager, String banner) {
        setTitle("Tradeza Retail OS - Sign in");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(new LoginPanel(manager, banner, (username, role) -> {
            dispose();
            new MainFrame(manager, role, username).setVisible(true);
        }));
        setSize(980, 620);
        setResizable(false);
        setLocationRelativeTo(null);
    }
}
