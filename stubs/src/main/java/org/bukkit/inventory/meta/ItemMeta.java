// Stand-in for the Paper API (no registry here serves it): an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends Cloneable {
    @Nullable
    Component displayName();

    void displayName(@Nullable Component displayName);

    @Nullable
    List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    ItemMeta clone();
}
