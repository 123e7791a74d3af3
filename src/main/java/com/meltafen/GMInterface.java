/*
 * Two callback shapes: AsyncListener gets one code and result, while onResult splits success from
 * error.
 */
package com.meltafen;

/**
 * Callback types of the SDK's asynchronous calls.
 */
public class GMInterface
{
    public interface AsyncListener
    {
        void onResult(int code, Object result);
    }

    public interface onResult
    {
        void onSuccess(int code, Object data);

        void onError(int code, String msg);
    }
}
