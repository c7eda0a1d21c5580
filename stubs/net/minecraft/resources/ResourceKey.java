// Stand-in for the game, not the game: a key made from a name; equal names give equal keys.
package net.minecraft.resources;

/**
 * Holds one name; the game's key holds a registry name and a location.
 */
public record ResourceKey(String name) {
}
