package com.taltatia;

public interface PluginCallback {
    void onSuccess(String uid);
    void onError(String errorMessage);
}
