/*
 * Single-method callback that passes an implementer one int command-set value.
 */
package com.prideza.sdk2;

public interface RecognizeCmdSetCallback {
    /**
     * 获取支持指令集
     */
    void recognize(int cmdSet);
}
