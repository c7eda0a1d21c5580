/*
 * Sets up a Java agent that starts a background thread. The thread polls the JVM's loaded classes
 * for the game's built-in registries class and, once registries are frozen, changes two of them
 * through reflection. In the point-of-interest-type registry it replaces the tag set with an empty
 * one and clears the frozen tags. In the root registry it swaps the key map for a
 * RegistryFallbackMap, which makes an empty frozen registry for any unknown resource key looked
 * up. Each change is applied once, and the thread ends after 600 sleeps or an interrupt.
 */
package com.zentanix.fix;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZentanixFix {

    /**
     * Called by the JVM before the main method when loaded as an agent; it returns as soon as the
     * watcher thread is started.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        System.out.println("[ZentanixFix] Agent premain initialized!");

        Thread watcher = new Thread(() -> {
            // These flags outlive each pass, so once a change succeeds it is not attempted again.
            boolean serverDone = false;
            boolean clientDone = false;
            int count = 0;

            // Each pass ends with one sleep, so the loop makes 600 passes; with no change ever
            // applied that is 600 × 200 ms, about two minutes plus scan time.
            while (count < 600) { // Poll a bounded number of times
                try {
                    Class<?> registries = null;
                    // Matching by name among classes already loaded means nothing is loaded early,
                    // and the Class object comes from whatever loader the game used.
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        if ("net.minecraft.core.registries.BuiltInRegistries".equals(c.getName())) {
                            registries = c;
                            break;
                        }
                    }

                    if (registries != null) {
                        // ==========================================
                        // SERVER FIX: Neutralize POI TagSet
                        // ==========================================
                        if (!serverDone) {
                            try {
                                // A NoSuchFieldException here is dropped silently by the first
                                // catch, and the next pass tries again.
                                Field poiField = registries.getField("POINT_OF_INTEREST_TYPE");
                                Object poiRegistryObj = poiField.get(null);
                                if (poiRegistryObj != null) {
                                    Class<?> mappedRegistryClass = null;
                                    // Walks up the superclass chain, because the runtime object
                                    // may be a subclass whose own class has no private frozen
                                    // field.
                                    for (Class<?> cur = poiRegistryObj.getClass(); cur != null && mappedRegistryClass == null; cur = cur.getSuperclass()) {
                                        if ("net.minecraft.core.MappedRegistry".equals(cur.getName())) {
                                            mappedRegistryClass = cur;
                                        }
                                    }
                                    if (mappedRegistryClass != null) {
                                        Field frozenFlagField = mappedRegistryClass.getDeclaredField("frozen");
                                        frozenFlagField.setAccessible(true);
                                        boolean isFrozen = frozenFlagField.getBoolean(poiRegistryObj);
                                        // Before the registry is frozen nothing is changed; the
                                        // next pass checks again.
                                        if (isFrozen) {
                                            Field allTagsField = mappedRegistryClass.getDeclaredField("allTags");
                                            allTagsField.setAccessible(true);

                                            Class<?> tagSetClass = null;
                                            // Takes the first nested class whose name ends in
                                            // TagSet; its fromMap must be public for getMethod to
                                            // find it.
                                            for (Class<?> inner : mappedRegistryClass.getDeclaredClasses()) {
                                                if (inner.getName().endsWith("TagSet")) {
                                                    tagSetClass = inner;
                                                    break;
                                                }
                                            }
                                            if (tagSetClass != null) {
                                                Method fromMapMethod = tagSetClass.getMethod("fromMap", Map.class);
                                                fromMapMethod.setAccessible(true);
                                                // Building the tag set from an empty map gives a set
                                                // with no tags.
                                                Object emptyTagSet = fromMapMethod.invoke(null, Collections.emptyMap());
                                                allTagsField.set(poiRegistryObj, emptyTagSet);

                                                Field frozenTagsField = mappedRegistryClass.getDeclaredField("frozenTags");
                                                frozenTagsField.setAccessible(true);
                                                @SuppressWarnings("unchecked")
                                                final Map<Object, Object> frozenTagsMap = (Map<Object, Object>) frozenTagsField.get(poiRegistryObj);
                                                if (frozenTagsMap != null) {
                                                    frozenTagsMap.clear();
                                                }

                                                System.out.println("[ZentanixFix] Server: neutralized point_of_interest_type tags successfully (post-freeze)!");
                                                // Only set when the TagSet class was found, so
                                                // without it every pass repeats the attempt.
                                                serverDone = true;
                                            }
                                        }
                                    }
                                }
                            } catch (NoSuchFieldException ignored) {
                            } catch (Throwable t) {
                                // Any other failure prints its message and is retried, so a
                                // lasting fault prints once per pass.
                                System.out.println("[ZentanixFix] Server neutralization check notice: " + t.getMessage());
                            }
                        }

                        // ==========================================
                        // CLIENT FIX: Insert fallback map in REGISTRY's byKey
                        // ==========================================
                        if (!clientDone) {
                            try {
                                Field registryField = registries.getField("REGISTRY");
                                Object masterRegistryObj = registryField.get(null);
                                if (masterRegistryObj != null) {
                                    ClassLoader cl = registries.getClassLoader();
                                    // Loaded through the registries class's own loader, so it
                                    // resolves to the same MappedRegistry the game uses.
                                    Class<?> mappedRegistryClass = Class.forName("net.minecraft.core.MappedRegistry", true, cl);

                                    Field frozenFlagField = mappedRegistryClass.getDeclaredField("frozen");
                                    frozenFlagField.setAccessible(true);
                                    // If the root registry is not a MappedRegistry, getBoolean
                                    // throws, and the catch below retries on the next pass.
                                    boolean isFrozen = frozenFlagField.getBoolean(masterRegistryObj);

                                    if (isFrozen) {
                                        Field byKeyField = mappedRegistryClass.getDeclaredField("byKey");
                                        byKeyField.setAccessible(true);
                                        @SuppressWarnings("unchecked")
                                        Map<Object, Object> byKeyMap = (Map<Object, Object>) byKeyField.get(masterRegistryObj);

                                        // The instanceof check stops the map from being wrapped a
                                        // second time.
                                        if (byKeyMap != null && !(byKeyMap instanceof RegistryFallbackMap)) {
                                            // The entries are copied when the map is installed, so
                                            // later writes to the old map are not seen.
                                            Map<Object, Object> fallbackMap = new RegistryFallbackMap(byKeyMap, masterRegistryObj, cl);
                                            byKeyField.set(masterRegistryObj, fallbackMap);
                                            System.out.println("[ZentanixFix] Client: Installed dynamic RegistryFallbackMap into BuiltInRegistries.REGISTRY!");
                                            clientDone = true;
                                        } else if (byKeyMap instanceof RegistryFallbackMap) {
                                            // A map that is already installed also counts as done.
                                            clientDone = true;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Retry on the next pass
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Retry on the next pass
                }

                try {
                    // Polls every 200 ms until either change is applied, then every 2000 ms.
                    Thread.sleep((serverDone || clientDone) ? 2000 : 200); // Check fast until one fix is applied, slower afterwards
                    count++;
                } catch (InterruptedException ignored) {
                    // An interrupt ends the thread at once.
                    break;
                }
            }
        }, "Zentanix-Fix-Watcher");
        // As a daemon, the watcher does not keep the JVM alive after the game exits.
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Only get and containsKey are overridden, so iteration and the other HashMap methods see just
     * the stored entries.
     */
    public static class RegistryFallbackMap extends HashMap<Object, Object> {
        private final Object masterRegistry;
        private final ClassLoader cl;

        /**
         * A null source gives an empty map.
         */
        public RegistryFallbackMap(Map<?, ?> source, Object masterRegistry, ClassLoader cl) {
            this.masterRegistry = masterRegistry;
            this.cl = cl;
            if (source != null) {
                putAll(source);
            }
        }

        @Override
        public synchronized Object get(Object key) {
            Object res = super.get(key);
            // A key mapped to null is treated the same as a missing key.
            if (res != null) return res;

            // Create and insert an empty frozen registry for any unknown ResourceKey
            try {
                Class<?> resourceKeyClass = Class.forName("net.minecraft.resources.ResourceKey", true, cl);
                // A null key or any key that is not a ResourceKey returns null and stores nothing.
                if (key != null && resourceKeyClass.isInstance(key)) {
                    Class<?> mappedRegistryClass = Class.forName("net.minecraft.core.MappedRegistry", true, cl);
                    Class<?> lifecycleClass = Class.forName("com.mojang.serialization.Lifecycle", true, cl);

                    Object stableLifecycle = lifecycleClass.getMethod("stable").invoke(null);
                    // The new registry uses the requested key itself as its registry key, with a
                    // stable lifecycle.
                    Object newRegistry = mappedRegistryClass.getConstructor(resourceKeyClass, lifecycleClass, boolean.class).newInstance(key, stableLifecycle, false);

                    Method freezeMethod = mappedRegistryClass.getMethod("freeze");
                    // It is frozen before anyone can see it, matching the frozen state of the
                    // registries around it.
                    freezeMethod.invoke(newRegistry);

                    Class<?> holderReferenceClass = Class.forName("net.minecraft.core.Holder$Reference", true, cl);
                    // Holder.Reference.createStandAlone(owner, key)
                    Object holderRef = holderReferenceClass.getMethod("createStandAlone",
                            Class.forName("net.minecraft.core.HolderOwner", true, cl),
                            resourceKeyClass).invoke(null, masterRegistry, key);

                    holderReferenceClass.getMethod("bindValue", Object.class).invoke(holderRef, newRegistry);

                    // Storing the holder means later lookups of this key return the same object,
                    // and the message prints once per key.
                    super.put(key, holderRef);
                    System.out.println("[ZentanixFix] Client: Dynamically resolved missing registry: " + key);
                    return holderRef;
                }
            } catch (Throwable t) {
                // Because nothing is stored on failure, the next lookup of the same key tries
                // again.
                System.err.println("[ZentanixFix] Error synthesizing fallback registry: " + t.getMessage());
            }
            return null;
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            // Returns true for any ResourceKey that can be built, and as a side effect stores its
            // new registry.
            return super.containsKey(key) || get(key) != null;
        }
    }
}
