/*
 * Mutable holder for one user's task rows, each a map from column name to value, together with the
 * user's email, user name and a query id. The row list starts as an empty LinkedList.
 */
package com.valdador.pwfl.util.extension.P0076.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserTasks {
	
	private List<Map<String, Object>> map = new LinkedList<Map<String, Object>>();
	private String email;
	private String userName;
	private long queryId;
	
	
	/**
	 * Replaces the list reference without copying, so later changes the caller makes to that list
	 * show up here.
	 */
	public void setData(List<Map<String, Object>> newTasksList) {
		this.map = newTasksList;
	}
	
	/**
	 * Appends at the end of the current list, which after setData is the caller's list.
	 */
	public void insertData(Map<String, Object> add) {
		this.map.add(add);
	}
	
	/**
	 * Removes by position and shifts later rows down one place; an index outside 0 to size-1
	 * throws IndexOutOfBoundsException.
	 */
	public void removeDataFromCurrentIndex(int index) {
		this.map.remove(index);
	}
	
	/**
	 * Returns the live list, not a copy, so changes to it alter this holder.
	 */
	public List<Map<String, Object>> getData() {
		return this.map;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public long getQueryId() {
		return queryId;
	}
	public void setQueryId(long queryId) {
		this.queryId = queryId;
	}
	
}
