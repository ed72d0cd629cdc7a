/*
 * The look of every screen, on FlatLaf. setDark installs the light or dark FlatLaf look and
 * restyles the windows already open; the colour methods answer for the current mode on every call.
 * The helpers build the labels, buttons, tables, cards and page headers the panels are made of, and
 * the nested classes are the cards, the rows of a scrolling page and the status cell of the
 * products table.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

public class Theme {

    private static boolean dark;

    // Chart and badge colours; the charts cycle through them.
    public static final Color[] PALETTE = {
            new Color(0x2563EB), new Color(0x10B981), new Color(0xF59E0B), new Color(0x8B5CF6),
            new Color(0xEF4444), new Color(0x14B8A6), new Color(0xEC4899)
    };

    public static void setDark(boolean on) {
        dark = on;
        if (on) FlatDarkLaf.setup(); else FlatLightLaf.setup();
        FlatLaf.updateUI();      // restyle the windows that are already open
    }

    public static boolean isDark() { return dark; }

    private static Color pick(int light, int darkRgb) { return new Color(dark ? darkRgb : light); }

    public static Color bg()           { return pick(0xF3F5F9, 0x1B1E24); }
    public static Color card()         { return pick(0xFFFFFF, 0x262A32); }
    public static Color text()         { return pick(0x1F2937, 0xE5E7EB); }
    public static Color muted()        { return pick(0x6B7280, 0x9CA3AF); }
    public static Color accent()       { return pick(0x2563EB, 0x3B82F6); }
    public static Color ok()           { return pick(0x16A34A, 0x22C55E); }
    public static Color warn()         { return pick(0xD97706, 0xF59E0B); }
    public static Color danger()       { return pick(0xDC2626, 0xF87171); }
    public static Color sidebar()      { return pick(0x0F172A, 0x111318); }
    public static Color sidebarText()  { return pick(0xCBD5E1, 0xC4C9D2); }
    public static Color sidebarMuted() { return pick(0x94A3B8, 0x7C8595); }
    public static Color sidebarHover() { return pick(0x1E293B, 0x23272F); }

    public static Font font(int style, int size) {
        return new Font(Font.SANS_SERIF, style, size);
    }

    public static JLabel label(String text, int style, int size, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font(style, size));
        l.setForeground(color);
        return l;
    }

    public static JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(font(Font.PLAIN, 13));
        b.setFocusPainted(false);
        return b;
    }

    public static JButton primaryButton(String text) {
        return filled(text, accent());
    }

    public static JButton dangerButton(String text) {
        return filled(text, danger());
    }

    private static JButton filled(String text, Color fill) {
        JButton b = button(text);
        b.setFont(font(Font.BOLD, 13));
        b.setBackground(fill);
        b.setForeground(Color.WHITE);
        return b;
    }

    public static void styleTable(JTable t) {
        t.setRowHeight(30);
        t.setFont(font(Font.PLAIN, 13));
        t.setBackground(card());
        t.setForeground(text());
        t.setGridColor(pick(0xE5E7EB, 0x363B45));
        t.setShowVerticalLines(false);
        t.setFillsViewportHeight(true);
        t.getTableHeader().setFont(font(Font.BOLD, 13));
        t.getTableHeader().setReorderingAllowed(false);
    }

    public static JScrollPane scroll(Component c) {
        JScrollPane s = new JScrollPane(c);
        s.setBorder(BorderFactory.createEmptyBorder());
        s.getViewport().setBackground(card());
        return s;
    }

    // A card with a bold title over its content.
    public static JComponent section(String title, JComponent content) {
        RoundedPanel card = new RoundedPanel(new BorderLayout(0, 10));
        card.setBorder(new EmptyBorder(16, 18, 16, 18));
        card.add(label(title, Font.BOLD, 15, text()), BorderLayout.NORTH);
        card.add(content, BorderLayout.CENTER);
        return card;
    }

    // Title and subtitle on the left, optional actions on the right.
    public static JComponent pageHeader(String title, String subtitle, JComponent right) {
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(label(title, Font.BOLD, 24, text()));
        titles.add(label(subtitle, Font.PLAIN, 14, muted()));
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setOpaque(false);
        header.add(titles, BorderLayout.WEST);
        if (right != null) header.add(right, BorderLayout.EAST);
        return header;
    }

    /** A card: a rounded fill in the card colour of the current mode. */
    public static class RoundedPanel extends JPanel {
        public RoundedPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(card());
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            g2.dispose();
        }
    }

    /** One row of a ScrollBody: asks for no width of its own, so the row follows the page's width. */
    public static class Row extends JPanel {
        public Row(JComponent content) {
            super(new BorderLayout());
            setOpaque(false);
            add(content, BorderLayout.CENTER);
        }

        @Override public Dimension getPreferredSize() { return new Dimension(0, super.getPreferredSize().height); }
        @Override public Dimension getMinimumSize()   { return new Dimension(0, super.getMinimumSize().height); }
    }

    /** A page inside a JScrollPane that takes the viewport's width and scrolls only up and down. */
    public static class ScrollBody extends JPanel implements Scrollable {
        public ScrollBody(LayoutManager layout) {
            super(layout);
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return r.height; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** Colours the products table's status cell: "Out" red, "Low" amber, anything else green. */
    public static class StatusRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                       boolean focused, int row, int column) {
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            setFont(font(Font.BOLD, 13));
            setForeground("Out".equals(value) ? danger() : "Low".equals(value) ? warn() : ok());
            return this;
        }
    }
}
