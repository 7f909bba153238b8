/*
 * Offers null-safe equality, varargs hashing and a helper that renders an object as
 * SimpleName{key=value, ...}. ToStringHelper collects name=value strings in call order and joins
 * them only when toString is called.
 */
package com.norvoro.sodex.gms.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Objects2 {

    public static boolean equal(Object a, Object b) {
        // Identity is checked first, so two nulls are equal, while equal(null, "a") is false.
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    public static ToStringHelper toStringHelper(Object obj) {
        return new ToStringHelper(obj);
    }


    public static final class ToStringHelper {
        private final List<String> fieldValues;
        private final Object reference;

        private ToStringHelper(Object reference) {
            // A null reference is refused here because toString later calls getClass on it.
            Preconditions.checkNotNull(reference);
            this.reference = reference;
            this.fieldValues = new ArrayList<>();
        }

        public final ToStringHelper add(String name,
                                        Object value) {
            List<String> fieldValues = this.fieldValues;
            Preconditions.checkNotNull(name);
            // A null value is rendered as the text null.
            String valueString = String.valueOf(value);
            // This is the exact length of name=value: name "id" with value 7 gives 2 + 1 + 1 = 4
            // for "id=7".
            int capacity = String.valueOf(name).length() + 1
                    + String.valueOf(valueString).length();
            fieldValues.add(new StringBuilder(capacity).append(name).append("=").append(valueString).toString());
            return this;
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder(100);
            builder.append(this.reference.getClass().getSimpleName());
            builder.append('{');
            int size = this.fieldValues.size();

            for (int i = 0; i < size; ++i) {
                builder.append(this.fieldValues.get(i));
                // The separator goes only between entries, so a helper with no fields yields
                // Name{}.
                if (i < size - 1) {
                    builder.append(", ");
                }
            }

            return builder.append('}').toString();
        }
    }
}
