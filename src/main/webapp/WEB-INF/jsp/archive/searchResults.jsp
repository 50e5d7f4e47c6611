<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${archiveName}"/></title></head>
<body>
<h1><c:out value="${archiveName}"/></h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<p><bean:message key="Liczba_wynikow"/>: ${iMaxPageSize}</p>
<table id="task">
    <tr><th></th><c:if test="${contentSearch}"><th><bean:message key="Trafnosc"/></th></c:if>
        <c:if test="${showBestFragments}"><th><bean:message key="Fragmenty"/></th></c:if>
        <c:forEach var="index" items="${alIndecies}"><th><c:out value="${index.indexName}"/></th></c:forEach>
        <c:forEach var="column" items="${additionalCols}"><th><c:out value="${column[1]}"/></th></c:forEach></tr>
    <c:forEach var="document" items="${alDocuments}">
        <tr><td>${document.LDocumentId}</td>
            <c:if test="${contentSearch}"><td>${document.indexScore}</td></c:if>
            <c:if test="${showBestFragments}"><td>${document.bestFragments}</td></c:if>
            <c:forEach var="index" items="${alIndecies}"><td><c:forEach var="value" items="${document.alIndecies}"><c:if
                test="${value.id == index.id}"><c:out value="${value.value}"/></c:if></c:forEach></td></c:forEach>
            <c:forEach var="column" items="${additionalCols}"><td><c:choose>
                <c:when test="${column[0] == 'date'}"><c:out value="${document.SDocumentDate}"/></c:when>
                <c:when test="${column[0] == 'owner'}"><c:out value="${document.owner}"/></c:when>
                <c:when test="${column[0] == 'state'}"><c:out value="${document.state}"/></c:when>
                <c:otherwise><c:out value="${document.fileVersions[fn:substringAfter(column[0], 'fileVersions.')]}"/></c:otherwise>
            </c:choose></td></c:forEach></tr>
    </c:forEach>
</table>
</body>
</html>
