<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Error</h1><p>${errorMsg}</p></body></html>
