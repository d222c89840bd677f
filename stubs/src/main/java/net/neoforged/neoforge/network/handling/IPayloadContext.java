// Stand-in for the host (NeoForge 21.1): where a payload arrived: the receiving side's player, and
// that side's thread to do the work on.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);
}
