<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Statystyki"/></title></head>
<body>
<table id="fullStats">
    <c:forEach var="process" items="${procTaskUserList}">
        <c:forEach var="task" items="${process}">
            <c:forEach var="stats" items="${task.userStats}">
                <tr><td><c:out value="${stats.m_sProcessName}"/></td><td><c:out value="${task.taskName}"/></td><td>${stats.m_sUserName}</td>
                    <td>${stats.m_sMinTime}</td><td>${stats.m_sMaxTime}</td><td>${stats.m_sAvgTime}</td><td>${stats.m_sTotalTime}</td>
                    <td>${stats.m_iCloseCnt}</td><td>${stats.m_iOpenCnt}</td><td>${stats.m_iAllCnt}</td></tr>
            </c:forEach>
        </c:forEach>
    </c:forEach>
</table>
</body>
</html>
