/*
 * Holds one row of a return message table as named string fields, filled either through the
 * individual setters or through setValue, which picks the field by a case-insensitive column name.
 * Every field starts as an empty string, and toString prints all of them on one line.
 */
package com.valdador.pwfl.util.extension.P0076.model.rfc;

import com.talrarex.util.Tools;

public class ReturnTableData {
	
	/**
	 * Empty-string defaults make getters return "" for fields never filled, unless a setter is
	 * given null, since the setters store their argument as given.
	 */
	private String message = "";
	private String number = "";
	private String parameter = "";
	private String system = "";
	private String message_v1 = "";
	private String message_v2 = "";
	private String message_v3 = "";
	private String message_v4 = "";
	private String field = "";
	private String type = "";
	private String log_msg_no = "";
	private String row = "";
	private String id = "";
	private String log_no = "";
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getMessage_v1() {
		return message_v1;
	}
	public void setMessage_v1(String message_v1) {
		this.message_v1 = message_v1;
	}
	public String getMessage_v2() {
		return message_v2;
	}
	public void setMessage_v2(String message_v2) {
		this.message_v2 = message_v2;
	}
	public String getMessage_v3() {
		return message_v3;
	}
	public void setMessage_v3(String message_v3) {
		this.message_v3 = message_v3;
	}
	public String getMessage_v4() {
		return message_v4;
	}
	public void setMessage_v4(String message_v4) {
		this.message_v4 = message_v4;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLog_msg_no() {
		return log_msg_no;
	}
	public void setLog_msg_no(String log_msg_no) {
		this.log_msg_no = log_msg_no;
	}
	public String getRow() {
		return row;
	}
	public void setRow(String row) {
		this.row = row;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLog_no() {
		return log_no;
	}
	public void setLog_no(String log_no) {
		this.log_no = log_no;
	}
	
	/**
	 * Compares key against fourteen column names ignoring case, so "message_v1" sets message_v1
	 * just as "MESSAGE_V1" does. A value that Tools.isNullOrEmpty rejects is skipped, so the field
	 * keeps its empty default or an earlier value, and a key matching none of the names changes
	 * nothing. A null key throws NullPointerException at the first equalsIgnoreCase call.
	 */
	public void setValue(String key, String value){
		
		if(key.equalsIgnoreCase("MESSAGE")){
			
			// Unlike setMessage, this path never overwrites a field with a value
			// Tools.isNullOrEmpty rejects, so repeated calls only replace one accepted value with
			// another.
			if(!Tools.isNullOrEmpty(value)){
				this.message = value;
			}
		}else if(key.equalsIgnoreCase("NUMBER")){
			if(!Tools.isNullOrEmpty(value)){
				this.number = value;
			}
		}else if(key.equalsIgnoreCase("PARAMETER")){
			if(!Tools.isNullOrEmpty(value)){
				this.parameter = value;
			}
		}else if(key.equalsIgnoreCase("SYSTEM")){
			if(!Tools.isNullOrEmpty(value)){
				this.system = value;
			}
		}else if(key.equalsIgnoreCase("MESSAGE_V1")){
			if(!Tools.isNullOrEmpty(value)){
				this.message_v1 = value;
			}
		}else if(key.equalsIgnoreCase("MESSAGE_V2")){
			if(!Tools.isNullOrEmpty(value)){
				this.message_v2 = value;
			}
		}else if(key.equalsIgnoreCase("MESSAGE_V3")){
			if(!Tools.isNullOrEmpty(value)){
				this.message_v3 = value;
			}
		}else if(key.equalsIgnoreCase("MESSAGE_V4")){
			if(!Tools.isNullOrEmpty(value)){
				this.message_v4 = value;
			}
		}else if(key.equalsIgnoreCase("FIELD")){
			if(!Tools.isNullOrEmpty(value)){
				this.field = value;
			}
		}else if(key.equalsIgnoreCase("TYPE")){
			if(!Tools.isNullOrEmpty(value)){
				this.type = value;
			}
		}else if(key.equalsIgnoreCase("LOG_MSG_NO")){
			if(!Tools.isNullOrEmpty(value)){
				this.log_msg_no = value;
			}
		}else if(key.equalsIgnoreCase("ROW")){
			if(!Tools.isNullOrEmpty(value)){
				this.row = value;
			}
		}else if(key.equalsIgnoreCase("ID")){
			if(!Tools.isNullOrEmpty(value)){
				this.id = value;
			}
		}else if(key.equalsIgnoreCase("LOG_NO")){
			if(!Tools.isNullOrEmpty(value)){
				this.log_no = value;
			}
		}
	}
	
	/**
	 * Prints all fourteen fields; fields never filled show nothing after their equals sign.
	 */
	@Override
	public String toString() {
		return "ReturnTableData [message=" + message + ", number=" + number + ", parameter="
				+ parameter + ", system=" + system + ", message_v1=" + message_v1 + ", message_v2=" + message_v2
				+ ", message_v3=" + message_v3 + ", message_v4=" + message_v4 + ", field=" + field + ", type=" + type
				+ ", log_msg_no=" + log_msg_no + ", row=" + row + ", id=" + id + ", log_no=" + log_no + "]";
	}
}
