package org.dralevik.backbeat.io;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dralevik.backbeat.BackBeatException;

/** Invokes an HTTP servlet and returns the result.
 * This is a concrete implementation of {@link InputConduit}.
 * It sends a GET request through an {@link HttpClient}, built
 * from data passed in to {@link #getData(java.lang.Object)},
 * and returns the bytes of the response.
 * It is up to the object that calls the {@link #getData(java.lang.Object)}
 * appropriately handle the results.
 */
public class ServletConduit
    implements InputConduit {

    /** Logger -- standard Java logging. */
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");


    /**
     * Must not carry a query string, because getData appends "?" directly after it.
     */
    private String baseURL = null;
    private HttpClient client = null;
    private String userName = null;
    private String md5Credentials = null;

    /** Parameter map entry that is not passed as a URL parameter. */
    public static final String STREAM_MAP_ENTRY 
        = "___servletConduitDataStream___";

    /** Constructor.
     */
    public ServletConduit
            (String inBaseURL
            , String inUserName
            , String inMD5Credentials) {
        baseURL = inBaseURL;
        userName = inUserName;
        md5Credentials = inMD5Credentials;
        try {
            // Construction failures become an unchecked IllegalStateException, so the constructor
            // declares no checked exception.
            client = new HttpClient();
        } catch (Throwable ex) {
            String err = ex.getClass().getName()
                + " when creating an HttpClient()";
            log.log(Level.SEVERE, err, ex);
            throw new IllegalStateException(err, ex);
        }
    }

    /** Calls the servlet and returns the response body.
     * Implements the interface operation.
     * The data passed in must be null or a {@link Map}
     * whose entries are passed to the servlet as URL parameters.
     */
    public Object getData(Object data) throws BackBeatException {
        GetMethod conn = null;
        StringBuffer fullURL = new StringBuffer(baseURL).append("?");
        try {
            if (data == null) {
                // data object is null, therefore no parameters will be passed to the servlet
            } else if (!(data instanceof Map)) {
                String err = "expected a java.util.Map, found a "
                        + data.getClass().getName();
                log.log(Level.WARNING, err);
                // Non-Map data is rejected by returning null without contacting the servlet, not
                // by throwing.
                return null;
            } else {
                // The entry named STREAM_MAP_ENTRY is skipped.
                // All other name value pairs must have values
                // of type String. They get passed to the servlet
                // as URL parameters.
                Map paramMap = (Map) data;
                int numParams = paramMap.size() - (paramMap.containsKey(STREAM_MAP_ENTRY) ? 1 : 0);
                int numProcessed = 0;
                // Parameters appear in the URL in the Map's iteration order.
                for (Object nameObj : paramMap.keySet()) {
                    if (!(nameObj instanceof String)) {
                        String err = "expected a name object of type String,"
                                + " found a \"" + nameObj.getClass().getName()
                                + "\"";
                        log.log(Level.SEVERE, err);
                        throw new BackBeatException(err);
                    } else {
                        String name = (String) nameObj;
                        Object rawValue = paramMap.get(name);
                        if (name.equals(STREAM_MAP_ENTRY)) {
                            // The stream entry does not count toward the parameters that get an
                            // "&" separator. With entries a=x and b=y and no stream entry, the URL
                            // is base?a=x&b=y&loginid=u.
                            continue;
                        }
                        if (!(rawValue instanceof String)) {
                            String err = "parameter \"" + name + "\""
                                + " is associated with a value of type \""
                                + rawValue.getClass().getName()
                                + ", but only values of type "
                                + "\"String\" are allowed.";
                            log.log(Level.SEVERE, err);
                            throw new BackBeatException(err);
                        }
                        numProcessed++;
                        String oneChunk =
                                name + "=" + URLEncoder.encode((String) rawValue,
                                "UTF-8");
                        fullURL.append(oneChunk);
                        if (numProcessed < numParams) {
                            fullURL.append("&");
                        }
                    }
                }
            } 
            // Place the user name in the URL.
            fullURL.append("&loginid=" +
                URLEncoder.encode(userName, "UTF-8"));
            String encodedURL = fullURL.toString();
            log.log(Level.INFO, "fullURL is \"" + fullURL + "\"");
            conn = new GetMethod(encodedURL);
            conn.setRequestHeader("Content-type", "text/javascript");
            // Place the Base64 encoded credentials in the header.
            String creds
                = userName + ":" + md5Credentials;
            conn.setRequestHeader("Authorization"
                , "Basic "
                    + new String(Base64.encodeBase64(creds.getBytes())));
            int status = client.executeMethod(conn);
            // Any status from 200 through 399 counts as success, including redirects. Other
            // statuses return null rather than throw.
            if ((status < 200) || (status > 399)) {
                String err = "got HTTP status \"" + status + "\", which"
                    + " indicates failure";
                log.log(Level.SEVERE, err);
                return null;
            }
            // The raw bytes are returned as an Object. The caller decodes them.
            return conn.getResponseBody();
        } catch (Throwable t) {
            // This unwraps one level of cause. A BackBeatException thrown inside the try, such as
            // for a non-String name, is caught here too and wrapped again.
            Throwable cause = (t.getCause() == null) ? t : t.getCause();
            String err = cause.getClass().getName() + "when conversing with "
                    + "HTTP resource at address \"" + fullURL.toString() + "\"";
            log.log(Level.SEVERE, err, cause);
            throw new BackBeatException(err, cause);
        } finally {
            try {
                // This runs on every path. If a failure happens before the GetMethod is built,
                // conn is still null, and the catch absorbs that as well.
                conn.releaseConnection(); // Throw away exceptions, or else.
            } catch (Throwable eatIt) {
            }
        }
    }
}
