package com.ixnovik.app.gson.exclusion;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Implementation of ExclusionStrategy that skips fields carrying the serialize skip
 * annotation or the general skip annotation.
 */
public class SerializeExclusionStrategy implements ExclusionStrategy {

    /**
     * Only field annotations decide; no class is ever skipped, so both annotations work on fields
     * of any type.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        return fieldAttributes.getAnnotation(SerializeSkip.class) != null ||
                fieldAttributes.getAnnotation(SkipGsonField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
