<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Uprawnienia"/></title></head>
<body>
<display:table name="alSystemProtection" id="protections" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="userName" escapeXml="true"/>
    <display:column property="isGroup"/>
    <display:column property="system"/>
    <display:column property="admin"/>
    <display:column property="archive"/>
    <display:column property="docclasses"/>
    <display:column property="links"/>
    <display:column property="workflow"/>
    <display:column property="createprocess"/>
    <display:column property="tasks"/>
    <display:column property="searchprocess"/>
    <display:column property="stats"/>
    <display:column property="calendar"/>
    <display:column property="reports"/>
    <c:if test="${showUserAccountRights}"><display:column property="useraccount"/></c:if>
    <display:column property="plugins"/>
    <c:if test="${showViewRights}"><display:column property="views"/></c:if>
    <display:column property="flatSystemProtectionLink"/>
</display:table>
</body>
</html>
