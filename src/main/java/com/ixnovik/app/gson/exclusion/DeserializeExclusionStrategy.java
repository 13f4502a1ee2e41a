package com.ixnovik.app.gson.exclusion;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Implementation of {@link ExclusionStrategy} that skips fields carrying the no deserialize
 * annotation or the general skip annotation.
 */
class DeserializeExclusionStrategy implements ExclusionStrategy {

    /**
     * This class is package-private, so it takes effect only through GsonFactory.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        return fieldAttributes.getAnnotation(DeserializeSkip.class) != null ||
                fieldAttributes.getAnnotation(SkipGsonField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
