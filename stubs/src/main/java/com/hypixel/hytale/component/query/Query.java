// Stand-in for the game server's API: which entities a system matches.
package com.hypixel.hytale.component.query;

public class Query<S> {

    public static <S> Query<S> any() {
        return new Query<>();
    }
}
