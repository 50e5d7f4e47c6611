<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Wyniki_wyszukiwania"/></title></head>
<body>
<h1><bean:message key="Wyniki_wyszukiwania"/>: <c:out value="${fraza}"/></h1>
<p><bean:message key="Liczba_wynikow"/>: ${trafienia}</p>
<table id="results">
    <tr><th><bean:message key="Klasa_dokumentow"/></th><th><bean:message key="Trafnosc"/></th><th><bean:message key="Fragment"/></th><th></th></tr>
    <c:forEach var="result" items="${wyniki_szukania}">
        <tr><td><c:out value="${result.class_name}"/></td><td>${result.score}</td><td>${result.extract}</td>
            <td>${result.tool_tip_link} ${result.action_link}</td></tr>
    </c:forEach>
</table>
</body>
</html>
