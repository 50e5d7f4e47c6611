<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Akcje"/></title></head>
<body>
<h1><bean:message key="Akcje"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<table id="actions">
    <tr><th>Id</th><th><bean:message key="Nazwa"/></th><th><bean:message key="Zdarzenie"/></th><th><bean:message key="Typ"/></th>
        <th><bean:message key="Proces"/></th><th><bean:message key="Wartosci"/></th></tr>
    <c:forEach var="action" items="${alActions}">
        <tr><td>${action.id}</td><td><c:out value="${action.actionName}"/></td><td><c:out value="${action.actionSource}"/></td>
            <td><c:out value="${action.actionType}"/></td><td><c:out value="${action.actionValue}"/></td><td><c:out value="${action.actionValue2}"/></td></tr>
    </c:forEach>
</table>
</body>
</html>
