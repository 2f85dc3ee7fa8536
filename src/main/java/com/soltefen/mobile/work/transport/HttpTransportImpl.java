/*
 * Sends GET and POST requests over HttpURLConnection and turns each into a status code with a body
 * string, or into a boolean. Every public method opens its connection through openConnection,
 * which applies timeouts, cache headers, the session cookie, the challenge header on POSTs and,
 * last, the SSLTrustAdapter. Depending on the method, it then adds caller headers and the referrer
 * cookie, writes any body, reads the size-capped response and disconnects in finally. Set-Cookie
 * headers seen by get, post and postJson are parsed and handed to the SessionTokenStore as one new
 * map.
 */
package com.soltefen.mobile.work.transport;

import com.soltefen.mobile.exceptions.InvalidCertificateException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Implements the {@link HttpTransport} methods over {@link HttpURLConnection}.
 */
public class HttpTransportImpl implements HttpTransport {

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final String COOKIE_HEADER = "Cookie";

    public static final Logger LOGGER = LogFactory.getLogger(HttpTransportImpl.class);
    /**
     * Counted in characters read by readResponse, not in bytes: 1024 * 1024 = 1048576 characters.
     */
    public static final int DEFAULT_MAX_RESPONSE_SIZE = 1024 * 1024; // 1 MB
    public final RequestConfig config;
    /**
     * Filled from config.getKey() on the first POST that finds a key, then reused by every later
     * POST of this instance. While the config has no key, it stays null and is looked up again on
     * each POST.
     */
    public String challengeKey;
    public final SSLTrustAdapter adapter;
    public final UrlFactory urlFactory;
    public final SessionTokenStore cookieStore;
    public final int maxResponseSize;

    public HttpTransportImpl(SSLTrustAdapter adapter,
                             RequestConfig config,
                             SessionTokenStore cookieStore,
                             UrlFactory urlFactory) {
        this(adapter,config,cookieStore,urlFactory,DEFAULT_MAX_RESPONSE_SIZE);
    }

    public HttpTransportImpl(SSLTrustAdapter adapter,
                             RequestConfig config,
                             SessionTokenStore cookieStore,
                             UrlFactory urlFactory,
                             int maxResponseSize) {
        this.adapter = adapter;
        this.config = config;
        this.urlFactory = urlFactory;
        this.cookieStore = cookieStore;
        this.maxResponseSize = maxResponseSize;
    }

    /**
     * OutputStreamWriter encodes with the platform default charset and buffers, so the flush is
     * needed before getResponseCode sends the request and waits for the status. The writer is
     * closed even on failure, and an error while closing is only logged.
     */
    private int writeString(String content, HttpURLConnection conn) throws IOException {
        int rc;
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(conn.getOutputStream());
            out.write(content);
            out.flush();
            rc = conn.getResponseCode();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log('d',"Failed closing OutputStreamWriter object", e);
                }
            }
        }
        return rc;
    }

    /**
     * DataOutputStream does not buffer here, so no flush is needed before getResponseCode. Closing
     * follows the same pattern as writeString.
     */
    private int writeBytes(byte[] content, HttpURLConnection conn) throws IOException {
        int rc;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(conn.getOutputStream());
            out.write(content);
            rc = conn.getResponseCode();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log('d',"Failed closing DataOutPutStream object", e);
                }
            }
        }
        return rc;
    }

    /**
     * Reads characters one at a time. Reaching the cap throws SecurityException, which is not an
     * IOException, so only the callers that catch Exception absorb it.
     */
    private String readResponse(InputStream inStream) throws IOException {
        String buffer = null;
        BufferedReader br = null;
        try {
             br = new BufferedReader(new InputStreamReader(inStream));
             StringBuilder sb = new StringBuilder();
             int c;
             int index = 0;
             // The index is checked before each read, so at most maxResponseSize + 1 characters
             // are read before the loop stops.
             while (index <= maxResponseSize && (c = br.read()) != -1) {
                 sb.append((char)c);
                 index++;
             }

            // With the default cap, a body of exactly 1048576 characters passes; a 1048577th
            // character pushes index to 1048577 and throws.
            if(index > maxResponseSize){
                throw new SecurityException("Response payload exceed sdk thresholds");
            }

             buffer = sb.toString();
        } finally {
            if(br != null) {
                // Closing the reader also closes the connection's input stream, including when the
                // size check throws.
                br.close();
            }
        }
        return buffer;
    }

    /**
     * Logs and throws on the IOException when the URL is malformed, the connection can't be
     * opened or adapt fails, so callers return their no-response result.
     */
    private HttpURLConnection openConnection(String urlStr,
                                             String method,
                                             boolean isKeepAlive,
                                             boolean useChallenge,
                                             String cookie) throws IOException {
        // Only whether a cookie is present is logged, never its value.
        LOGGER.log('d',"Cookie %s",cookie != null ? "[redacted]" : null);
        HttpURLConnection conn = null;
        try {
            URL url = urlFactory.toUrl(urlStr);
            // instrument wraps the connection for Firebase Performance Monitoring; the cast relies
            // on the URL being http or https.
            conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
            // One configured value is used for both the connect timeout and the read timeout.
            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            // The User-Agent header carries the string that config.getUrl() returns.
            conn.setRequestProperty("User-Agent", config.getUrl());
            if (isKeepAlive){
                conn.setRequestProperty("Connection", "Keep-Alive");
            }

            if (useChallenge) {
                if (challengeKey == null) {
                    challengeKey = config.getKey();
                }
                if (challengeKey != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.log('i', "using challenge key");
                    }
                    conn.setRequestProperty(CHALLENGE_HEADER, challengeKey);
                }
            }
            // GET is HttpURLConnection's default method, so only POST needs setting. doOutput must
            // be true, or writeString and writeBytes can't obtain the output stream.
            if (POST.equals(method)) {
                conn.setRequestMethod(POST);
                conn.setDoOutput(true);
            }

            if(cookie != null){
                conn.setRequestProperty(COOKIE_HEADER,cookie);
            }

            // addRequestProperty appends rather than replaces, so both Cache-Control values are
            // sent.
            conn.addRequestProperty("Cache-Control","no-cache");
            conn.addRequestProperty("Cache-Control","max-age=0");

            // Runs last so the trust adapter sees the finished connection. An unchecked exception
            // from adapt is not caught here; get and exists don't catch it either, while post and
            // postJson do.
            adapter.adapt(conn);

        } catch (IOException e) {
            LOGGER.log('e', "Exception when trying to obtain URL connection for URL %s", e, urlStr);
            throw e;
        }
        return  conn;
    }

    private void disconnect(HttpURLConnection conn) {
        // conn is still null when openConnection threw, so the finally blocks can call this
        // without checking.
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void addReferrerHeader(HttpURLConnection conn, Session session) {
        // A null session or an empty referrer cookie adds nothing. setRequestProperty replaces any
        // earlier value, so in get this header overrides a caller's entry with the same name,
        // while in post the caller's entry wins.
        String referrerCookie = session != null ? session.getReferrerCookie() : null;
        if (referrerCookie != null && referrerCookie.length() > 0) {
            conn.setRequestProperty(REFERRER_COOKIE_HEADER, session.getReferrerCookie());
        }
    }

    private void addHeaders(HttpURLConnection conn, Map<String,String> headers) {
        // Entries replace values set earlier, for example a caller's "User-Agent" entry overrides
        // the one from openConnection. The exact key "Cookie" is skipped, so the session cookie
        // set in openConnection is kept.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String  key = header.getKey();
                if(COOKIE_HEADER.equals(key)) {
                    continue;
                }
                String value = header.getValue();
                conn.setRequestProperty(key, value);
            }
        }
    }

    private void handleSslException(SSLException e) {
        // Certificate failures become InvalidCertificateException, which leaves the public method
        // after its finally block has disconnected. Other SSL errors are only logged, and the
        // caller returns its usual failure result.
        if(e.getCause() instanceof CertificateException) {
            throw new InvalidCertificateException(e.getCause().getMessage());
        }
        else {
            LOGGER.log('e', "Security exception when trying to open URL connection",e);
        }
    }

    private void storeCookies(HttpURLConnection connection){
        // Each Set-Cookie header is split on ";" and every token is stored, attributes included.
        // For example, "sid=abc; Path=/; HttpOnly" gives sid→abc, Path→/ and HttpOnly→null. Later
        // duplicates overwrite earlier ones.
        Map<String, List<String>> responseHeaderFields = connection.getHeaderFields();
        if(responseHeaderFields == null) {
            LOGGER.log('d',"Response headers are null, can't process");
            return;
        }
        List<String> cookiesHeader = responseHeaderFields.get(SET_COOKIE_HEADER);
        if (cookiesHeader != null && !cookiesHeader.isEmpty()) {
            HashMap<String,String> newSessionTokens = new HashMap<>();
            for (String cookie : cookiesHeader) {
                String[] tokens = cookie.split(";");
                String[] parts;
                for (String token : tokens) {
                    parts = token.split("=");
                    // A token such as "t=a=b" splits into three parts and is dropped.
                    if (parts.length == 2) { // cookie key = value
                        String key = parts[0].trim();
                        String value = parts[1].trim();
                        if (!key.isEmpty()){
                            newSessionTokens.put(key, value);
                        }
                    }
                    else if (parts.length == 1){
                        String key = parts[0].trim();
                        if (!key.isEmpty()) {
                           newSessionTokens.put(key,null);
                        }
                    }
                }
            }
            // The store is called only when at least one usable token was found, and then it
            // receives the whole new map at once.
            if (!newSessionTokens.isEmpty()){
                cookieStore.setSessionTokens(newSessionTokens);
            }
        }
        else {
            LOGGER.log('d',"No cookie header set by reporting server");
        }
    }

    /**
     * Perform an HTTP GET on the given URL.
     *
     * @param urlStr    url
     * @param headers   request headers
     * @param session   holding session cookies
     * @return          Http response holding the status code and response message
     */
    @Override
    public HttpResponse get(String urlStr, Session session, Map<String, String> headers) {
        HttpURLConnection conn = null;
        int rc = HttpResponse.NO_RESPONSE;
        String message = null;
        try {
            // session must not be null: its cookie is read here directly, even though
            // addReferrerHeader tolerates null.
            conn = openConnection(urlStr, GET,
                    false,
                    false,
                    session.getCookie());

            addHeaders(conn,headers);
            addReferrerHeader(conn, session);
            // The status is recorded before the body is read. When getInputStream throws for an
            // error status (HttpURLConnection does so from 400 up), rc keeps the real code,
            // message stays null and storeCookies is skipped.
            rc = conn.getResponseCode();
            // A SecurityException from the size cap is not caught in this method and leaves get
            // after the connection is disconnected.
            message = readResponse(conn.getInputStream());
            storeCookies(conn);
            LOGGER.log('d', "HTTP response = %d; HTTP message = %s", rc, message);
        } catch (SSLException se) {
            handleSslException(se);
        } catch (IOException e) {
            LOGGER.log('e', "Exception when trying to GET URL connection for URL %s", e, urlStr);
            // The message is filled in only when no status arrived: a connect timeout leaves rc at
            // -1 and returns "Network is unreachable", while a 404 returns 404 with a null
            // message.
            if (rc == HttpResponse.NO_RESPONSE) {
                message = "Network is unreachable";
            }
        } finally {
            disconnect(conn);
        }
        return new HttpResult(rc, message);
    }

    /**
     * Perform an HTTP POST on the given URL.
     * The body is written as text when it is a String, otherwise as a byte array.
     *
     * @param urlStr    url
     * @param data      Object
     * @param headers   post headers
     * @param session   holding session cookies
     * @return Http response
     */
    @Override
    public HttpResponse post(String urlStr, Object data, Map<String,String> headers, Session session) {
        // The start time, used only for the elapsed-time figure in the debug log.
        long ts = System.currentTimeMillis();
        String message = null;
        HttpURLConnection conn = null;
        int rc = HttpResponse.NO_RESPONSE;
        try {
            conn = openConnection(urlStr,
                    POST,
                    true,
                    true,
                    session.getCookie());

            addReferrerHeader(conn, session);
            addHeaders(conn,headers);
            // Any body that isn't a String must be a byte[]; another type fails the cast and ends
            // in the generic catch below.
            if(data instanceof String) {
                rc = writeString((String)data, conn);
            } else {
                rc = writeBytes((byte[])data,conn);
            }

            // Cookies are stored before the body is read, so they are kept even when reading
            // fails.
            storeCookies(conn);
            message = readResponse(conn.getInputStream());
            LOGGER.log('d', "HTTP response = %d; package data %s; time %d", rc, data, (System.currentTimeMillis() - ts));
        } catch (SSLException se) {
            handleSslException(se);
        } catch (Exception e) {
            LOGGER.log('e', "Exception when trying to POST data to URL %s", e, urlStr);
        } finally {
            disconnect(conn);
        }
        return new HttpResult(rc, message);
    }

    /**
     * HTTP GET to url, informing of object availability.
     *
     * @param urlStr    full url to object
     * @param session   holding session cookies
     * @return true, if object in url exists
     */
    @Override
    public boolean exists(String urlStr, Session session) {
        HttpURLConnection conn = null;
        int rc = HttpResponse.NO_RESPONSE;
        try {
            // Only the status is fetched: no caller headers, referrer cookie, body or cookie
            // storage.
            conn = openConnection(urlStr,
                    GET,
                    false,
                    false,
                    session.getCookie());

            rc = conn.getResponseCode();
        } catch (IOException e) {
            LOGGER.log('e', "Exception when trying to obtain URL connection for URL %s", e, urlStr);
        } finally {
            disconnect(conn);
        }
        // True only for exactly 200; a 204 or a redirect status gives false.
        return HttpURLConnection.HTTP_OK == rc;
    }

    /**
     * Performs an HTTP POST with content type set to "application/json".
     *
     * @param urlStr    url
     * @param json      json to send
     * @param session   holding session cookies
     * @return          indication of operation success
     */
    @Override
    public boolean postJson(String urlStr, String json, Session session) {
        HttpURLConnection conn = null;
        int rc = HttpResponse.NO_RESPONSE;
        try {
            conn = openConnection(urlStr,
                    POST,
                    true,
                    true,
                    session.getCookie());

            addReferrerHeader(conn, session);
            // Set after openConnection, and no caller headers are applied in this method.
            conn.setRequestProperty("Content-Type", JSON_MIME_TYPE);
            rc = writeString(json, conn);
            storeCookies(conn);
            // The body is read only to drain the stream under the size cap, then discarded.
            readResponse(conn.getInputStream());
            LOGGER.log('d', "HTTP response = %d", rc);
        } catch (SSLException se) {
            handleSslException(se);
        } catch (Exception e) {
            LOGGER.log('e', "Exception when trying to POST URL connection for url %s", e, urlStr);
        } finally {
            disconnect(conn);
        }
        // Same rule as HttpResult.isSuccess: 200 and 503 give true, while 404 and -1 give false.
        return HttpResponse.OK == rc || rc >= HttpResponse.SERVER_ERROR;
    }

    /**
     * Lets the string-to-URL conversion be replaced; the MalformedURLException it throws is
     * logged in openConnection and handled by its callers.
     */
    public interface UrlFactory {
        URL toUrl(String url) throws MalformedURLException;
    }
}
