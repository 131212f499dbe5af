// Stand-in for the game server's API: a reference to one entity of a store, valid while the store holds it.
package com.hypixel.hytale.component;

public class Ref<S> {

    private final Store<S> store;

    public Ref(Store<S> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.holds(this);
    }

    public Store<S> getStore() {
        return store;
    }
}
