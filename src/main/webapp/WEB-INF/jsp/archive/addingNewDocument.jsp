<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Dodaj_dokument"/></title></head>
<body>
<h1><bean:message key="Dodaj_dokument"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/api/form/documents/upload">
    <input type="hidden" name="processId" value="<c:out value='${processId}'/>">
    <input type="hidden" name="activityId" value="<c:out value='${activityId}'/>">
    <input type="hidden" name="org.apache.struts.taglib.html.TOKEN" value="${sessionScope['org.apache.struts.action.TOKEN']}">
    <p><label><bean:message key="Klasa_dokumentow"/>
        <select name="documentClassId">
            <c:forEach var="docClass" items="${alDocClasses}">
                <option value="${docClass.id}"><c:out value="${docClass.name}"/></option>
            </c:forEach>
        </select></label></p>
    <p><input type="file" name="files" multiple></p>
    <p><button type="submit"><bean:message key="Dodaj"/></button></p>
</form>
</body>
</html>
