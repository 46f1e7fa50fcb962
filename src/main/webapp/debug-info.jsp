<%@ page contentType="application/json; charset=UTF-8" %>${JSON_STRING}
