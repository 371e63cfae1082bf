/*
 * Receives the asynchronous outcome of a plugin call: one result or error string.
 */
package com.taltatia;

public interface PluginCallback {
    void onSuccess(String result);
    void onError(String errorMessage);
}
