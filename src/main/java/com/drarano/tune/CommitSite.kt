package com.drarano.tune

/**
 * Which side won the commit.
 */
public enum class CommitSite {
    /** Stock won. */
    STOCK,

    /** A candidate won. */
    CANDIDATE,
}
