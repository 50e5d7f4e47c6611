<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Archiwum"/></title></head>
<body>
<h1><bean:message key="Archiwum"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<ul id="docclasses">
    <c:forEach var="docClass" items="${alDocClasses}">
        <li><a href="${pageContext.request.contextPath}/ShowIndexesForArchiveSearch.do?docclassId=${docClass.id}"><c:out value="${docClass.name}"/></a></li>
    </c:forEach>
</ul>
<h2 id="search"><bean:message key="Wyszukiwanie_pelnotekstowe"/></h2>
<form method="post" action="${pageContext.request.contextPath}/FullTextSearchResult.do">
    <p><label><bean:message key="Szukana_fraza"/> <input name="fraza"></label>
        <label><input type="checkbox" name="dokladnie" value="on"> <bean:message key="Dokladnie"/></label></p>
    <c:forEach var="docClass" items="${alDocClasses}">
        <p><input type="hidden" name="wybrane_klasy" value="${docClass.id}">
            <label><input type="checkbox" name="wybrane_klasy" value="on"> <c:out value="${docClass.name}"/></label></p>
    </c:forEach>
    <p><button type="submit"><bean:message key="Szukaj"/></button></p>
</form>
</body>
</html>
