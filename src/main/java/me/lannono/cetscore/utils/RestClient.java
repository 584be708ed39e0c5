/*
 * Sends one Receipt as an HTTP GET or POST through Apache HttpClient and returns its status code
 * and decoded body. request() stores the receipt, builds the request with form parameters from its
 * fields, a browser User-Agent, gzip acceptance and a Referer, ensures a shared HttpContext with a
 * cookie store exists, records the URL, and then executes. Because httpContext and lastAddress
 * live on the instance, successive calls share cookies and each later request names the previous
 * URL as its Referer. Each execution creates a fresh DefaultHttpClient with 60-second connect and
 * read timeouts.
 */
package me.lannono.cetscore.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import me.lannono.cetscore.entities.Field;
import me.lannono.cetscore.entities.Receipt;
import me.lannono.cetscore.query.HttpRequestResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("DefaultLocale")
public class RestClient {

    /**
     * httpRequest and receipt are overwritten on every request, while httpContext and lastAddress
     * carry over between calls.
     */
    HttpRequestBase httpRequest;
    HttpContext httpContext;
    String lastAddress;
    BasicHttpParams httpParameters;
    @Inject Receipt receipt;

    public RestClient() {
        httpParameters = new BasicHttpParams();
        // Both limits are in milliseconds, so 60000 means 60 seconds to connect and 60 seconds per
        // socket read.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    public HttpRequestResult request(Receipt entry) throws ClientProtocolException, IOException {
        this.receipt = entry;
        // prepareRequest reads lastAddress before it is updated two lines below, so the Referer is
        // the previous receipt's URL and not the current one.
        prepareRequest();
        prepareContext();
        lastAddress = entry.url;
        return executeRequest();
    }

    public boolean isPost() {

        // The comparison ignores case, so "post" also selects POST, while a null or empty method
        // never does.
        if (!TextUtils.isEmpty(receipt.method) && "POST".equals(receipt.method.toUpperCase(Locale.US)))
                return true;
        return false;
    }

    public boolean isGet() {

        // A null or empty method defaults to GET; any other verb, such as "PUT", fails both checks
        // and reaches the UnsupportedOperationException.
        if (TextUtils.isEmpty(receipt.method) || "GET".equals(receipt.method.toUpperCase(Locale.US)))
                return true;
        return false;
    }

    private HttpRequestBase prepareRequest() throws UnsupportedEncodingException {
        List<NameValuePair> parameters = getParameters();
        if (isPost()) {
            httpRequest = new HttpPost(receipt.url);
            // Form fields are sent URL-encoded in a UTF-8 body.
            UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
            ((HttpPost)httpRequest).setEntity(httpEntity);
        } else if (isGet()) {
            String uri = receipt.url;
            // A URL such as ".../query" with fields xm=A and zkzh=1 becomes
            // ".../query?xm=A&zkzh=1"; with no fields it ends in a bare "?".
            if (!uri.endsWith("?"))
                    uri += "?";
            String paramString = URLEncodedUtils.format(parameters, "utf-8");
            uri += paramString;
            httpRequest = new HttpGet(uri);
        } else {
            throw new UnsupportedOperationException();
        }
        httpRequest.addHeader("User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
        // A gzip-encoded reply is unwrapped in processResponse.
        httpRequest.setHeader("Accept-Encoding", "gzip");

        //Referer
        String refer;
        // The first request on an instance uses the receipt's configured refer, and every later
        // one uses the last URL requested.
        if (lastAddress == null) {
            refer = receipt.refer;
        } else {
            refer = lastAddress;
        }
        if (!TextUtils.isEmpty(refer))
                httpRequest.setHeader("Referer", refer);
        return httpRequest;
    }

    private HttpContext prepareContext() {
        // A new store is built on every call but attached only when the context is first created,
        // so all requests keep using that first store and its cookies.
        CookieStore cookieStore = new BasicCookieStore();

        if (httpContext == null) {
            httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }

        return httpContext;
    }

    private HttpRequestResult processResponse(HttpResponse response) throws IllegalStateException, IOException {
        HttpRequestResult result = new HttpRequestResult();
        InputStream instream = null;
        result.responseCode = response.getStatusLine().getStatusCode();

        // The body is read only below 400; for error codes content stays null and callers rely on
        // responseCode alone.
        if (response.getStatusLine().getStatusCode() < 400) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                Log.w(RestClient.class.getSimpleName(), "entity null? " + this.receipt.url);
                result.content = null;
            } else {
                try {
                    Header[] headers = response.getHeaders("Content-Encoding");
                    // Only the first Content-Encoding header is checked, and it must equal "gzip"
                    // exactly.
                    if ((headers.length > 0) && "gzip".equals(headers[0].getValue())) {
                        instream = new GZIPInputStream(entity.getContent());
                    } else {
                        instream = entity.getContent();
                    }
                    // put into string
                    result.content = convertStreamToString(instream);
                } finally {
                    closeQuietly(instream);
                }
            }
        }
        return result;
    }

    private HttpRequestResult executeRequest() throws ClientProtocolException, IOException {
        disableConnectionReuseIfNecessary();
        // A new client per request is acceptable because cookies survive in the shared httpContext
        // rather than in the client.
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse response = httpclient.execute(httpRequest, httpContext);
        return processResponse(response);
    }

    private List<NameValuePair> getParameters() throws UnsupportedEncodingException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // A receipt without fields sends no parameters, though a GET still gets its "?" appended.
        if (null == this.receipt.fields) {
            return parameters;
        }
        for (Field field : receipt.fields) {
            // Parameters keep the order of the receipt's fields.
            parameters.add(new BasicNameValuePair(field.name, field.value));
        }
        return parameters;
    }

    private String convertStreamToString(InputStream is) throws IOException {
        try {
            // The platform default charset decodes the body, and each line is re-joined with '\n',
            // so "\r\n" endings become "\n" and a trailing newline is always added.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            closeQuietly(is);
        }
    }

    private void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Close failures are only logged, so they never replace a result or an earlier
            // exception.
            Log.e(RestClient.class.getSimpleName(), "could not close stream", e);
        }
    }

    private void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive on platform versions before Froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // This sets a process-wide system property, so it affects every HTTP connection in the
            // app, not just this client.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
