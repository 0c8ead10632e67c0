/*
 * Lists the kinds of player a screen can use; STREAM is the only one.
 */
package com.ixlerel.dev10047.app607832;

public enum PlayerType {
    STREAM
}
