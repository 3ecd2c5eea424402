/*
 * Holds one permission name string as a compile-time constant.
 */
package be.fennetia.diamondloupe;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="be.fennetia.diamondloupe.gcm.permission.C2D_MESSAGE";
  }
}
