package org.peldevia.aisound;

/**
 * This immutable holder pairs a value with the preference key it stores under and a value type.
 */
public final class ValueHolder {
    public final int valueType;

    public final Object value;

    public final String key;

    public ValueHolder(Object value, String key, int valueType) {
        this.valueType = valueType;
        this.value = value;
        this.key = key;
    }
}
