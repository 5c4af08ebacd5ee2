// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta; create() gives the kind every item has, which can take damage, as current versions allow. */
public class ItemMeta implements Cloneable {
    /**
     * Each property is a plain field; clone copies the collections, and equals and hashCode
     * compare every field listed in state().
     */
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private CustomModelDataComponent customModelDataComponent = new CustomModelDataComponent();
    private NamespacedKey itemModel;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glintOverride;
    private Integer maxStackSize;
    private Integer maxDamage;
    private int damage;
    private PersistentDataContainer container = new PersistentDataContainer();

    ItemMeta() {
    }

    public static ItemMeta create() {
        return new DamageableItemMeta();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * When no value is set, unboxing null throws a NullPointerException, where Bukkit throws an
     * IllegalStateException.
     */
    public int getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public CustomModelDataComponent getCustomModelDataComponent() {
        CustomModelDataComponent copy = new CustomModelDataComponent();
        copy.setFloats(customModelDataComponent.getFloats());
        return copy;
    }

    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        this.customModelDataComponent = component;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    /**
     * The restriction flag is ignored and any level is stored, while Bukkit refuses an
     * out-of-range level unless the flag is set and also returns true when it changes an existing
     * level.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return enchants.put(enchantment, level) == null;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    public void setEnchantmentGlintOverride(Boolean glintOverride) {
        this.glintOverride = glintOverride;
    }

    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    /**
     * When unset, this throws the same NullPointerException from unboxing, where Paper throws an
     * IllegalStateException; getMaxDamage below behaves the same way.
     */
    public int getMaxStackSize() {
        return maxStackSize;
    }

    public void setMaxStackSize(Integer maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    public void resetDamage() {
        damage = 0;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.customModelDataComponent = getCustomModelDataComponent();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private List<Object> state() {
        return Arrays.asList(displayName, lore, customModelData, customModelDataComponent, itemModel, enchants, flags,
                glintOverride, maxStackSize, maxDamage, damage, container);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && that.state().equals(state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", model=" + itemModel + ", data=" + container;
    }
}
