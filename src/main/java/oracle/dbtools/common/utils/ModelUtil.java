package oracle.dbtools.common.utils;

/**
 * Helpers for comparing model values.
 */
public final class ModelUtil {

    private ModelUtil() {
    }

    /**
     * @return true when both are null or a.equals(b)
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
