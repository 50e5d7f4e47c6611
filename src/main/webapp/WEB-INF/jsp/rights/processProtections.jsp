<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Uprawnienia"/></title></head>
<body>
<h1><bean:message key="Uprawnienia"/>: <c:out value="${param.procTypeId}"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<display:table name="alProcessProtection" id="protections" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="userName" escapeXml="true"/>
    <display:column property="isGroupVar"/>
    <display:column property="viewProcess"/>
    <display:column property="createProcess"/>
    <display:column property="deleteProcess"/>
    <display:column property="statsProcess"/>
    <display:column property="processProtectionLink"/>
</display:table>
<form method="post" action="${pageContext.request.contextPath}/AddProcessProtection.do?procTypeId=${param.procTypeId}">
    <input name="userName"> <label><input type="checkbox" name="isGroup" value="true"> <bean:message key="Grupa"/></label>
    <label><input type="checkbox" name="viewProcess" value="true"> <bean:message key="Podglad_procesu"/></label>
    <label><input type="checkbox" name="createProcess" value="true"> <bean:message key="Tworzenie_procesu"/></label>
    <label><input type="checkbox" name="deleteProcess" value="true"> <bean:message key="Usuwanie_procesu"/></label>
    <label><input type="checkbox" name="statsProcess" value="true"> <bean:message key="Statystyki"/></label>
    <button type="submit"><bean:message key="Dodaj"/></button>
</form>
</body>
</html>
