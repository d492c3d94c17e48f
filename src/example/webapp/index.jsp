<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%= com.xiaomi.aegis.utils.AegisFacade.getUserInfo(request) %>
