<%@ page contentType="text/html; charset=UTF-8" %>
<%
	// Only a path of this site: the password is posted to it.
	String redirectUrl = request.getParameter("redirectUrl");
	if (redirectUrl == null || !redirectUrl.startsWith("/") || redirectUrl.startsWith("//")) {
		redirectUrl = request.getContextPath() + "/";
	}
	redirectUrl = redirectUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
%>
<html><body><h1>Admin access</h1>
<form method="post" action="<%= redirectUrl %>">
<input type="password" name="adminPassword" autofocus> <input type="submit" value="Continue">
</form></body></html>
