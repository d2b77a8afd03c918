package oracle.dbtools.common.utils;

import java.util.Objects;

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
        return Objects.equals(a, b);
    }
}
