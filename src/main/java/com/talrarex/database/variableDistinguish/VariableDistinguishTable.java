/*
 * Holds one row of a variable-distinction table: a view id, a variable id and name, an image path,
 * a color, a view type, a format and two values. Plain getters and setters sit beside "view"
 * getters that turn these fields into display fragments: an image tag, a colored cell, localized
 * view type and format, escaped values, and edit, delete and select links. The nine-argument
 * constructor and SetVariableDistinguishTable fill the same fields. The id is set only through
 * setId and is used only by the edit/delete link.
 */
package com.talrarex.database.variableDistinguish;

import com.talrarex.util.TableDecoratorWrapper;
import com.valdador.pwfl.i18n.MessageHelper;

import org.springframework.util.StringUtils;

public class VariableDistinguishTable {
	/**
	 * Not assigned by the nine-argument constructor or SetVariableDistinguishTable, so it stays
	 * null until setId is called; a null id is concatenated as the text null in
	 * getVariableDistinguishLink.
	 */
	private Long id;
	private String imagePath;
	private String color;
	private String variableId;
	private String variableName;
	private String variableViewType;
	private String variableFormat;
	private String variableValue2;
	private String variableValue;
	private String viewId;
	
	/**
	 * @return the variableName
	 */
	public String getVariableName() {
		return variableName;
	}

	/**
	 * @param variableName the variableName to set
	 */
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public VariableDistinguishTable() {

	}

	/**
	 * @return Returns the id.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return Returns the imagePath.
	 */
	public String getImagePath() {
		return imagePath;
	}
	
	/**
	 * @return Returns the image tag followed by the imagePath.
	 */
	public String getImagePathIcon() {
		// The path is used three times, as image source, as alt text and as visible text after a
		// line break; a null path is concatenated as the text null in all three places.
		return "<IMG SRC=\""+imagePath+"\" align=\"top\" ALT=\""+imagePath+"\"><BR>"+imagePath;
	}	

	/**
	 * @param imagePath
	 *            The imagePath to set.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * @return Returns the color.
	 */
	public String getColor() {
		return color;
	}
	/**
	 * @return Returns the viewColor.
	 */
	public String getViewColor() {
		String sRet = "";
		// Builds a one-cell, 60px-wide table whose background is the color value, with the same
		// value shown as text after a non-breaking space; for example "#ff0000" gives a red cell
		// labelled #ff0000.
		sRet = "<table border=0 width=60px><tr><td width=60px style=\"width:60px; background-color: "+color+"\">&nbsp;"+color+"</td></tr></table>";
		return sRet;
	}
	/**
	 * @param color
	 *            The color to set.
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @return Returns the variableId.
	 */
	public String getVariableId() {
		return variableId;
	}

	/**
	 * @param variableId
	 *            The variableId to set.
	 */
	public void setVariableId(String variableId) {
		this.variableId = variableId;
	}
	
	/**
	 * @return Returns the variableViewType.
	 */
	public String getVariableViewType() {
		return variableViewType;
	}
	
	/**
	 * @return Returns the viewVariableViewType.
	 */
	public String getViewVariableViewType() {
		// hasText is false for null, empty and whitespace-only values, so those return "" without
		// a lookup; any other value is used as a message key for MessageHelper.
		if (StringUtils.hasText(variableViewType)) {
			return com.valdador.pwfl.i18n.MessageHelper.getMessage(variableViewType);
		}
		else return "";
	}
	
	/**
	 * @param variableViewType
	 *            The variableViewType to set.
	 */
	public void setVariableViewType(String variableViewType) {
		this.variableViewType = variableViewType;
	}
	
	/**
	 * @return Returns the variableFormat.
	 */
	public String getVariableFormat() {
		return variableFormat;
	}
	
	/**
	 * @return Returns the viewVariableFormat.
	 */
	public String getViewVariableFormat() {
		// Same rule as getViewVariableViewType: only a value with text is looked up as a message
		// key, otherwise "" is returned.
		if (StringUtils.hasText(variableFormat)) {
			return com.valdador.pwfl.i18n.MessageHelper.getMessage(variableFormat);
		}
		else return "";
	}
	
	/**
	 * @param variableFormat
	 *            The variableFormat to set.
	 */
	public void setVariableFormat(String variableFormat) {
		this.variableFormat = variableFormat;
	}
	
	/**
	 * All nine parameters are Strings, so the compiler does not catch swapped arguments. Callers
	 * must keep this order, which differs from the field order; id is left unset.
	 */
	public VariableDistinguishTable(String viewId,String imagePath,String variableId, String variableName, String color,String variableViewType,String variableFormat, String variableValue, String variableValue2) {
		this.viewId = viewId;
		this.variableName = variableName;
		this.imagePath = imagePath;
		this.variableId = variableId;
		this.color = color;
		this.variableViewType = variableViewType;
		this.variableFormat = variableFormat;
		this.variableValue2 = variableValue2;
		this.variableValue = variableValue;
	}
	
	/**
	 * Performs the same assignments as the nine-argument constructor, so an existing instance can
	 * be refilled; id keeps its current value.
	 */
	public void SetVariableDistinguishTable(String viewId, String imagePath,String variableId, String variableName, String color,String variableViewType,String variableFormat, String variableValue, String variableValue2) {
		this.viewId = viewId;
		this.variableName = variableName;
		this.imagePath = imagePath;
		this.variableId = variableId;
		this.color = color;
		this.variableViewType = variableViewType;
		this.variableFormat = variableFormat;
		this.variableValue2 = variableValue2;
		this.variableValue = variableValue;
	}
	
	/**
	 * @return Returns the variableValue2.
	 */
	public String getVariableValue2() {
		return variableValue2;
	}
	
	/**
	 * @return Returns the variableValue2 escaped.
	 */
	public String getVariableValue2EscapeXml() {
		// Only angle brackets are replaced, and ampersands and quotes pass through; for example
		// "a<b>" becomes "a&lt;b&gt;", and null is returned as null.
		if (variableValue2!=null) {
			return variableValue2.replace("<", "&lt;").replace(">", "&gt;");
		}else return variableValue2;
	}

	/**
	 * @param variableValue2 The variableValue2 to set.
	 */
	public void setVariableValue2(String variableValue2) {
		this.variableValue2 = variableValue2;
	}

	/**
	 * @return Returns the variableValue.
	 */
	public String getVariableValue() {
		return variableValue;
	}
	
	/**
	 * @return Returns the variableValue escaped.
	 */
	public String getVariableValueEscapeXml() {
		if (variableValue!=null) {
			String value =variableValue.replace("<", "&lt;").replace(">", "&gt;");
			// Runs after the escaping because the [/br] marker contains no angle brackets and
			// survives it, then becomes a real tag; for example "x<y[/br]z" becomes
			// "x&lt;y</br>z". Swapping the steps would escape the inserted tag.
			value=value.replace("[/br]", "</br>");
			return value;
		}else return variableValue;
	}

	/**
	 * @param variableValue The variableValue to set.
	 */
	public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}
	
	/**
	 * @return Returns the viewId.
	 */
	public String getViewId() {
		return viewId;
	}
	/**
	 * @param viewId The viewId to set.
	 */
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
	
	public String getVariableDistinguishLink() {
		// Both links use a no-op javascript href, and their onclick returns false so the page does
		// not navigate. The id is passed straight into the editDistinction and deleteDistinction
		// calls, and the labels come from message keys.
		return "<a href=\"javascript://nop/\" onclick='editDistinction("+ id + "); return false;'>"+MessageHelper.getMessage("Zmien")+"</a>"
		        + " | <a href=\"javascript://nop/\" onclick='deleteDistinction("+ id + "); return false;'>"+MessageHelper.getMessage("Usun")+"</a>";
		
	}
	
	public String getVariableLink() {
		// variableName goes through TableDecoratorWrapper.escapeJsInHtmlAttribute because it ends
		// up in a double-quoted JavaScript string inside a single-quoted onclick attribute.
		return "<a href=\"javascript://nop/\" onclick='SetVariableIdName(\""+ variableId + "\", \""+ TableDecoratorWrapper.escapeJsInHtmlAttribute(variableName) + "\"); return false;'>"+MessageHelper.getMessage("Wybierz")+"</a>";
		
	}
	

}
