package org.peldevia.aisound;

/**
 * This immutable holder pairs a value with its display label and a request code.
 */
public final class ValueHolder {
    public final int requestCode;

    public final Object value;

    public final String label;

    public ValueHolder(Object value, String label, int requestCode) {
        super();
        this.requestCode = requestCode;
        this.value = value;
        this.label = label;
    }
}
