/*
 * Static helpers for the pre-login screens: build wraps a caller's form in a two-column
 * GridBagLayout page, and field stacks a caption over a fixed-height input for use inside such
 * forms. Neither keeps any state, so each call returns new components, and AppShell.Badge is
 * reused for the logo.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Shared two-column layout for the pre-login screens. A brand panel sits on the
 * left - logo, app name and the promises - and the screen-specific form sits on
 * the right.
 */
public class AuthLayout {

    /**
     * Builds the full-screen auth layout.
     *
     * @param title    heading shown above the form
     * @param subtitle one-line description under the heading
     * @param form     the screen-specific content
     */
    public static JPanel build(String title, String subtitle, JComponent form) {
        // GridBagLayout lets the two columns share extra width by weight while both fill the full
        // height.
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(Theme.bg());

        // ---- left: brand panel ------------------------------------------
        JPanel brand = new JPanel();
        brand.setBackground(Theme.sidebar());
        brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
        brand.setBorder(new EmptyBorder(48, 44, 40, 40));

        AppShell.Badge logo = new AppShell.Badge("I", Theme.accent(), 52);
        logo.setAlignmentX(Component.LEFT_ALIGNMENT);
        brand.add(logo);
        brand.add(Box.createVerticalStrut(18));

        JLabel appName = Theme.label("Inventory", Font.BOLD, 30, Color.WHITE);
        appName.setAlignmentX(Component.LEFT_ALIGNMENT);
        brand.add(appName);
        JLabel tag = Theme.label("Management System", Font.PLAIN, 15, Theme.sidebarMuted());
        tag.setAlignmentX(Component.LEFT_ALIGNMENT);
        brand.add(tag);

        // Glue between the app name and the promises pushes the promises to the bottom of the
        // brand column.
        brand.add(Box.createVerticalGlue());
        // the three promises, each a bold heading over a wrapped description
        for (String[] p : new String[][]{
                {"Works fully offline", "No internet needed, ever."},
                {"Encrypted on your computer", "Your data is scrambled on disk, so a stolen laptop reveals nothing."},
                {"Your data stays yours", "Nothing is sent anywhere. You hold the only keys."}}) {
            JLabel h = Theme.label(p[0], Font.BOLD, 14, Color.WHITE);
            h.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Setting a body width in HTML makes the JLabel wrap long text at about 250 px instead
            // of showing one long line.
            JLabel d = Theme.label("<html><body style='width:250px'>" + p[1] + "</body></html>",
                    Font.PLAIN, 13, Theme.sidebarMuted());
            d.setAlignmentX(Component.LEFT_ALIGNMENT);
            d.setBorder(new EmptyBorder(2, 0, 16, 0));
            brand.add(h);
            brand.add(d);
        }

        // ---- right: form column -----------------------------------------
        JPanel formCol = new JPanel();
        formCol.setBackground(Theme.bg());
        formCol.setLayout(new BoxLayout(formCol, BoxLayout.Y_AXIS));
        formCol.setBorder(new EmptyBorder(24, 56, 20, 56));
        // Glue here and after the form centres the heading, subtitle and form vertically in the
        // column.
        formCol.add(Box.createVerticalGlue());

        JLabel heading = Theme.label(title, Font.BOLD, 26, Theme.text());
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        formCol.add(heading);
        JLabel sub = Theme.label("<html><body style='width:350px'>" + subtitle + "</body></html>",
                Font.PLAIN, 14, Theme.muted());
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);
        sub.setBorder(new EmptyBorder(6, 0, 14, 0));
        formCol.add(sub);

        // BoxLayout lines children up by alignmentX, so the form must be left-aligned like the
        // labels or it would sit offset from them.
        form.setAlignmentX(Component.LEFT_ALIGNMENT);
        formCol.add(form);
        formCol.add(Box.createVerticalGlue());

        // With fill BOTH and weighty 1, both columns take the whole height; weightx splits only
        // the width beyond their preferred sizes, so 100 spare pixels give the brand 42 and the
        // form 58.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.gridx = 0; c.weightx = 0.42; root.add(brand, c);
        c.gridx = 1; c.weightx = 0.58; root.add(formCol, c);
        return root;
    }

    /** a labelled field block: small caption over a fixed-height input. */
    public static JPanel field(String caption, JComponent input) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        JLabel l = Theme.label(caption, Font.PLAIN, 13, Theme.text());
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setBorder(new EmptyBorder(0, 0, 4, 0));
        input.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Overrides any size the caller set: the preferred width is 380, the maximum width is
        // unbounded, and the height stays 38 in both.
        input.setPreferredSize(new Dimension(380, 38));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        p.add(l);
        p.add(input);
        p.setBorder(new EmptyBorder(0, 0, 10, 0));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the block's height stops a vertical BoxLayout in the form from stretching fields
        // into the spare space.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
        return p;
    }
}
