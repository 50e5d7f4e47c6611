/*
 * Decides whether a value is in, or not in, a fixed set. compareWith returns true when membership
 * agrees with isEquals, so with the set {A, B} the value A gives true in equals mode and false
 * otherwise.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import java.util.Arrays;

public class ClientCompareObject {

	private boolean isEquals;
	private String[] compareValues;
	private String compareFieldId;
	
	public ClientCompareObject(boolean isEquals, String[] compareValues, String compareFieldId) {
		this.isEquals = isEquals;
		this.compareValues= compareValues;
		this.compareFieldId = compareFieldId;
	}

	public String getCompareFieldId() {
		return compareFieldId;
	}

	public ClientCompareObject(boolean isEquals, String sValue, String sSeparator, String compareFieldId) {
		this.isEquals = isEquals;
		// String.split takes a regular expression, and the limit -1 keeps trailing empty strings,
		// so "A;B;" split on ";" gives A, B and an empty value.
		compareValues = sValue.split(sSeparator,-1);
		this.compareFieldId = compareFieldId;
	}
	
	public ClientCompareObject(boolean isEquals, String sValue) {
		this.isEquals = isEquals;
		compareValues = new String[1];
		compareValues[0] = sValue;
	}

	public boolean compareWith(String sToCompare) {
		
		boolean compare = Arrays.asList(compareValues).contains(sToCompare);

		if(isEquals && compare) {
			return true;
		} else if(isEquals && !compare) {
			return false;
		} else if(!isEquals && !compare) {
			return true;
		} else {
			return false;
		}
	}
	
}
