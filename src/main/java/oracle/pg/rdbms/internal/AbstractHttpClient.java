/*
 * Base for JSON-over-HTTP clients: the post, put, get and delete helpers all funnel into
 * requestJson. One ObjectMapper and one HttpClientContext with a single cookie store are created
 * per instance and reused for every request, so cookies set by one response are sent on later
 * requests from the same client. Each call either returns a JsonResponse holding status, request
 * id, parsed JSON object and cookie store, or throws GraphClientException carrying the request id.
 */
package oracle.pg.rdbms.internal;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pg.rdbms.exception.GraphClientException;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpClient {
	  private static final Logger log = LoggerFactory.getLogger(AbstractHttpClient.class);

  protected static final String ACCESS_TOKEN = "access_token";
  protected static final String OCI_REQUEST_ID_HEADER = "opc-request-id";
  protected static final String ADB_REQUEST_ID_HEADER = "Request-Id";

  protected final HttpClient httpClient;
  protected final ObjectMapper objectMapper;
  /**
   * Shared by all requests of this client; its cookie store is the one handed out in every
   * JsonResponse.
   */
  private final HttpClientContext context;

  protected AbstractHttpClient(HttpClient httpClient) {
    this.httpClient = Objects.requireNonNull(httpClient);
    this.objectMapper = new ObjectMapper();
    this.context = HttpClientContext.create();
    this.context.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
  }

  /**
   * Convenience form with no request id and no extra headers, so the id is taken from the response
   * instead.
   */
  protected JsonResponse postJson(URI url, Map<String, Object> body) {
    return postJson(url, body, null, null);
  }

  protected JsonResponse postJson(URI url,
      Map<String, Object> body,
      String requestId,
      Map<String, String> additionalHeaders) {
    log.info("POST {}", url);
    return requestJson(new HttpPost(url), body, requestId, additionalHeaders);
  }

  protected JsonResponse putJson(URI url, Map<String, Object> body) {
    return putJson(url, body, null, null);
  }
  
  protected JsonResponse putJson(URI url, Map<String, Object> body,
      String requestId, Map<String, String> additionalHeaders) {
	log.info("PUT {}", url);
    return requestJson(new HttpPut(url), body, requestId, additionalHeaders);
  }

  /**
   * GET and DELETE send no body, so they go straight to the header-setting overload.
   */
  protected JsonResponse getJson(URI url, String requestId, Map<String, String> additionalHeaders) {
    return requestJson(new HttpGet(url), requestId, additionalHeaders);
  }

  protected JsonResponse deleteJson(URI url, String requestId, Map<String, String> additionalHeaders) {
    return requestJson(new HttpDelete(url), requestId, additionalHeaders);
  }

  /**
   * Serializes a non-null body into a JSON string entity before delegating. This catch only sees
   * serialization failures, because the delegate turns its own IOExceptions into
   * GraphClientException.
   */
  private JsonResponse requestJson(HttpUriRequestBase request,
      Map<String, Object> body,
      String requestId,
      Map<String, String> additionalHeaders) {
    try {
      if (body != null) {
        StringEntity entity = new StringEntity(objectMapper.writeValueAsString(body), ContentType.APPLICATION_JSON);
        request.setEntity(entity);
      }
      return requestJson(request, requestId, additionalHeaders);
    } catch (IOException e) {
      throw new GraphClientException("could not serialize JSON", requestId, e);
    }
  }

  JsonResponse requestJson(HttpUriRequestBase request, String requestId, Map<String, String> additionalHeaders) {
    // Resolved before the try so the URI is available to the error messages below, including the
    // HTTP hint.
    URI url = getRequestUri(request, requestId);
    try {
      // Fixed JSON headers are set first and additionalHeaders afterwards, so an extra header with
      // the same name replaces them.
      request.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
      request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
      if (requestId != null) {
        request.setHeader(ADB_REQUEST_ID_HEADER, requestId);
      }
      if (additionalHeaders != null) {
        additionalHeaders.forEach(request::setHeader);
      }
      ClassicHttpResponse response = (ClassicHttpResponse) httpClient.execute(request, context);
      int statusCode = response.getCode();
      log.debug("statusCode = {}", statusCode);
      String responseBody = "";
      try {
        // Without a caller-supplied id, the opc-request-id response header, if present, becomes
        // the id reported in the result or in any exception.
        if (requestId == null) {
          requestId = getRequestIdFromResponse(response);
        }
        if (response.getEntity() == null && statusCode >= 200 && statusCode < 300) {
          // A success without a body, such as 204 No Content, is an empty JSON object.
          return new JsonResponse(statusCode, requestId, new HashMap<>(), context.getCookieStore());
        }
        responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        log.debug("response (raw) = {}", responseBody);
        String contentType = response.getEntity() == null ? null : response.getEntity().getContentType();
        // A body not labelled application/json is rejected before the status is checked, so an
        // HTML error page yields this message with its raw text, and even a 2xx with such a body
        // fails.
        if (contentType == null || !contentType.contains(ContentType.APPLICATION_JSON.getMimeType())) {
          String msg = MessageFormat.format("Could not complete request successfully, please contact the server admin. HTTP status code {0}: {1}",
              statusCode,
              responseBody);
          throw new GraphClientException(msg, requestId);
        }
        // A JSON body with a non-2xx status, e.g. 404 with an error object, is reported with the
        // status and raw body.
        if (statusCode < 200 || statusCode >= 300) {
          String msg = MessageFormat.format("Could not complete request successfully. HTTP status code {0}: {1}",
              statusCode,
              responseBody);
          throw new GraphClientException(msg, requestId);
        }
        // The body must be a JSON object; other Jackson read errors, such as a top-level array,
        // are IOExceptions and fall to the outer catch as a failed request.
        Map<String, Object> json = objectMapper.readValue(responseBody, Map.class);
        log.debug("response (parsed) = {}", json);
        return new JsonResponse(statusCode, requestId, json, context.getCookieStore());
      } catch (JsonParseException | ParseException e) {
        // Parse errors over plain http get a hint to switch to HTTPS; otherwise the message
        // carries status and raw body.
        if (url.getScheme() != null && url.getScheme().equals("http")) {
          throw new GraphClientException("Could not parse server response. Try to use HTTPS instead of HTTP.",
              requestId,
              e);
        }
        String msg = MessageFormat.format("Could not parse server response. HTTP status code {0}: {1}",
            statusCode,
            responseBody);
        throw new GraphClientException(msg, requestId, e);
      } finally {
        // Runs on every path, including returns and thrown GraphClientExceptions; an IOException
        // from closing reaches the outer catch.
        close(response);
      }
    } catch (IOException e) {
      // Covers failures of execute, of reading the entity, of non-parse JSON errors and of closing
      // the response.
      String message = "could not execute request " + request.getMethod() + " " + url;
      throw new GraphClientException(message, requestId, e);
    }
  }

  private URI getRequestUri(HttpUriRequestBase request, String requestId) {
    try {
      return request.getUri();
    } catch (URISyntaxException e) {
      String message = "could not obtain URI from request";
      throw new GraphClientException(message, requestId, e);
    }
  }

  protected static void close(HttpResponse response) throws IOException {
    if (response instanceof CloseableHttpResponse) {
      ((CloseableHttpResponse) response).close();
    }
  }

  protected static String getRequestIdFromResponse(HttpResponse response) {
    Header header = response.getFirstHeader(OCI_REQUEST_ID_HEADER);
    if (header == null) {
      return null;
    }
    return header.getValue();
  }

  /**
   * Holds one call's outcome; the cookie store is the client's shared store rather than a copy, so
   * it also reflects later requests.
   */
  protected static class JsonResponse {
    private final int statusCode;
    private final String requestId;
    private final Map<String, Object> body;
    private final CookieStore cookies;

    public JsonResponse(int statusCode, String requestId, Map<String, Object> body, CookieStore cookies) {
      this.statusCode = statusCode;
      this.requestId = requestId;
      this.body = body;
      this.cookies = cookies;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public String getRequestId() {
      return requestId;
    }

    public Map<String, Object> getBody() {
      return body;
    }

    public CookieStore getCookies() {
      return cookies;
    }
  }
}
