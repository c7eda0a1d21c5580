// Stand-in start for the game, not the game: boots the registries, then answers registry names
// read from standard input, one a line, until the end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class Main {
    /**
     * The arguments are ignored here; the game's server main parses them as options.
     */
    public static void main(String[] args) throws IOException {
        BuiltInRegistries.bootstrap();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String name = line.trim();
            if (name.isEmpty()) {
                continue;
            }
            Holder<?> holder = BuiltInRegistries.REGISTRY.get(new ResourceKey(name));
            System.out.println(holder == null ? name + " missing" : holder.toString());
            System.out.println("point_of_interest_type tags: " + BuiltInRegistries.POINT_OF_INTEREST_TYPE.tagNames());
        }
    }
}
