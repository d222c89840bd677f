package com.valrivex.warpaint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Loads the common config from a fresh file, with its defaults, the way the host does before anything reads it. */
public final class Configs {
    private Configs() {}

    public static void fresh() {
        try {
            Config.SPEC.load(Files.createTempDirectory("warpaint-config").resolve("warpaint-common.toml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
