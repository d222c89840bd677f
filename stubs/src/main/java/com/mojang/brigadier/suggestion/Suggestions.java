// Stand-in for Brigadier (the host's command library): the completions offered for a line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {}
