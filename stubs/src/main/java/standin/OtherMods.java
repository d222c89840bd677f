// Stand-in for the host: the other mods the launcher loads beside this one by default (stand-ins
// too: the faction mod, MineColonies, Hundred Years War, War'n'Nobility), and the commands each
// loaded one registers on the game bus. A mod left out is not in the mod list, and its stand-in
// then answers as a missing mod would.
package standin;

import com.minecolonies.api.colony.ColonyManager;

import dev.xmat5.holdfast.server.faction.FactionCommands;
import dev.xmat5.holdfast.server.faction.FactionStateManager;

import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ydmsama.hundred_years_war.main.HywCommands;

final class OtherMods {
    static final List<String> ALL = List.of(FactionStateManager.MOD_ID, ColonyManager.MOD_ID, HywCommands.MOD_ID, "warnnobility");

    private OtherMods() {}

    /** Each loaded mod's commands, registered as the server builds its command tree. */
    static void load(Set<String> mods) {
        if (mods.contains(FactionStateManager.MOD_ID))
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> FactionCommands.register(e.getDispatcher()));
        if (mods.contains(ColonyManager.MOD_ID))
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> ColonyManager.register(e.getDispatcher()));
        if (mods.contains(HywCommands.MOD_ID))
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> HywCommands.register(e.getDispatcher()));
    }
}
