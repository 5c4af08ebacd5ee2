/*
 * The four categories an item definition can carry: item, tool, sword and food.
 */
package hu.eldalio.shard.addon.model;

public enum ItemCategory {
    ITEM,
    TOOL,
    SWORD,
    FOOD
}
