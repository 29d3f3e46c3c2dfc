/*
 * Holds a fixed two-way mapping between d_2 constants and ints: DEFAULT is 0, VERY_LOW is 1 and
 * HIGHEST is 2. Both tables are filled once, in the static initializer. toValue throws
 * IllegalStateException for an unmapped constant, and fromValue throws IllegalArgumentException
 * for an unknown int, so neither method returns null.
 */
package priority;

import android.util.SparseArray;

import java.util.HashMap;

import s1.d_2;

public final class PriorityMapping {

    private static HashMap<d_2, Integer> valueByPriority = new HashMap<>();
    private static SparseArray<d_2> priorityByValue = new SparseArray<>();

    static {
        valueByPriority.put(d_2.DEFAULT, 0);
        valueByPriority.put(d_2.VERY_LOW, 1);
        valueByPriority.put(d_2.HIGHEST, 2);

        // The reverse table is built from the forward one, so the two always agree.
        // SparseArray.append accepts keys in any order, which matters because HashMap iteration
        // order is not sorted.
        for (d_2 p: valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(p), p);
        }
    }

    public static int toValue(d_2 priority) {
        Integer priorityValue = valueByPriority.get(priority);
        if (priorityValue == null) {
            throw new IllegalStateException(
                    "PriorityMapping is missing known Priority value " + priority);
        }
        return priorityValue;
    }

    public static d_2 fromValue(int priorityValue) {
        // For example, fromValue(2) returns HIGHEST, and fromValue(3) finds nothing and throws.
        d_2 p = priorityByValue.get(priorityValue);
        if (p == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return p;
    }
}
