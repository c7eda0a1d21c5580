/*
 * Checks ZentanixFix.RegistryFallbackMap, built from known entries, a root registry and a class
 * loader. A known key gives its own entry. An unknown ResourceKey gets a Holder.Reference bound to
 * a frozen, empty MappedRegistry, which the map keeps for later lookups. Null keys, keys of
 * another type and a loader that cannot see the game's classes give null and add nothing.
 */
package com.zentanix.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Lifecycle;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import org.junit.jupiter.api.Test;

class RegistryFallbackMapTest {
    private final MappedRegistry<Object> root = new MappedRegistry<>(new ResourceKey("minecraft:root"), Lifecycle.stable(), false);
    private final ResourceKey known = new ResourceKey("minecraft:known");
    private final Object knownEntry = new Object();
    /**
     * JUnit makes a fresh instance for each test method, so every test starts from this map
     * holding one known entry (size 1).
     */
    private final ZentanixFix.RegistryFallbackMap map =
            new ZentanixFix.RegistryFallbackMap(Map.of(known, knownEntry), root, getClass().getClassLoader());

    /**
     * Reads a private MappedRegistry field by reflection, since the registry has no getter for its
     * frozen flag or its entry map.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = MappedRegistry.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void knownKeyGivesItsEntryAndUnknownKeyGetsOneFrozenEmptyRegistry() throws Exception {
        assertSame(knownEntry, map.get(known));

        ResourceKey unknown = new ResourceKey("mymod:widgets");
        assertTrue(map.containsKey(unknown));
        Holder.Reference<?> holder = assertInstanceOf(Holder.Reference.class, map.get(unknown));
        MappedRegistry<?> registry = assertInstanceOf(MappedRegistry.class, holder.value());
        assertTrue((Boolean) field(registry, "frozen"));
        assertTrue(((Map<?, ?>) field(registry, "byKey")).isEmpty());
        // A new but equal key finds the cached holder, so the cache matches keys by equals, which
        // the ResourceKey record bases on the name.
        assertSame(holder, map.get(new ResourceKey("mymod:widgets")));
        // Two entries: the known key plus the one unknown key cached above.
        assertEquals(2, map.size());
    }

    @Test
    void nullOrForeignKeysAndBlindClassLoaderGiveNullAndCacheNothing() {
        assertNull(map.get(null));
        assertFalse(map.containsKey(null));
        // A String with a key's text is not a ResourceKey, so it gets no registry.
        assertNull(map.get("mymod:widgets"));
        assertFalse(map.containsKey("mymod:widgets"));
        assertEquals(1, map.size());

        // A loader with a null parent delegates only to the bootstrap loader, so it cannot find
        // the game's classes, and the test expects null rather than a new registry.
        ZentanixFix.RegistryFallbackMap blind = new ZentanixFix.RegistryFallbackMap(Map.of(), root, new ClassLoader(null) { });
        assertNull(blind.get(new ResourceKey("mymod:widgets")));
        assertTrue(blind.isEmpty());
    }

    @Test
    void threadsLookingUpTheSameUnknownKeysShareOneHolderEach() throws Exception {
        List<ResourceKey> keys = IntStream.range(0, 200).mapToObj(i -> new ResourceKey("mymod:r" + i)).toList();
        Callable<List<Object>> lookups = () -> keys.stream().map(map::get).toList();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<List<Object>>> results = pool.invokeAll(Collections.nCopies(8, lookups));
            for (Future<List<Object>> result : results) {
                List<Object> holders = result.get();
                for (int i = 0; i < keys.size(); i++) {
                    assertSame(map.get(keys.get(i)), holders.get(i), keys.get(i).name());
                }
            }
            // 201 is the known entry plus the 200 keys, each cached once however many threads
            // asked.
            assertEquals(201, map.size());
        } finally {
            pool.shutdownNow();
        }
    }
}
