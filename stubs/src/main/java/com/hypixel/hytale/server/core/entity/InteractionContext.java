// Stand-in for the game server's API: who fired an interaction, with what item, and its command buffer.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {

    private final Ref<EntityStore> entity;
    private final ItemStack heldItem;
    private final Item originalItemType;
    private final CommandBuffer<EntityStore> commandBuffer;

    public InteractionContext(Ref<EntityStore> entity, ItemStack heldItem, Item originalItemType,
                              CommandBuffer<EntityStore> commandBuffer) {
        this.entity = entity;
        this.heldItem = heldItem;
        this.originalItemType = originalItemType;
        this.commandBuffer = commandBuffer;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public Item getOriginalItemType() {
        return originalItemType;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }
}
