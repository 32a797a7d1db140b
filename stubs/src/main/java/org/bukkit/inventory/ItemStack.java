// Stand-in for the Paper API (no registry here serves it): a stack of items with its type, amount and meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Unlike Bukkit's ItemStack, this class keeps the equals and hashCode of Object, so two stacks
 * count as equal only when they are the same object.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy to change and hand back with setItemMeta; null for air, which has no meta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Type, amount, display name and lore; text is kept as JSON, as Paper keeps it. */
    public byte[] serializeAsBytes() {
        // Paper writes compressed NBT, so bytes written by this stub and bytes written by Paper
        // cannot be read by each other.
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        ItemMeta itemMeta = getItemMeta();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(itemMeta.displayName() != null);
            if (itemMeta.displayName() != null) out.writeUTF(GsonComponentSerializer.gson().serialize(itemMeta.displayName()));
            List<Component> lore = itemMeta.lore();
            out.writeInt(lore == null ? -1 : lore.size());
            if (lore != null) {
                for (Component line : lore) out.writeUTF(GsonComponentSerializer.gson().serialize(line));
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta itemMeta = item.getItemMeta();
            if (in.readBoolean()) itemMeta.displayName(GsonComponentSerializer.gson().deserialize(in.readUTF()));
            int loreSize = in.readInt();
            if (loreSize >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreSize; i++) lore.add(GsonComponentSerializer.gson().deserialize(in.readUTF()));
                itemMeta.lore(lore);
            }
            item.setItemMeta(itemMeta);
            return item;
        } catch (IOException error) {
            throw new IllegalArgumentException("Not a serialized item", error);
        }
    }

    /**
     * Holds only a display name and lore, far less than Paper's item meta.
     */
    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }

        @Override
        public Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta meta && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore);
        }
    }
}
