/*
 * Sorts an object array in place with a recursive quicksort. The comparator is chosen from the
 * class of the first element and kept in a static field shared by the recursive calls.
 */
package com.ralletor.bg.core.server.utl;

/**
 * This class sorts an array object. Supported object are:
 *
 * Double Integer String DisabledComboItem
 */
public class SortArray {

    /**
     * Shared by every call, so the entry method is synchronized to stop two sorts from swapping
     * each other's comparator.
     */
    private static Compare sCompare;

    /**
     * An empty array, or one whose first element has no listed type, returns unsorted; the other
     * elements are not type-checked.
     */
    public static synchronized void SortArrayAscending(Object[] objs) {
        if (objs.length == 0) {
            return;
        }
        if (objs[0] instanceof String) {
            sCompare = new StringCompareCaseInsensitive();
        } else if (objs[0] instanceof Double) {
            sCompare = new DoubleCompare();
        } else if (objs[0] instanceof Integer) {
            sCompare = new IntegerCompare();
        } else if (objs[0] instanceof DisabledComboItem) {
            sCompare = new DisabledComboItem("");
        } else {
            return;
        }

        QuickSort(objs, 0, objs.length - 1);
    }

    private static final void QuickSort(Object[] objs, int left, int right) {
        if (right > left) {
            Object pivot = objs[right];
            int i = left - 1;
            int j = right;

            while (true) {
                // Never runs past the end, because objs[right] is the pivot and is not less than
                // itself.
                while (sCompare.lessThan(objs[++i], pivot)) {
                    // loop.
                }
                // The j > 0 guard stops the leftward scan at index 0. Trace [3,1,2]: pivot 2, swap
                // 3 and 1 to get [1,3,2], the scans cross, and the final swap gives [1,2,3].
                while (j > 0 && !sCompare.lessThanOrEqual(objs[--j], pivot)) {
                    // loop
                }
                if (i >= j) {
                    break;
                }
                Swap(objs, i, j);
            }
            // Moves the pivot to index i, its final position, so the recursion excludes it.
            Swap(objs, i, right);
            QuickSort(objs, left, i - 1);
            QuickSort(objs, i + 1, right);
        }

    }

    private static final void Swap(Object[] objs, int loc1, int loc2) {
        Object tmp = objs[loc1];
        objs[loc1] = objs[loc2];
        objs[loc2] = tmp;
    }

}
