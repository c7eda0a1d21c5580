// Stand-in for the game, not the game: only what ZentanixFix reaches.
package net.minecraft.core;

/**
 * Empty here; the game's interface also declares a default canSerializeIn method.
 */
public interface HolderOwner<T> {
}
