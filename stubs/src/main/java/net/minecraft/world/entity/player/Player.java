// Stand-in for the host (Minecraft 1.21): a player on either side, with a profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private Inventory inventory = new Inventory();

    public Player(Level level, GameProfile profile) {
        super(profile.getId(), level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    /** The client's copy of a player shares the server's inventory, as one process holds both. */
    public void shareInventory(Player other) { this.inventory = other.inventory; }

    /** Nobody spectates on the stand-in server. */
    public boolean isSpectator() { return false; }

    public double getEyeY() { return getY() + 1.62; }

    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public ItemStack getOffhandItem() { return inventory.offhand; }
}
