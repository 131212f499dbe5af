// Stand-in for the game server's API: a codec that keeps the supplier of new instances of its type.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

public class BuilderCodec<T> {

    private final Supplier<T> supplier;

    private BuilderCodec(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(supplier);
    }

    /** A new instance of the codec's type, as the host makes one for each use of a registered type. */
    public T create() {
        return supplier.get();
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;

        private Builder(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier);
        }
    }
}
