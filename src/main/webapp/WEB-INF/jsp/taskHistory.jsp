<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${valdadorForm.activityName}"/></title></head>
<body>
<h1><c:out value="${valdadorForm.activityName}"/></h1>
<p><c:out value="${packageId}"/> (<c:out value="${packageVersion}"/>) / <c:out value="${processDefId}"/> / <c:out value="${activityDefId}"/></p>
<p><c:out value="${processId}"/> / <c:out value="${activityId}"/></p>
<table id="variables">
    <c:forEach items="${valdadorForm.variables}" var="variable">
        <tr><th><c:out value="${variable.key}"/></th><td><c:out value="${variable.value}"/></td></tr>
    </c:forEach>
</table>
</body>
</html>
