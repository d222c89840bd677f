// Stand-in for the host (Minecraft 1.21): what clicking chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }

    public String getValue() {
        return value;
    }
}
