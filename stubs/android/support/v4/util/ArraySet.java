// A small replacement of the support library's ArraySet: a plain Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
