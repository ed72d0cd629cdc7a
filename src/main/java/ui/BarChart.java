/*
 * Draws one bar per map entry, in the map's order, with the entry's key as the label under its bar,
 * repainting whenever setData swaps in a new map. Bars are scaled to the largest value; when there
 * are no entries only a centred placeholder message is drawn.
 */
package ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

import model.Units;

/** Bar chart with a label under each bar and its value above it. */
public class BarChart extends JComponent {

    private Map<String, Double> data = new LinkedHashMap<>();

    public void setData(Map<String, Double> data) {
        this.data = data;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = (Graphics2D) gr.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        g.setFont(Theme.font(Font.PLAIN, 12));
        FontMetrics fm = g.getFontMetrics();
        if (data.isEmpty()) {
            g.setColor(Theme.muted());
            String msg = "No data yet";
            g.drawString(msg, (w - fm.stringWidth(msg)) / 2, h / 2);
            g.dispose();
            return;
        }

        double max = 0;
        for (double v : data.values()) max = Math.max(max, v);
        // Room for the value above the tallest bar and the label under the baseline.
        int top = fm.getHeight() + 6, base = h - fm.getHeight() - 8;
        int slot = w / data.size();
        int barW = Math.max(4, slot * 3 / 5);
        int x = 0;
        for (Map.Entry<String, Double> e : data.entrySet()) {
            int barH = max > 0 ? (int) Math.round((base - top) * e.getValue() / max) : 0;
            int bx = x + (slot - barW) / 2;
            g.setColor(Theme.accent());
            g.fillRoundRect(bx, base - barH, barW, Math.max(barH, 2), 6, 6);
            g.setColor(Theme.muted());
            g.drawString(e.getKey(), x + (slot - fm.stringWidth(e.getKey())) / 2, h - 6);
            if (e.getValue() > 0) {
                String value = Units.money(e.getValue());
                g.setColor(Theme.text());
                g.drawString(value, x + (slot - fm.stringWidth(value)) / 2, base - barH - 4);
            }
            x += slot;
        }
        g.dispose();
    }
}
