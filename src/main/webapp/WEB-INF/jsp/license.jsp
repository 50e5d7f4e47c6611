<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Licencja"/></title></head>
<body>
<h1><bean:message key="Licencja"/></h1>
<table id="restrictions"></table>
<p id="none" hidden><bean:message key="Brak_licencji"/></p>
<p><a href="${pageContext.request.contextPath}/Logout.do"><bean:message key="Wyloguj"/></a></p>
<script>
fetch('${pageContext.request.contextPath}/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet')
    .then(function (response) { return response.json(); })
    .then(function (answer) {
        var table = document.getElementById('restrictions');
        answer.data.forEach(function (restriction) {
            var row = table.insertRow();
            row.insertCell().textContent = restriction.type;
            row.insertCell().textContent = restriction.value;
        });
        document.getElementById('none').hidden = answer.data.length > 0;
    });
</script>
</body>
</html>
