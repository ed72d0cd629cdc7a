/*
 * Lets the user edit the shop name, currency code and decimal places, shows a formatted sample
 * amount as they change, and saves the values through SettingsHandler with an audit entry. The
 * fields start from SettingsHandler and Money. Both combo boxes feed updatePreview, which reads
 * their values through dec and code.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import model.Money;

import service.AuditHandler;
import service.SettingsHandler;

/** Shop name and currency settings. */
public class SettingsPanel extends JPanel {

    private final JTextField shop = new JTextField(SettingsHandler.shopName());
    private final JComboBox<String> currency = new JComboBox<>(Currencies.codes());
    /**
     * This box is not editable, so dec always parses one of these three strings. Calling
     * setSelectedItem with a value outside the list leaves the selection unchanged.
     */
    private final JComboBox<String> decimals = new JComboBox<>(new String[]{"0", "2", "3"});
    private final JLabel preview = Theme.label(" ", Font.PLAIN, 13, Theme.muted());

    public SettingsPanel() {
        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));
        add(Theme.pageHeader("Settings", "Your shop name and currency, shown on receipts and reports", null), BorderLayout.NORTH);

        currency.setEditable(true);
        // The initial values are set before the listeners are attached, so opening the panel does
        // not replace the stored decimals with the currency's default.
        currency.setSelectedItem(Money.currency());
        decimals.setSelectedItem(String.valueOf(Money.decimals()));

        // Choosing a currency code fills in its usual number of decimals.
        currency.addActionListener(e -> {
            // Reads the editor text rather than the selected item, so a typed code counts. If
            // decimalsFor returns a value not in the list, the decimals choice stays as it was.
            String c = String.valueOf(currency.getEditor().getItem()).trim();
            decimals.setSelectedItem(String.valueOf(Currencies.decimalsFor(c)));
            updatePreview();
        });
        decimals.addActionListener(e -> updatePreview());

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        form.add(AuthLayout.field("Shop name (printed on receipts)", shop));
        form.add(AuthLayout.field("Currency code, for example UGX, KES, USD", currency));
        form.add(AuthLayout.field("Decimal places (0 for shillings, 2 for dollars)", decimals));

        preview.setAlignmentX(LEFT_ALIGNMENT);
        preview.setBorder(new EmptyBorder(0, 0, 14, 0));
        form.add(preview);

        JButton save = Theme.primaryButton("Save settings");
        save.setAlignmentX(LEFT_ALIGNMENT);
        save.addActionListener(e -> save());
        form.add(save);

        JLabel warn = Theme.label(
                "<html><body style='width:420px'>Changing the currency or decimals does not convert existing prices. "
                + "It only changes how amounts are shown and rounded from now on.</body></html>",
                Font.PLAIN, 12, Theme.muted());
        warn.setAlignmentX(LEFT_ALIGNMENT);
        warn.setBorder(new EmptyBorder(14, 0, 0, 0));
        form.add(warn);

        Theme.RoundedPanel card = new Theme.RoundedPanel(new BorderLayout());
        card.setBorder(new EmptyBorder(24, 28, 24, 28));
        card.add(form, BorderLayout.WEST);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(card, BorderLayout.NORTH);
        add(wrap, BorderLayout.CENTER);

        updatePreview();
    }

    private int dec() {
        return Integer.parseInt(String.valueOf(decimals.getSelectedItem()));
    }

    private String code() {
        // Uses the editor's text, so a code that is typed but not yet committed is included; for
        // example " usd " becomes "USD".
        return String.valueOf(currency.getEditor().getItem()).trim().toUpperCase();
    }

    private void updatePreview() {
        // Locale.US fixes comma grouping and a dot separator, and Formatter rounds half up: 0
        // decimals gives 1,234,568, 2 gives 1,234,567.50 and 3 gives 1,234,567.500.
        preview.setText("Example: " + code() + " " + String.format(Locale.US, "%,." + dec() + "f", 1234567.5));
    }

    private void save() {
        String c = code();
        // Accepts zero to five letters after upper-casing, so "kes" passes while "US$" or "KSH1"
        // is rejected.
        if (!c.matches("[A-Z]{0,5}")) {
            JOptionPane.showMessageDialog(this, "Use only letters for the currency code (for example UGX).",
                    "Invalid input", JOptionPane.ERROR_MESSAGE);
            return;
        }
        SettingsHandler.save(shop.getText(), c, dec());
        AuditHandler.log("SETTINGS_CHANGED", shop.getText().trim() + ", " + c + ", " + dec() + " decimals");
        JOptionPane.showMessageDialog(this, "Settings saved.");
    }
}
