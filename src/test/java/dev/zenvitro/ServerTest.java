/*
 * Base class for the plug-in tests: each test gets a new temporary folder and a Server started on
 * it. Lines typed through run return everything printed, and has checks that output for
 * substrings. restart and configure reuse the same folder, so stored data and config.yml carry
 * over into the next server or reload.
 */
package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Runs the plug-in inside the stand-in server, as the start command does, one typed line at a time. */
public abstract class ServerTest {

    @TempDir
    protected File dir;
    protected Server server;

    @BeforeEach
    void startServer() {
        server = new Server(dir);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs the lines and returns everything they printed, one line each. */
    protected String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            // Each line finishes before the next one runs, so the output keeps the order in which
            // the lines were typed.
            out.addAll(server.run(line));
        }
        return String.join("\n", out);
    }

    protected void restart() {
        // Stopping first lets the old server finish with the folder before a new one reads it.
        server.stop();
        server = new Server(dir);
        server.start();
    }

    /** Changes config.yml and reloads the plug-in. */
    protected void configure(String path, Object value) throws Exception {
        File file = new File(dir, "plugins/ZenviTro/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        // The reload reply must contain "reload", so a reload that fails stops the test here.
        assertTrue(run("console /dyma reload").contains("reload"), "reloaded");
    }

    protected static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "expected \"" + part + "\" in:\n" + output);
        }
    }
}
