/*
 * Holds integer view-tag identifiers as static constants; the private constructor blocks outside
 * instantiation.
 */
package androidx.fragment;

public final class R$id {
    public static final int fragment_container_view_tag = 2131230830;
    public static final int special_effects_controller_view_tag = 2131230896;
    public static final int visible_removing_fragment_view_tag = 2131230941;

    private R$id() {
    }
}
