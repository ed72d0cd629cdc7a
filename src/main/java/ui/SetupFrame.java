/*
 * Hosts SetupPanel in a fixed-size window that exits the program when closed.
 */
package ui;

import javax.swing.JFrame;

import service.InventoryManager;

/**
 * Window that shows {@link SetupPanel} and opens {@link MainFrame} once setup succeeds.
 */
public class SetupFrame extends JFrame {

    public SetupFrame(InventoryManager manager, boolean migrating) {
        setTitle("Inventory Management System - Setup");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // On success the setup window is disposed first, then MainFrame opens with the role and
        // username in its own argument order.
        setContentPane(new SetupPanel(manager, migrating, (username, role) -> {
            dispose();
            new MainFrame(manager, role, username).setVisible(true);
        }));
        setSize(980, 700);
        setResizable(false);
        setLocationRelativeTo(null);
    }
}
