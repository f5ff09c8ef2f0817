/*
 * Declares permission name strings as constants in a nested class, so code can refer to each
 * permission by field rather than repeating the literal.
 */
package lanlafen.tecuento;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="lanlafen.tecuento.permission.C2D_MESSAGE";
        public static final String CAMERA="android.permission.CAMERA";
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
        /**
         * Permission to write data
         */
        public static final String WRITE_INTERNAL_STORAGE="android.permission.WRITE_INTERNAL_STORAGE";
    }
}
