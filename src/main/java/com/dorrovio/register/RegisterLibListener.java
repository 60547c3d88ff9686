package com.dorrovio.register;

public interface RegisterLibListener {
    void onError(String error);
    void registerFinish();
}
