/*
 * Exposes the same notification layout identifiers, with identical values, as static constants for
 * this package.
 */
package androidx.slidingpanelayout;

public final class R$layout {
    public static final int notification_action = 2131427361;
    public static final int notification_action_tombstone = 2131427362;
    public static final int notification_template_custom_big = 2131427369;
    public static final int notification_template_icon_group = 2131427370;
    public static final int notification_template_part_chronometer = 2131427374;
    public static final int notification_template_part_time = 2131427375;

    /**
     * Private constructor keeps outside code from creating instances.
     */
    private R$layout() {
    }
}
