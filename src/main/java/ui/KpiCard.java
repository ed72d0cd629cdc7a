/*
 * Lays out a rounded tile as a vertical stack: a coloured dot beside a muted title, then a bold
 * value and a small note. The Dot class only paints a circle in the given tone, so a card's colour
 * is fixed at construction.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Stat tile with a colour dot, a label, a big value and one line of helper text. */
public class KpiCard extends Theme.RoundedPanel {

    public KpiCard(String title, String value, String note, Color tone) {
        super(new BorderLayout());
        setBorder(new EmptyBorder(16, 18, 16, 14));

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        // dot + title
        JPanel head = new JPanel(new BorderLayout(8, 0));
        head.setOpaque(false);
        head.add(new Dot(tone), BorderLayout.WEST);
        head.add(Theme.label(title, Font.PLAIN, 13, Theme.muted()), BorderLayout.CENTER);
        head.setAlignmentX(LEFT_ALIGNMENT);

        // The value font shrinks as the text gets longer: more than 11 characters gets 18 points,
        // 10 or 11 get 20, anything shorter 24; "$12,345.67" has 10 characters and gets 20.
        JLabel v = Theme.label(value, Font.BOLD, value.length() > 11 ? 18 : (value.length() > 9 ? 20 : 24), Theme.text());
        v.setBorder(new EmptyBorder(6, 0, 4, 0));
        v.setAlignmentX(LEFT_ALIGNMENT);

        JLabel n = Theme.label(note, Font.PLAIN, 12, Theme.muted());
        n.setAlignmentX(LEFT_ALIGNMENT);

        body.add(head);
        body.add(v);
        body.add(n);
        add(body, BorderLayout.CENTER);
    }

    private static class Dot extends JComponent {
        private final Color c;
        /**
         * In the 12 by 18 slot, the 10-pixel circle drawn at x 1 and y 4 leaves equal margins on
         * each side, so the dot sits centred.
         */
        Dot(Color c) { this.c = c; setPreferredSize(new Dimension(12, 18)); }
        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(c);
            g.fillOval(1, 4, 10, 10);
            g.dispose();
        }
    }
}
