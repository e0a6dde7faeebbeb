/*
 * Holds three fixed integer identifiers as static constants for other code to reference.
 */
package androidx.fragment;

public final class R$id {
  public static final int fragment_container_view_tag = 2131296556;
  
  public static final int special_effects_controller_view_tag = 2131296932;
  
  public static final int visible_removing_fragment_view_tag = 2131297105;

  /**
   * Private, so the class is never instantiated.
   */
  private R$id() {}
}
