// Stand-in for the game, not the game: only what ZentanixFix and the stand-in start reach.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    class Reference<T> implements Holder<T> {
        private final ResourceKey key;
        private T value;

        private Reference(ResourceKey key) {
            this.key = key;
        }

        // The owner is taken as the game takes it; nothing in the stand-in asks for it.
        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey key) {
            return new Reference<>(key);
        }

        public void bindValue(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            // An unbound reference gives null here, unlike the game, whose value() throws
            // IllegalStateException.
            return value;
        }

        @Override
        public String toString() {
            return key.name() + " = " + value;
        }
    }
}
