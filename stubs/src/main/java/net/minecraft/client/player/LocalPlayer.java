// Stand-in for the host (Minecraft 1.21): the client's own player. Messages shown to it (in chat
// or over the hotbar) are kept and printed on the console.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<String> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ClientLevel clientLevel() {
        return (ClientLevel) level();
    }

    public void displayClientMessage(Component message, boolean overHotbar) {
        shown.add(message.getString());
        System.out.println("[" + getGameProfile().getName() + (overHotbar ? " hotbar] " : " chat] ") + message.getString());
    }

    /** What was shown to this player, oldest first. */
    public List<String> shown() { return shown; }
}
