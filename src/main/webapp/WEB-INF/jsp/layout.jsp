<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"></head>
<body>
<tiles:getAsString name="body"/>
</body>
</html>
