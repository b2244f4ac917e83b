package unnamed;

/**
 * Whether the restricted mode has been unlocked. Nothing in this build unlocks it: it stays
 * false, and the modes it guards stay closed while Browser2.restricted is set.
 */
public final class AccessState {
    public static boolean unlocked;
}
