/*
 * Gives each handler a Connection proxy over the vault's single shared connection. Handlers can
 * then use try-with-resources freely while the real connection stays open.
 */
package service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

// The only place that hands out the vault's in-memory database to the handlers.
public class Db {

    // Wraps the vault's shared connection so that closing the wrapper never closes the real connection.
    public static Connection connect() throws SQLException {
        // The vault's connection is looked up on every call, so each new proxy wraps whatever
        // connection the vault holds at that moment.
        Connection real = Vault.connection();
        return (Connection) Proxy.newProxyInstance(
                Db.class.getClassLoader(), new Class[]{Connection.class},
                (Object target, Method method, Object[] args) -> {    // Others delegate normally
                    switch (method.getName()) {
                        case "close":
                            // Locks on the shared connection so that one wrapper's rollback does
                            // not interleave with another close. A transaction left open without a
                            // commit is discarded here.
                            synchronized (real) {
                                if (!real.getAutoCommit()) {     // Undo anything uncommitted, then
                                    real.rollback();             // leave autocommit back "on" so the
                                    real.setAutoCommit(true);    // next Db.connect() starts clean.
                                }
                            }
                            return null;
                        case "isClosed":    // the shared connection stays open
                            return false;
                        default:
                            try {
                                return method.invoke(real, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so callers catch the driver's own
                                // exception rather than an InvocationTargetException.
                                throw e.getCause();
                            }
                    }
                });
    }
}
