/*
 * Single-method callback that reports an operation has finished.
 */
package com.seltetor.freemusic.util;

public interface ICompleteListener {
    void complete();
}
