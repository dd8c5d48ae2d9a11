/*
 * Static helpers for value classes, built on java.util. equal and hash defer to Objects.equals and
 * Arrays.hashCode. toStringHelper starts a builder that appends name=value pairs after the class's
 * simple name.
 */
package util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe equality, hashing and toString building for value classes.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        // Hashes the varargs array element by element, so the same values in the same order give
        // the same code; null elements count as 0.
        return Arrays.hashCode(values);
    }

    /**
     * Builds "ClassName{name=value, ...}" from the added fields.
     */
    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final StringBuilder builder;
        /**
         * Empty before the first add and a comma afterwards, so no separator leads: adding token
         * abc gives AuthToken{token=abc}.
         */
        private String separator = "";

        private ToStringHelper(String className) {
            builder = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            builder.append(separator).append(name).append('=').append(value);
            separator = ", ";
            return this;
        }

        @Override
        public String toString() {
            // The closing brace goes onto a new string and not into the builder, so toString can
            // be called repeatedly and more fields can still be added.
            return builder.toString() + '}';
        }
    }
}
