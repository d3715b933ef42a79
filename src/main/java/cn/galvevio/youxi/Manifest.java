/*
 * Holds the app's custom permission names as string constants in a nested class, so code can refer
 * to them without repeating the literals.
 */
package cn.galvevio.youxi;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="cn.galvevio.youxi.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="cn.galvevio.youxi.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="cn.galvevio.youxi.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
