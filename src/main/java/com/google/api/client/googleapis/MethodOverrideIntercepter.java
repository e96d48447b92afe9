package com.google.api.client.googleapis;

import com.google.api.client.http.HttpExecuteIntercepter;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.InputStreamContent;

import java.util.EnumSet;

/**
 * {@link HttpExecuteIntercepter} that replaces an HTTP method by a POST request with an
 * "X-HTTP-Method-Override" header set to the replaced method. The HTTP request method override is
 * used for the methods in {@link #override}, or when the HTTP transport does not support
 * {@link com.google.api.client.http.HttpTransport#supportsHead()} or
 * {@link com.google.api.client.http.HttpTransport#supportsPatch()}.
 */
@Deprecated
public class MethodOverrideIntercepter implements HttpExecuteIntercepter {

  /** {@link HttpMethod}s to override. */
  public EnumSet<HttpMethod> override = EnumSet.of(
      HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH, HttpMethod.PUT);

  /**
   * Rewrites any method chosen by overrideThisMethod as a POST, with the original method's name in
   * the X-HTTP-Method-Override header.
   */
  public void intercept(HttpRequest request) {
    if (overrideThisMethod(request)) {
      // replace request method by POST
      HttpMethod origMethod = request.method;
      request.method = HttpMethod.POST;
      // set override header
      request.headers.set("X-HTTP-Method-Override", origMethod.name());
      // The rewritten POST gets an empty body when the original request had none.
      if (request.content == null) {
        InputStreamContent content = new InputStreamContent();
        content.setByteArrayInput(new byte[0]);
        request.content = content;
      }
    }
  }

  /**
   * GET and POST are checked first, so adding them to override has no effect. HEAD and PATCH
   * outside override are rewritten only when the transport lacks support for them.
   */
  private boolean overrideThisMethod(HttpRequest request) {
    HttpMethod method = request.method;
    if (method == HttpMethod.GET || method == HttpMethod.POST) {
      return false;
    }
    if (override.contains(method)) {
      return true;
    }
    switch (method) {
      case HEAD:
        return !request.transport.supportsHead();
      case PATCH:
        return !request.transport.supportsPatch();
      default:
        return false;
    }
  }
}
