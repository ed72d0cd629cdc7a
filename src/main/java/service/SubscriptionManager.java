package service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Manages the local persistence, toggling, and configuration of Pro Cloud features 
 * and subscriptions settings. 
 */
public class SubscriptionManager {

    public static final String PLAN_NAME = "Tradeza Pro Cloud & Auto-Backup";
    public static final String PRICE_DISPLAY = "$4.99 / month (15,000 UGX)";

    /**
     * Returns whether the user has activated the Pro Cloud Tier.
     */
    public static boolean isPro() {
        String val = SettingsHandler.getSetting("sub_pro_active", "false");
        return "true".equalsIgnoreCase(val);
    }

    /**
     * Sets or revokes the Pro Cloud subscription status locally and logs it to the audit log.
     */
    public static void setPro(boolean pro) {
        SettingsHandler.setSetting("sub_pro_active", pro ? "true" : "false");
        if (pro) {
            SettingsHandler.setSetting("sub_activated_at",
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        }
        AuditHandler.log("SUBSCRIPTION", pro ? "Upgraded to Pro Cloud Tier" : "Reverted to Free Tier");
    }

    /**
     * Returns a human-readable description of the active tier.
     */
    public static String getTierName() {
        return isPro() ? "Pro Cloud Tier (Active)" : "Free Starter Tier";
    }

    /**
     * Returns the timestamp string of the last activation, or N/A if never activated.
     */
    public static String getActivatedDate() {
        return SettingsHandler.getSetting("sub_activated_at", "N/A");
    }

    /**
     * Returns whether automatic cloud backups are enabled under the Pro Tier.
     */
    public static boolean isAutoCloudBackupEnabled() {
        return isPro() && "true".equalsIgnoreCase(SettingsHandler.getSetting("sub_auto_cloud_enabled", "true"));
    }

    /**
     * Toggles the automatic backup settings.
     */
    public static void setAutoCloudBackupEnabled(boolean enabled) {
        SettingsHandler.setSetting("sub_auto_cloud_enabled", enabled ? "true" : "false");
    }

    /**
     * Retrieves the formatted timestamp string of the last successful cloud backup.
     */
    public static String getLastCloudBackupTime() {
        return SettingsHandler.getSetting("sub_last_cloud_backup", "None yet");
    }

    /**
     * Updates the last successful cloud backup timestamp string in the settings.
     */
    public static void recordCloudBackupSuccess() {
        SettingsHandler.setSetting("sub_last_cloud_backup",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        AuditHandler.log("CLOUD_BACKUP", "Auto cloud snapshot synchronized");
    }
}
