package com.talrarex.enhydra.shark.transaction;

/** The workflow transaction in which the archive hands a document event of an activity to its handlers. */
public class WfActivityTransaction {
}
