/*
 * Collects file names for one recipient: email is set once, and the files are added one at a time.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipient's e-mail address with the names of the files to tell them about.
 */
@Getter
public class UserFiles {

	@Setter
	private String email;
	/**
	 * Only addFileName adds names; there is no setter, and the Lombok getter gives the live list.
	 */
	private final List<String> filesList = new ArrayList<String>();

	public void addFileName(String fileName) {
		filesList.add(fileName);
	}
}
