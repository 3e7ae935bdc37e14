/* Stand-in for Tencent MTA's start failure (MTA is not served). */
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
