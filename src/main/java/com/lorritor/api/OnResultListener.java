/*
 * Receives the final JSON when a screen ends through SuperActivity.finishWithResult.
 */
package com.lorritor.api;

public interface OnResultListener {
    void onResult(String json);
}
