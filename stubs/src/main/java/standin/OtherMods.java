// Stand-in for the host: the other mods the launcher loads beside this one by default.
package standin;

import java.util.List;

final class OtherMods {
    /** None yet; the issue for the other mods' stand-ins fills this in. */
    static final List<String> ALL = List.of();

    private OtherMods() {}
}
