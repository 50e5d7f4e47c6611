/*
 * The lowercase name of each constant is the file extension that ScriptHelper matches.
 */
package com.valdador.pwfl.util.script;

/** The kinds of external form scripts, by file extension. */
public enum ScriptType {
    JS, CSS
}
