package com.xk72.charles;

/**
 * Registration state. This build makes and accepts no licence keys: it is always unregistered and
 * refuses every name and key.
 */
public final class LicenseManager {
    private LicenseManager() {
    }

    public static boolean isRegistered() {
        return false;
    }

    /** The registered name, or null while unregistered. */
    public static String getRegisteredName() {
        return null;
    }

    /** Refuses the name and key; nothing is stored. */
    public static boolean register(String name, String key) {
        return false;
    }

    /** Forgets any registration details kept in the configuration. */
    public static void clearRegistration() {
        CharlesContext ctx = CharlesContext.getInstance();
        if (ctx != null && ctx.getConfiguration() != null) {
            ctx.getConfiguration().getRegistrationConfiguration().setName(null);
            ctx.getConfiguration().getRegistrationConfiguration().setKey(null);
        }
    }
}
