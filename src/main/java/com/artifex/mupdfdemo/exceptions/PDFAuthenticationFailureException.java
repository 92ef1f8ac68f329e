package com.artifex.mupdfdemo.exceptions;

import java.io.IOException;

/**
 * PDF Authentication Failure Exception is used to describe failure in authenticating a requested PDF resource
 */
public class PDFAuthenticationFailureException extends IOException {

    /**
     * A subtype of IOException, so callers catching IOException also catch authentication failures
     * unless they catch this type first.
     */
    public PDFAuthenticationFailureException() {
        super();
    }

    public PDFAuthenticationFailureException(String message) {
        super(message);
    }

    public PDFAuthenticationFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFAuthenticationFailureException(Throwable cause) {
        super(cause);
    }
}
