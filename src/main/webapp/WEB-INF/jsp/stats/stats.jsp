<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Statystyki"/></title></head>
<body>
<form method="post" action="${pageContext.request.contextPath}/Stats.do">
    <select name="statType"><c:forEach var="type" items="userStat,userStatPerProcess,userStatDay,userStatDayPerProc,procStat,procStatPerTask,fullStat">
        <option <c:if test="${type == StatType}">selected</c:if>>${type}</option></c:forEach></select>
    <select name="userStatDayType"><c:forEach var="period" items="day,week,month,year">
        <option <c:if test="${period == periodType}">selected</c:if>>${period}</option></c:forEach></select>
    <input name="startDate" placeholder="yyyy/MM/dd"> <input name="endDate" placeholder="yyyy/MM/dd">
    <button type="submit"><bean:message key="Statystyki"/></button>
</form>
<table id="stats">
    <c:forEach var="list" items="${[userViewList, procUserViewList, procViewList, procTaskViewList]}">
        <c:forEach var="stats" items="${list}">
            <tr><td>${stats.m_dDate}</td><td>${stats.m_sUserName}</td><td><c:out value="${stats.m_sProcessName}"/></td>
                <td><c:out value="${stats.m_sTaskName}"/></td><td>${stats.m_sMinTime}</td><td>${stats.m_sMaxTime}</td>
                <td>${stats.m_sAvgTime}</td><td>${stats.m_sTotalTime}</td><td>${stats.m_iCloseCnt}</td><td>${stats.m_iOpenCnt}</td>
                <td>${stats.m_iAllCnt}</td></tr>
        </c:forEach>
    </c:forEach>
</table>
</body>
</html>
