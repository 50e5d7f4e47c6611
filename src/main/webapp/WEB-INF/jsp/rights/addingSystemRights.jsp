<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Uprawnienia"/></title></head>
<body>
<table id="mainRights">
    <c:forEach var="right" items="${mainRights}">
        <tr class="${right.m_sLevel}"><td><pre><c:out value="${right.m_sViewName}"/></pre></td><td><c:out value="${right.m_sDescription}"/></td>
            <td><c:out value="${right.m_sModuleName}"/></td></tr>
    </c:forEach>
</table>
</body>
</html>
