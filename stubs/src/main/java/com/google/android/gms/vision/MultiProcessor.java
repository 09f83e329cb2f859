/*
 * Stand-in for Google's multi processor (com.google.android.gms.vision), which no registry
 * serves: it asks its factory for a tracker once for each item it has not seen before.
 */
package com.google.android.gms.vision;

import java.util.HashSet;
import java.util.Set;

public class MultiProcessor<T> {

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private final Factory<T> factory;
    private final Set<Object> seen = new HashSet<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    /** Hands on one detected item, known by key. */
    public void receive(Object key, T item) {
        if (seen.add(key)) {
            factory.create(item);
        }
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
