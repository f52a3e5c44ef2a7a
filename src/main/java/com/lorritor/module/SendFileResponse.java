/*
 * Holds one filename field, null until set.
 */
package com.lorritor.module;

public class SendFileResponse {
    public String filename;
}
