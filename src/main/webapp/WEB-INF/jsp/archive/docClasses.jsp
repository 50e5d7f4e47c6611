<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Klasy_dokumentow"/></title></head>
<body>
<h1><bean:message key="Klasy_dokumentow"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<table id="docclasses">
    <tr><th>Id</th><th><bean:message key="Nazwa"/></th><th><bean:message key="Opis"/></th></tr>
    <c:forEach var="docClass" items="${alDocClasses}">
        <tr><td>${docClass.id}</td><td><c:out value="${docClass.name}"/></td><td><c:out value="${docClass.description}"/></td></tr>
    </c:forEach>
</table>
<form method="post" action="${pageContext.request.contextPath}/AddDocClass.do">
    <p><label><bean:message key="Nazwa"/> <input name="docclassName"></label></p>
    <p><label><bean:message key="Opis"/> <input name="docclassDescr"></label></p>
    <p><label><bean:message key="Katalog"/> <input name="directoryName" value="1"></label></p>
    <p><label><bean:message key="Maksymalny_rozmiar_pliku"/> (kB) <input name="maxFileSize" value="0"></label></p>
    <p><label><bean:message key="Indeksowanie_tresci"/> <input type="checkbox" name="docclassIndexing" value="true"></label></p>
    <p><label><bean:message key="Polaczenie_logiczne"/> <select name="logicalConnection"><option>AND</option><option>OR</option></select></label></p>
    <p><button type="submit"><bean:message key="Dodaj"/></button></p>
</form>
</body>
</html>
