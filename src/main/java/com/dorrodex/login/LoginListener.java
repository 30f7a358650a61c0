/*
 * Declares a callback contract with one method for confirmation and one for cancellation.
 */
package com.dorrodex.login;

public interface LoginListener {
    void onConfirm();
    void onCancel();
}
