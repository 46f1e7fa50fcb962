<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>GC dashboard</h1></body></html>
