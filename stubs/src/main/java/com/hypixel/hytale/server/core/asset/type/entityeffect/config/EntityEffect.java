// Stand-in for the game server's API: an effect asset, loaded from Server/Entity/Effects/<id>.json.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityEffect {

    private static final AssetMap ASSETS = new AssetMap();

    private final String id;
    private final int index;

    private EntityEffect(String id, int index) {
        this.id = id;
        this.index = index;
    }

    public static AssetMap getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public static class AssetMap {
        private final Map<String, EntityEffect> byId = new HashMap<>();
        private final List<EntityEffect> byIndex = new ArrayList<>();

        /** Loads the effect the first time its id is asked for; null when no asset file has that id. */
        public synchronized EntityEffect getAsset(String id) {
            EntityEffect effect = byId.get(id);
            if (effect == null && EntityEffect.class.getResource("/Server/Entity/Effects/" + id + ".json") != null) {
                effect = new EntityEffect(id, byIndex.size());
                byId.put(id, effect);
                byIndex.add(effect);
            }
            return effect;
        }

        public synchronized EntityEffect getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }
    }
}
