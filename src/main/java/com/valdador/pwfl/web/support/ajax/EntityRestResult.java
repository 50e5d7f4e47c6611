/*
 * Adds a typed entity payload to RestResult, set after construction; the one-argument constructor
 * passes a null error.
 */
package com.valdador.pwfl.web.support.ajax;

public class EntityRestResult<T> extends RestResult {

	private T entity;

	public EntityRestResult(final boolean success) {
		super(success, null);
	}

	public EntityRestResult(final boolean success, final String error) {
		super(success, error);
	}

	public void setEntity(final T entity) {
		this.entity = entity;
	}

	public T getEntity() {
		return entity;
	}

	public EntityRestResult() {
	}

}
