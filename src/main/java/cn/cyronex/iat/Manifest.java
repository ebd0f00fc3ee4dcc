/*
 * Defines one custom permission name string, reachable as Manifest.permission.JPUSH_MESSAGE.
 */
package cn.cyronex.iat;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.cyronex.iat.permission.JPUSH_MESSAGE";
    }
}
