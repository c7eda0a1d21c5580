/*
 * Starts a second JVM with the agent jar that runs net.minecraft.server.Main from the test class
 * path, then waits for the agent's three start lines. It then feeds three registry names on
 * standard input and reads everything up to exit. The checks: the point-of-interest registry keeps
 * 3 entries but no tags, mymod:widgets resolves to an empty registry, and two lookups give one
 * resolution message.
 */
package com.zentanix.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ZentanixFixIT {

    @Test
    void agentStartsAndFixesTheRunningGame() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The merged error stream sends lines printed to either stream to the one reader below.
        Process game = new ProcessBuilder(java, "-javaagent:target/zentanix-fix.jar",
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()));
            List<String> awaited = List.of("[ZentanixFix] Agent premain initialized!",
                    "[ZentanixFix] Server: neutralized", "[ZentanixFix] Client: Installed");
            // Runs the loop in another thread and stops after 60 seconds, so a blocked readLine
            // cannot hang the build.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                for (int seen = 0; seen < awaited.size(); ) {
                    String line = out.readLine();
                    assertNotNull(line, "the game ended before the agent's fix lines");
                    seen += awaited.stream().filter(line::startsWith).count();
                }
            });
            // Closing the writer ends Main's input, so its loop ends, the process exits and the
            // read below reaches end of output.
            try (Writer in = new OutputStreamWriter(game.getOutputStream())) {
                in.write("minecraft:point_of_interest_type\nmymod:widgets\nmymod:widgets\n");
            }
            String rest = assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> out.lines().collect(Collectors.joining("\n")));

            assertTrue(rest.contains("minecraft:point_of_interest_type = registry minecraft:point_of_interest_type (3 entries)"), rest);
            assertFalse(rest.contains("minecraft:village"), rest);
            assertTrue(rest.contains("point_of_interest_type tags: []"), rest);
            assertTrue(rest.contains("mymod:widgets = registry mymod:widgets (0 entries)"), rest);
            // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every
            // occurrence, even one at the very end.
            assertEquals(1, rest.split("Dynamically resolved missing registry", -1).length - 1, rest);
        } finally {
            game.destroyForcibly();
        }
    }
}
