// Stand-in for the game, not the game: the root registry and the point-of-interest one.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;

public class BuiltInRegistries {
    public static final MappedRegistry<MappedRegistry<?>> REGISTRY =
            new MappedRegistry<>(new ResourceKey("minecraft:root"), Lifecycle.stable(), false);
    public static final MappedRegistry<String> POINT_OF_INTEREST_TYPE =
            new MappedRegistry<>(new ResourceKey("minecraft:point_of_interest_type"), Lifecycle.stable(), false);

    /**
     * Fills only the root registry and one point-of-interest registry, whereas the game's
     * bootstrap fills every built-in registry.
     */
    public static void bootstrap() {
        ResourceKey armorer = new ResourceKey("minecraft:armorer");
        ResourceKey home = new ResourceKey("minecraft:home");
        ResourceKey meeting = new ResourceKey("minecraft:meeting");
        POINT_OF_INTEREST_TYPE.register(armorer, "armorer");
        POINT_OF_INTEREST_TYPE.register(home, "home");
        POINT_OF_INTEREST_TYPE.register(meeting, "meeting");
        POINT_OF_INTEREST_TYPE.bindTag("minecraft:acquirable_job_site", armorer);
        POINT_OF_INTEREST_TYPE.bindTag("minecraft:village", home, meeting);
        POINT_OF_INTEREST_TYPE.freeze();

        REGISTRY.register(new ResourceKey("minecraft:point_of_interest_type"), POINT_OF_INTEREST_TYPE);
        REGISTRY.freeze();
    }
}
