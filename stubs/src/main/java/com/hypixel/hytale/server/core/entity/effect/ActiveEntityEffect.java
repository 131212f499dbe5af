// Stand-in for the game server's API: an effect active on an entity, with the duration it was added for.
package com.hypixel.hytale.server.core.entity.effect;

public class ActiveEntityEffect {

    private final int entityEffectIndex;
    private final float duration;

    public ActiveEntityEffect(int entityEffectIndex, float duration) {
        this.entityEffectIndex = entityEffectIndex;
        this.duration = duration;
    }

    public int getEntityEffectIndex() {
        return entityEffectIndex;
    }

    public float getDuration() {
        return duration;
    }
}
