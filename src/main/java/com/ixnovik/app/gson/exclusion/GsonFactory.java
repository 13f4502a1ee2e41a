package com.ixnovik.app.gson.exclusion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Factory for {@link Gson} instances that honour the skip annotations of this package.
 */
public class GsonFactory {

    /**
     * Create a instance of {@link Gson} with {@link DeserializeExclusionStrategy} and
     * {@link SerializeExclusionStrategy} registered.
     *
     * @return a fully instantiated {@link Gson} instance.
     * @see GsonBuilder#create()
     */
    public static Gson create() {
        // Each call builds a new Gson instance. A field with SkipGsonField is dropped in both
        // directions, SerializeSkip only on output and DeserializeSkip only on input.
        return new GsonBuilder()
                .addDeserializationExclusionStrategy(new DeserializeExclusionStrategy())
                .addSerializationExclusionStrategy(new SerializeExclusionStrategy())
                .create();
    }

}
