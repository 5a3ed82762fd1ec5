/*
 * Single-method callback contract whose sendFD reports success as a boolean.
 */
package com.brinoren.linkcn;

public interface CallbackInterface {
    public boolean sendFD();
}
