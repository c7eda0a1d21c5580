// Stand-in for the game, not the game: only what ZentanixFix and the stand-in start reach.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements HolderOwner<T> {
    private final ResourceKey key;
    private boolean frozen;
    private Map<ResourceKey, Holder.Reference<T>> byKey = new HashMap<>();
    private TagSet allTags = TagSet.fromMap(Map.of());
    // Tags bound before the freeze, by name; freeze() builds allTags from them.
    private final Map<String, List<ResourceKey>> frozenTags = new HashMap<>();

    /**
     * The lifecycle and hasIntrusiveHolders are ignored here; the game's registry keeps both.
     */
    public MappedRegistry(ResourceKey key, Lifecycle lifecycle, boolean hasIntrusiveHolders) {
        this.key = key;
    }

    public Holder.Reference<T> register(ResourceKey entryKey, T value) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen: " + key.name());
        }
        Holder.Reference<T> holder = Holder.Reference.createStandAlone(this, entryKey);
        holder.bindValue(value);
        byKey.put(entryKey, holder);
        return holder;
    }

    public void bindTag(String tag, ResourceKey... entries) {
        frozenTags.computeIfAbsent(tag, t -> new ArrayList<>()).addAll(List.of(entries));
    }

    public void freeze() {
        frozen = true;
        allTags = TagSet.fromMap(frozenTags);
    }

    public Holder.Reference<T> get(ResourceKey entryKey) {
        return byKey.get(entryKey);
    }

    public Set<String> tagNames() {
        return allTags.tags.keySet();
    }

    @Override
    public String toString() {
        return "registry " + key.name() + " (" + byKey.size() + " entries)";
    }

    static final class TagSet {
        private final Map<String, List<ResourceKey>> tags;

        private TagSet(Map<String, List<ResourceKey>> tags) {
            this.tags = tags;
        }

        public static TagSet fromMap(Map<String, List<ResourceKey>> tags) {
            return new TagSet(new TreeMap<>(tags));
        }
    }
}
