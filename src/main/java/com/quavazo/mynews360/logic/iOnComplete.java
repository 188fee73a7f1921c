/*
 * Callback reporting whether an operation succeeded, through a single boolean.
 */
package com.quavazo.mynews360.logic;

public interface iOnComplete {
    public void done(boolean success);
}
