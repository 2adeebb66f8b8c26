/*
 * Callback interface invoked once a crop operation has finished.
 */
package com.sytenia.ishare.utils;

public interface ICropComplete {
    void afterCrop();
}
