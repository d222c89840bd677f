// Stand-in for the host (Minecraft 1.21): the platform helper. There is no browser here, so
// opening a link says on the console which link would open.
package net.minecraft;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;

        public void openUri(String uri) {
            System.out.println("[browser] " + uri);
        }
    }
}
