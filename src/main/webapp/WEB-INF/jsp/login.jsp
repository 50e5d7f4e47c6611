<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Logowanie"/></title></head>
<body>
<h1><bean:message key="Logowanie"/></h1>
<c:if test="${param.error == 'true'}"><p style="color:red"><bean:message key="Bledny_login_lub_haslo"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/api/authentication/login">
    <input type="hidden" name="redirectUrl" value="<c:out value='${requestScope.redirectUrl}'/>">
    <p><label><bean:message key="Nazwa_uzytkownika"/> <input name="username" autofocus></label></p>
    <p><label><bean:message key="Haslo"/> <input name="password" type="password"></label></p>
    <p><button type="submit"><bean:message key="Zaloguj"/></button></p>
</form>
</body>
</html>
