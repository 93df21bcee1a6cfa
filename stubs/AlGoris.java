/**
 * Stand-in for AlGoris, a class injected around the game that holds one shared counter.
 * ScrollCanvas reads it and counts it up; nothing else uses it.
 */
public final class AlGoris {
    public static int controlFlag;
}
