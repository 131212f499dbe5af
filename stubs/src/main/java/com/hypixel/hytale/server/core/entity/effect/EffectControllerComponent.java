// Stand-in for the game server's API: keeps the effects added to an entity and forgets them on clear.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectControllerComponent {

    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE = new ComponentType<>();

    private final List<ActiveEntityEffect> activeEffects = new CopyOnWriteArrayList<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return TYPE;
    }

    /** Adds the effect for the duration, in place of the same effect when it is already active. */
    public boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, float duration, Object overlapBehavior,
                             Store<EntityStore> store) {
        activeEffects.removeIf(active -> active.getEntityEffectIndex() == effect.getIndex());
        return activeEffects.add(new ActiveEntityEffect(effect.getIndex(), duration));
    }

    public void clearEffects(Ref<EntityStore> ref, Store<EntityStore> store) {
        activeEffects.clear();
    }

    public ActiveEntityEffect[] getAllActiveEntityEffects() {
        return activeEffects.toArray(new ActiveEntityEffect[0]);
    }
}
