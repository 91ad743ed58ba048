<%@ page contentType="text/plain" import="java.util.logging.Level, java.util.logging.Logger" %><%
    final String level = request.getParameter("level");
    Logger.getLogger("example").log(Level.parse(level == null ? "INFO" : level), request.getParameter("msg"));
%>logged
