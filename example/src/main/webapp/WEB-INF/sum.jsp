<%@ page contentType="text/plain; charset=UTF-8" %>sum is ${body}
