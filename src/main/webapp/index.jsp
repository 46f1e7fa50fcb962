<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Renvalor</h1></body></html>
