// Stand-in for the component library's exception (com.talrarex.CUF).
package com.talrarex.CUF.util.extension;

public class CUFException extends Exception {

    public CUFException(String message) {
        super(message);
    }
}
