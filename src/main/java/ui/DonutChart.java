/*
 * Draws category shares as a ring of pie slices with a legend on the right, repainting whenever
 * setData swaps in a new map. Slices and legend rows walk the same map in its iteration order, so
 * the same index picks the same palette colour in both. When the values sum to zero or less, only
 * a centred placeholder message is drawn.
 */
package ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

/** Donut chart with a legend. Built for long category names and small shares. */
public class DonutChart extends JComponent {

    /**
     * Starts empty, so a paint before setData shows the placeholder.
     */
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

        double total = 0;
        for (double v : data.values()) total += v;
        int w = getWidth(), h = getHeight();
        if (total <= 0) {
            g.setColor(Theme.muted());
            g.setFont(Theme.font(Font.PLAIN, 13));
            String msg = "No data yet";
            g.drawString(msg, (w - g.getFontMetrics().stringWidth(msg)) / 2, h / 2);
            g.dispose();
            return;
        }

        // The ring takes the smaller of the height less 16 and half the width, but never less than
        // 80; for a 400 by 250 area that is min(234, 200) = 200, centred vertically with dy = 25.
        int size = Math.max(80, Math.min(h - 16, w / 2));
        int dx = 8, dy = (h - size) / 2;
        double start = 90;
        int idx = 0;
        for (Map.Entry<String, Double> e : data.entrySet()) {
            // Negative extents run clockwise from 90 degrees, which is twelve o'clock; a value of
            // 25 out of 100 sweeps -90 degrees.
            double extent = -360.0 * e.getValue() / total;
            g.setColor(Theme.PALETTE[idx % Theme.PALETTE.length]);
            g.fill(new Arc2D.Double(dx, dy, size, size, start, extent, Arc2D.PIE));
            start += extent;
            idx++;
        }
        // centre hole
        int hole = (int) (size * 0.60);
        // A card-coloured disc 60 percent as wide, painted over the slices, turns the pie into a
        // ring; with size 200 the hole is 120 wide.
        g.setColor(Theme.card());
        g.fillOval(dx + (size - hole) / 2, dy + (size - hole) / 2, hole, hole);

        // legend
        g.setFont(Theme.font(Font.PLAIN, 13));
        FontMetrics fm = g.getFontMetrics();
        // The legend starts 28 pixels right of the ring and is centred on at most seven rows of 26
        // pixels; with five entries and a height of 250 it starts at (250 - 130) / 2 = 60.
        int lx = dx + size + 28, ly = Math.max(10, (h - Math.min(data.size(), 7) * 26) / 2);
        int shown = 0;
        for (Map.Entry<String, Double> e : data.entrySet()) {
            if (shown >= 7) break;
            g.setColor(Theme.PALETTE[shown % Theme.PALETTE.length]);
            g.fillRoundRect(lx, ly + 5, 11, 11, 4, 4);
            double pct = 100.0 * e.getValue() / total;
            // Shares above 0 but under 1 percent show as "<1%" instead of rounding to "0%".
            String pctTxt = (pct > 0 && pct < 1) ? "<1%" : String.format("%.0f%%", pct);
            int pctW = fm.stringWidth(pctTxt);
            String name = e.getKey();
            int maxName = Math.max(20, w - lx - 18 - pctW - 24);
            // Cuts the name two characters at a time until it fits with an ellipsis in the space
            // left beside the percentage; the loop stops at three characters, so a very narrow
            // legend may still overflow.
            while (name.length() > 3 && (!name.equals(e.getKey()) || fm.stringWidth(name) > maxName)) {
                name = name.substring(0, name.length() - 2);
                if (fm.stringWidth(name + "\u2026") <= maxName) { name += "\u2026"; break; }
            }
            g.setColor(Theme.text());
            g.drawString(name, lx + 18, ly + 16);
            g.setColor(Theme.muted());
            g.drawString(pctTxt, w - pctW - 12, ly + 16);
            ly += 26;
            shown++;
        }
        g.dispose();
    }
}
