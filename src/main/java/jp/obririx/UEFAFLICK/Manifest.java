/*
 * Holds the IncentiveProvider permission name as a string constant.
 */
package jp.obririx.UEFAFLICK;

public final class Manifest {
    public static final class permission {
        public static final String IncentiveProvider="jp.obririx.UEFAFLICK.permission.IncentiveProvider";
    }
}
