<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Raporty"/></title></head>
<body>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<display:table name="alReports" id="reports" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="reportName" escapeXml="true"/>
    <display:column property="reportDescr" escapeXml="true"/>
    <display:column property="reportType"/>
    <display:column property="reportsLink"/>
</display:table>
<form method="post" action="${pageContext.request.contextPath}/SaveReport.do">
    <input name="reportName"> <input name="reportDescr"> <input name="viewId">
    <textarea name="sqlQuery"></textarea>
    <button type="submit"><bean:message key="Zapisz"/></button>
</form>
</body>
</html>
