<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<% request.setAttribute("positionsTotal", Integer.valueOf((String) request.getAttribute("iMaxPageSize"))); %>
<c:set var="tName"><bean:message key="Nazwa"/></c:set>
<c:set var="tSymbol"><bean:message key="Symbol"/></c:set>
<c:set var="tHigher"><bean:message key="Stanowisko_nadrzedne"/></c:set>
<c:set var="tUnit"><bean:message key="Jednostka_organizacyjna"/></c:set>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Stanowiska"/></title></head>
<body>
<h1><bean:message key="Stanowiska"/></h1>
<html:form action="/SearchPosition">
    ${tName} <html:text property="searchPositionName"/>
    ${tSymbol} <html:text property="searchPositionSymbol"/>
    ${tHigher} <html:text property="searchPositionHigherPosition"/>
    ${tUnit} <html:text property="searchPositionOrganizationalUnit"/>
    <html:submit><bean:message key="Wyszukaj"/></html:submit>
</html:form>
<display:table name="positionsInfo" id="group" requestURI="SearchPosition.do?sourceDisplayTag=true" partialList="true"
               size="positionsTotal" pagesize="${iPageSize}" sort="external">
    <display:column property="m_sPositionId" title="Id"/>
    <display:column property="m_sName" title="${tName}" sortable="true"/>
    <display:column property="m_sSymbol" title="${tSymbol}" sortable="true"/>
    <display:column property="m_sHigherPositionName" title="${tHigher}"/>
    <display:column property="m_sHigherPositionSymbol" title="${tHigher} - ${tSymbol}" sortable="true"/>
    <display:column property="m_sOrgUnitName" title="${tUnit}"/>
    <display:column property="m_sOrgUnitSymbol" title="${tUnit} - ${tSymbol}" sortable="true"/>
</display:table>
</body>
</html>
