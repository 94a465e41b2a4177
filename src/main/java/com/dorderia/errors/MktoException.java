package com.dorderia.errors;

/**
 * Checked failure of an SDK operation, such as a server call or showing a push.
 */
public class MktoException extends Exception {

    public MktoException(String message) {
        super(message);
    }
}
