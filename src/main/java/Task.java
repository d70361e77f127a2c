/**
 * A quest slot: its progress is a script value, cleared by a new game and by the return to town.
 */
public final class Task {
    /** All quest slots; Script.initVariables creates every one of them. */
    public static Task[] tasks;

    public short progress;
}
