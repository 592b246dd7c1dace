/*
 * Callback with two success forms: with a response string, or without.
 */
package com.ralmenex.bravaro.viewer.classes;

public abstract class ResponseHandler {
    public abstract void onSuccess(String response);
    public abstract void onSuccess();
}
