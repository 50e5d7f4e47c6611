<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Uprawnienia"/></title></head>
<body>
<display:table name="alSystemProtection" id="protections" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="userName" escapeXml="true"/>
    <display:column property="isGroupVar"/>
    <display:column property="moduleViewName" escapeXml="true"/>
    <display:column property="systemProtectionLink"/>
</display:table>
</body>
</html>
