package com.valdador.pwfl.core.context;

/** Thrown when a context that is bound to the request's thread is asked for outside of one. */
public class ContextNotActiveException extends RuntimeException {
}
