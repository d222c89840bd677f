// Stand-in for the host (NeoForge 21.1): a player right-clicking with an item in hand, posted on
// the side that saw it; cancelling stops the item's (or block's) own use.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack stack;

    protected PlayerInteractEvent(Player player, ItemStack stack) {
        super(player);
        this.stack = stack;
    }

    public Level getLevel() { return getEntity().level(); }

    public ItemStack getItemStack() { return stack; }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, ItemStack stack) { super(player, stack); }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, ItemStack stack) { super(player, stack); }
    }
}
