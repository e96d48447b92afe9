/*
 * Builds the HTTP requests and JSON bodies for the Tasks API client, sharing one request factory
 * and one JsonFactory. buildHttpRequest joins the server, base path and request path into a
 * GoogleUrl and adds the key, JSON format and pretty-print query fields. It then sets the
 * User-Agent header, passes the request through the method override, and adds the access token
 * when one is set. createSerializer wraps an object as JSON content using the same JsonFactory
 * that the parser reads with.
 */
package com.google.api.services.tasks;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.MethodOverride;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

class ApiClient {

  public String baseServer;

  public String basePath;
  
	final JsonHttpParser jsonParser;

	final HttpRequestFactory requestFactory;
	
	final JsonFactory jsonFactory;

	protected ApiClient(
			String baseServer, String path, HttpTransport transport,
			HttpRequestInitializer httpRequestInitializer,
			JsonFactory jsonFactory) {
		this.baseServer = baseServer;
		basePath = path;
		this.jsonFactory = jsonFactory;
		// The parser and the serializer share this.jsonFactory, so responses are read with the
		// same JSON library that encodes request bodies.
		jsonParser = new JsonHttpParser();
		jsonParser.jsonFactory = this.jsonFactory;
		requestFactory =
			transport.createRequestFactory(httpRequestInitializer);
	}

	public String apiKey;
	/**
	 * Copied to the URL's prettyprint field on each request. The initial value is null.
	 */
	public Boolean prettyPrint = null; 

	private String accessToken;

	/** Sets the access token that is applied to each built request. */
	@Deprecated public void setAccessToken(String accessToken) {
	  this.accessToken = accessToken;
	}

	private String userAgent;

	/** Sets the app name for the {@code User-Agent} header. */
	public void setApplicationName(String appName) {
	  this.userAgent = appName;
	}

	private final MethodOverride methodOverride = new MethodOverride();

	
	/**
	 * Builder used to generate http requests.
	 */
	HttpRequest buildHttpRequest( HttpMethod method,
										    final String urlPath,
										    Tasks.RemoteRequest remoteReq)
										      throws IOException {
		// The URL is rebuilt on every call, so changes to baseServer, basePath, apiKey or
		// prettyPrint take effect on the next request.
		GoogleUrl url = GoogleUrl.create(baseServer + basePath, urlPath, remoteReq);
	  url.key = apiKey;
	  url.alt = "json";
	  url.prettyprint = prettyPrint;
	  // The request is created with no content. Callers attach a body, for example one from
	  // createSerializer, afterwards.
	  HttpRequest request = requestFactory.buildRequest(method, url, null);
	  if (userAgent != null) {
	    request.headers.userAgent = userAgent;
	  }
	  // Runs after the User-Agent is set and before the access token is added. The token step
	  // therefore works on the request as the override left it.
	  methodOverride.intercept(request);
	  if (accessToken != null) {
	    new GoogleAccessProtectedResource(accessToken).intercept(request);
	  }
		return request;
	}

  /**
   * Wraps data as JSON content encoded with the client's shared JsonFactory.
   */
  JsonHttpContent createSerializer(Object data) {
    JsonHttpContent content = new JsonHttpContent();
    content.jsonFactory = jsonFactory;
    content.data = data;
    return content;
  }

}
