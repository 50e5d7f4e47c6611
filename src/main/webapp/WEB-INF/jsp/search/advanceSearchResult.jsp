<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${viewName}"/></title></head>
<body>
<h1><c:out value="${viewName}"/></h1>
<p><c:out value="${viewDescription}"/></p>
<table id="searchResult">
    <c:forEach var="result" items="${alSearchResult}" varStatus="row">
        <c:if test="${row.first}"><tr><th></th><c:forEach var="value" items="${result.values}"><th><c:out value="${value.key}"/></th></c:forEach></tr></c:if>
        <tr><td>${result.searchLink}</td><c:forEach var="value" items="${result.values}"><td><c:out value="${value.value}"/></td></c:forEach></tr>
    </c:forEach>
</table>
</body>
</html>
