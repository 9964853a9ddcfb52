package kd.imc.bds.formplugin.match;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.imc.bds.Pages;

/**
 * Test support of the match pages: the store as the README's example seed (examples/match.json) lays it.
 */
final class MatchSeed {
    private MatchSeed() {
    }

    static void reset() throws IOException {
        Pages.reset(new String(Files.readAllBytes(Paths.get("examples/match.json")), StandardCharsets.UTF_8));
    }
}
