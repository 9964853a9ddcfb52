package kd.bos.algo;

/**
 * Stand-in for the platform's join types: the one the callers use.
 */
public enum JoinType {
    /**
     * Every row of the left set, with the matching rows of the right set or none.
     */
    LEFT
}
