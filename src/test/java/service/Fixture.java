/*
 * What the tests share: a data folder of their own (set before anything asks AppPaths for it; each
 * test class runs in a JVM of its own), a shop made the way first-run setup makes it, signing in
 * again, and finding a component in a panel.
 */
package service;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Predicate;

import model.Money;
import ui.Currencies;

public final class Fixture {

    public static final String OWNER = "owner";
    public static final String PASSWORD = "Owner-pass1";
    public static final InventoryManager MANAGER = new InventoryManager();

    static {
        try {
            System.setProperty("inventory.datadir", Files.createTempDirectory("inventory-test").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The create branch of SetupPanel: a new data file, the owner, the session, the settings, the samples. */
    public static String newShop(String shop, String currency, boolean samples) throws IOException {
        LoginGuard.success();
        String recovery = Vault.create(OWNER, PASSWORD.toCharArray(), null);
        UserHandler.init();
        UserHandler.ensureUser(OWNER, "admin");
        Session.begin(MANAGER, OWNER);
        SettingsHandler.save(shop, currency, Currencies.decimalsFor(currency));
        if (samples) {
            SampleData.insert(Money.decimals() == 0 ? 1e3 : 1.0);
            MANAGER.reload(DatabaseHandler.loadAll());
        }
        return recovery;
    }

    /** Signs out, then in again as the sign-in form does; returns the role. */
    public static String signInAgain(String user, String password) throws Exception {
        Session.end(MANAGER, "Signed out");
        Vault.unlock(user, password.toCharArray());
        return Session.begin(MANAGER, user);
    }

    /** The first component under root of the given type that passes the test, or null. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
