/*
 * Holds one QuickchatAPI instance in a static field. getAPI returns null before register is called
 * or after unregister.
 */
package net.ixlanor.quickchat.api;

public final class QuickchatAPIProvider {

    private static QuickchatAPI api;

    private QuickchatAPIProvider() {
    }

    public static QuickchatAPI getAPI() {
        return api;
    }

    public static void register(QuickchatAPI instance) {
        api = instance;
    }

    public static void unregister() {
        api = null;
    }
}
