<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Workflow</title></head>
<body>
<p><c:out value="${sessionScope.username}"/></p>
<p><a href="${pageContext.request.contextPath}/License.do">License</a> | <a href="${pageContext.request.contextPath}/Logout.do">Logout</a></p>
</body>
</html>
