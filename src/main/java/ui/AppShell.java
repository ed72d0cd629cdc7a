/*
 * Builds the signed-in window: a left sidebar of navigation and account buttons beside a central
 * holder that shows one page at a time. build() assembles both and then calls showPage with the
 * remembered page name, so a rebuild after a theme switch returns to the same page. Each page
 * button is registered in navs by its page name and calls showPage, which records the name,
 * highlights the matching button and swaps a newly constructed page panel into the holder. Admin
 * entries are added only when role equals "admin", and logging out is left to the callback the
 * caller passes in.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import service.DatabaseHandler;
import service.InventoryManager;

public class AppShell extends JPanel {

    private final InventoryManager manager;
    private final String role;
    private final String username;
    private final Runnable onLogout;

    /**
     * Page buttons by page name, in sidebar order; only buttons made through nav() are here, so
     * Backup, Change password, the theme toggle and Log out are never highlighted.
     */
    private final Map<String, NavButton> navs = new LinkedHashMap<>();
    /**
     * Created in build(), so showPage must not run before build has set it.
     */
    private JPanel contentHolder;
    /**
     * Survives rebuilds, which is how build() reopens the same page; starts on the dashboard.
     */
    private String current = "Dashboard";

    public AppShell(InventoryManager manager, String role, String username,
                    Runnable onLogout) {
        this.manager = manager;
        this.role = role;
        this.username = username;
        this.onLogout = onLogout;
        // Builds immediately, so the panel is complete once the constructor returns.
        build();
    }

    private void build() {
        // Clearing both the components and the map lets build() run again without stacking a
        // second sidebar or highlighting buttons that are no longer shown.
        removeAll();
        navs.clear();
        setLayout(new BorderLayout());

        // The sidebar fills navs before showPage runs below, so the current page's button can be
        // highlighted.
        add(buildSidebar(), BorderLayout.WEST);

        contentHolder = new JPanel(new BorderLayout());
        contentHolder.setBackground(Theme.bg());
        add(contentHolder, BorderLayout.CENTER);

        // Recreates the current page so it picks up the theme that is active now.
        showPage(current);
        // Components are replaced after the panel may already be visible, so layout and painting
        // must be refreshed.
        revalidate();
        repaint();
    }

    private JPanel buildSidebar() {
        JPanel sb = new JPanel();
        sb.setBackground(Theme.sidebar());
        sb.setLayout(new BoxLayout(sb, BoxLayout.Y_AXIS));
        // Only the width matters here; BorderLayout.WEST stretches the sidebar to the full height.
        sb.setPreferredSize(new Dimension(236, 100));
        sb.setBorder(new EmptyBorder(0, 0, 12, 0));

        JPanel brand = new JPanel(new BorderLayout(12, 0));
        brand.setOpaque(false);
        brand.setBorder(new EmptyBorder(20, 18, 14, 14));
        // The height cap stops the vertical BoxLayout from stretching this row into the spare
        // space.
        brand.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
        brand.setAlignmentX(LEFT_ALIGNMENT);
        brand.add(new Badge("T", new Color(13, 71, 161), 38), BorderLayout.WEST);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Tradeza", Font.BOLD, 17, Color.WHITE));
        titles.add(Theme.label("Retail OS & Inventory", Font.PLAIN, 12, Theme.sidebarMuted()));
        brand.add(titles, BorderLayout.CENTER);
        sb.add(brand);

        // Navigation, grouped into sections and filtered by the user's role.
        sb.add(section("OVERVIEW"));
        sb.add(nav("Dashboard"));
        sb.add(section("INVENTORY"));
        sb.add(nav("Products"));
        sb.add(nav("Stock Movements"));
        sb.add(section("OPERATIONS"));
        sb.add(nav("Sales"));
        sb.add(section("ANALYTICS"));
        sb.add(nav("Reports"));
        // Exact, case-sensitive match; any other role value hides the whole admin section.
        if (role.equals("admin")) {
            sb.add(section("ADMIN"));
            sb.add(nav("Users"));
            sb.add(nav("Audit Log"));
            sb.add(nav("Settings"));
            // Not registered through nav(), so it opens a dialog without changing the page or the
            // highlight.
            NavButton bk = new NavButton("Backup");
            bk.addActionListener(e -> openBackup());
            sb.add(bk);
        }
        // Glue takes the leftover height, pushing the user block and account buttons to the
        // bottom.
        sb.add(Box.createVerticalGlue());

        // who is signed in
        JPanel me = new JPanel(new BorderLayout(12, 0));
        me.setOpaque(false);
        me.setBorder(new EmptyBorder(12, 18, 8, 14));
        me.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        me.setAlignmentX(LEFT_ALIGNMENT);
        // Avatar letter: "admin" gives "A"; an empty name gives "?".
        String ini = username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase();
        me.add(new Badge(ini, Theme.PALETTE[3], 36), BorderLayout.WEST);
        JPanel meText = new JPanel();
        meText.setOpaque(false);
        meText.setLayout(new BoxLayout(meText, BoxLayout.Y_AXIS));
        meText.add(Theme.label(username, Font.BOLD, 14, Color.WHITE));
        meText.add(Theme.label(role, Font.PLAIN, 12, Theme.sidebarMuted()));
        me.add(meText, BorderLayout.CENTER);
        sb.add(me);

        NavButton changePw = new NavButton("Change password");
        changePw.addActionListener(e -> new ChangePasswordDialog(SwingUtilities.getWindowAncestor(this), username).setVisible(true));
        // The label names the mode a click switches to; it is set only when the sidebar is built,
        // and build() below refreshes it.
        NavButton darkToggle = new NavButton(Theme.isDark() ? "Light mode" : "Dark mode");
        darkToggle.addActionListener(e -> {
            Theme.setDark(!Theme.isDark());
            build(); // rebuild so the sidebar and the current page switch theme together
        });
        NavButton logout = new NavButton("Log out");
        logout.addActionListener(e -> onLogout.run());
        sb.add(changePw);
        sb.add(darkToggle);
        sb.add(logout);
        return sb;
    }

    private JComponent section(String title) {
        JLabel l = Theme.label(title, Font.BOLD, 11, Theme.sidebarMuted());
        l.setBorder(new EmptyBorder(16, 20, 6, 0));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return l;
    }

    /**
     * Creates a page button, wires it to showPage with its name, and records it so showPage can
     * toggle its highlight.
     */
    private NavButton nav(String name) {
        NavButton b = new NavButton(name);
        b.addActionListener(e -> showPage(name));
        navs.put(name, b);
        return b;
    }

    private void openBackup() {
        // The callback reloads the manager from DatabaseHandler.loadAll() and then recreates the
        // current page so it shows the reloaded data.
        new BackupDialog(SwingUtilities.getWindowAncestor(this), () -> {
            manager.reload(DatabaseHandler.loadAll());
            showPage(current);
        }).setVisible(true);
    }

    private void showPage(String name) {
        current = name;
        // Exactly one button is highlighted when name is a registered page; an unregistered name
        // leaves none highlighted.
        for (Map.Entry<String, NavButton> e : navs.entrySet())
            e.getValue().setSelectedNav(e.getKey().equals(name));

        JPanel page;
        // "Dashboard" and any unknown name fall to the default, and a new panel is built on every
        // call, so a page keeps no state between visits.
        switch (name) {
            case "Products" -> page = new ProductsPanel(manager, role, username);
            case "Stock Movements" -> page = new MovementsPanel();
            case "Sales" -> page = new SalesPanel(manager, username);
            case "Reports" -> page = new ReportsPanel(manager);
            case "Users" -> page = new UsersPanel();
            case "Audit Log" -> page = new AuditPanel();
            case "Settings" -> page = new SettingsPanel();
            default -> page = new DashboardPanel(manager);
        }
        // The previous page is removed first so the CENTER slot holds only the new one.
        contentHolder.removeAll();
        contentHolder.add(page, BorderLayout.CENTER);
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    /** sidebar navigation button drawn with a hover / selected accent. */
    static class NavButton extends JButton {
        /**
         * Kept apart from JButton's own selection state and changed only through setSelectedNav.
         */
        private boolean selected;

        NavButton(String text) {
            super(text);
            setHorizontalAlignment(LEFT);
            setFocusPainted(false);
            // With no filled content area and no opacity, the rounded shape drawn in
            // paintComponent is the button's only background.
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setFont(Theme.font(Font.PLAIN, 14));
            setForeground(Theme.sidebarText());
            setBorder(new EmptyBorder(10, 22, 10, 12));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            setAlignmentX(LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        void setSelectedNav(boolean s) {
            selected = s;
            setForeground(s ? Color.WHITE : Theme.sidebarText());
            setFont(Theme.font(s ? Font.BOLD : Font.PLAIN, 14));
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Selected wins over hover for the colour; the shape is inset 10 px at each side and 2
            // px at top and bottom, so a 236 x 42 button gets a 216 x 38 fill starting at (10, 2).
            if (selected || getModel().isRollover()) {
                // Drawing on a copy keeps the antialiasing hint from reaching the text painted by
                // super below.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(selected ? Theme.accent() : Theme.sidebarHover());
                g2.fillRoundRect(10, 2, getWidth() - 20, getHeight() - 4, 10, 10);
                g2.dispose();
            }
            // Called after the fill so the label text lands on top of it.
            super.paintComponent(g);
        }
    }

    /** rounded letter badge with a coloured fill - used for the logo and avatar. */
    static class Badge extends JComponent {
        private final String text;
        private final Color color;
        private final int size;

        /**
         * The badge always paints a size x size square from the top-left corner, whatever bounds
         * the layout gives it.
         */
        Badge(String text, Color color, int size) {
            this.text = text;
            this.color = color;
            this.size = size;
            setPreferredSize(new Dimension(size, size));
            setMinimumSize(new Dimension(size, size));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fillRoundRect(0, 0, size, size, 12, 12);
            g2.setColor(Color.WHITE);
            // Half the badge size: 38 gives a 19 pt letter.
            g2.setFont(Theme.font(Font.BOLD, size / 2));
            FontMetrics fm = g2.getFontMetrics();
            // Centres the text: x is half the spare width, and the baseline is the top gap plus
            // the ascent; with size 38, height 22 and ascent 17, y = (38 - 22) / 2 + 17 = 25.
            g2.drawString(text, (size - fm.stringWidth(text)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }
}
