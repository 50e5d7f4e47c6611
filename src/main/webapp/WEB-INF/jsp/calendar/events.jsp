<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Kalendarz"/></title></head>
<body>
<table id="events">
    <c:forEach var="event" items="${eventList}">
        <tr class="${event.taskType}" style="background-color: <c:out value="${event.SColor}"/>">
            <td><jsp:useBean id="start" class="java.util.Date"/><jsp:setProperty name="start" property="time" value="${event.actStartTime}"/>${start}</td>
            <td><c:out value="${event.procDefName}"/></td><td><c:out value="${event.procNames}"/></td><td><c:out value="${event.actNames}"/></td>
            <td><c:out value="${event.procIds}"/></td><td><c:out value="${event.assgIds}"/></td></tr>
    </c:forEach>
</table>
</body>
</html>
