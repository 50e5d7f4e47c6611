<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><bean:message key="Konfiguracja_bazy_danych"/></title></head>
<body>
<h1><bean:message key="Konfiguracja_bazy_danych"/></h1>
<p><button id="embedded"><bean:message key="Uzyj_wbudowanej_bazy_danych"/></button></p>
<form id="standalone">
    <h2><bean:message key="Uzyj_zewnetrznej_bazy_danych"/></h2>
    <p><label><bean:message key="Adres_bazy_danych"/> <input name="url" size="50" placeholder="jdbc:postgresql://localhost:5432/pwfl"></label></p>
    <p><label><bean:message key="Nazwa_uzytkownika"/> <input name="username"></label></p>
    <p><label><bean:message key="Haslo"/> <input name="password" type="password"></label></p>
    <p><button type="submit"><bean:message key="Uzyj_zewnetrznej_bazy_danych"/></button></p>
    <p id="invalid" hidden style="color:red"><bean:message key="Nie_mozna_polaczyc_z_baza_danych"/></p>
    <p id="restart" hidden><bean:message key="Uruchom_ponownie_program"/></p>
</form>
<script>
var api = '${pageContext.request.contextPath}/api/init/database/';
document.getElementById('embedded').onclick = function () {
    fetch(api + 'embedded', {method: 'POST'}).then(function () { location.href = '${pageContext.request.contextPath}/'; });
};
document.getElementById('standalone').onsubmit = function (event) {
    event.preventDefault();
    var form = event.target;
    var connection = {url: form.url.value, username: form.username.value, password: form.password.value};
    fetch(api + 'standalone', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(connection)})
        .then(function (response) { return response.json(); })
        .then(function (validation) {
            document.getElementById('invalid').hidden = validation.success;
            if (validation.restarting) {
                setTimeout(function () { location.href = '${pageContext.request.contextPath}/'; }, 10000);
            } else if (validation.success) {
                document.getElementById('restart').hidden = false;
            }
        });
};
</script>
</body>
</html>
