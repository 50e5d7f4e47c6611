<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${archiveName}"/></title></head>
<body>
<h1><c:out value="${archiveName}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/SearchDocClasses.do?source=search">
    <input type="hidden" name="lines[0].varName" value="DocClassId">
    <input type="hidden" name="lines[0].varValue" value="${docclassId}">
    <table id="indexes">
        <tr><th><bean:message key="Indeks"/></th><th><bean:message key="Wartosc"/></th><th><bean:message key="Pokaz"/></th></tr>
        <c:forEach var="index" items="${alIndecies}" varStatus="line">
            <tr><td><c:out value="${index.indexName}"/><input type="hidden" name="lines[${line.count}].varName" value="${index.id}">
                    <input type="hidden" name="lines[${line.count}].varType" value="<c:out value='${index.indexType}'/>"></td>
                <td><input name="lines[${line.count}].varValue"></td>
                <td><input type="checkbox" name="lines[${line.count}].varShow" value="on" checked></td></tr>
        </c:forEach>
        <c:set var="first" value="${fn:length(alIndecies) + 1}"/>
        <c:forEach var="column" items="date,owner,fileVersions.version" varStatus="line">
            <tr><td><c:out value="${column}"/><input type="hidden" name="lines[${first + line.index}].varName" value="${column}"></td><td></td>
                <td><input type="checkbox" name="lines[${first + line.index}].varShow" value="on"></td></tr>
        </c:forEach>
    </table>
    <c:if test="${contentSearchEnabled}">
        <p><label><bean:message key="Szukaj_w_tresci"/> <input name="searchPhrase"></label>
            <label><input type="checkbox" name="showBestFragments" value="on"> <bean:message key="Pokaz_fragmenty"/></label></p>
    </c:if>
    <p><button type="submit"><bean:message key="Szukaj"/></button></p>
</form>
</body>
</html>
