/*
 * Sends one HTTP or HTTPS request through HttpURLConnection and packs the outcome into a Response,
 * either as decoded text or as a file saved to disk. execute sets up the connection with headers
 * and timeouts from the global config, writes a body for POST, PUT and DELETE, then reads either
 * the success stream or the error stream, unpacking gzip where the server says so. download
 * streams a 200 reply into a file in chunks and asks a ProgressListener after each chunk whether
 * to stop. The two openConnection overloads choose the socket factory for https URLs, and
 * readStream turns a whole stream into a String.
 */
package com.prirara.http;

import android.text.TextUtils;

import com.prirara.http.model.RequestConfig;
import com.prirara.http.model.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * 请求处理实现
 */
public class HttpExecutor {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private HttpExecutor() {

    }

    /**
     * 执行请求, 返回请求数据
     *
     * @param config 设置
     * @param tm     验证
     * @return 回复的数据
     * @throws IOException 异常
     */
    public static Response execute(final RequestConfig config, final com.prirara.http.config.RequestConfig globalConfig, final TrustManager[] tm) throws IOException {
        DataOutputStream wr;
        BufferedInputStream in = null;
        HttpURLConnection urlConnection = null;
        // The Response is made before the try so that the caller still gets it back when an
        // algorithm or key exception is only printed.
        Response response = new Response();
        try {
            urlConnection = openConnection(config.url, tm);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(config.method);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            // Content-Type is set only when the body exists and its text form is neither empty nor
            // "{}"; all whitespace is stripped from the type, so "text/plain; charset=UTF-8"
            // becomes "text/plain;charset=UTF-8".
            if (null != config.requestBody && !TextUtils.isEmpty(config.requestBody.toString()) && !"{}".equals(config.requestBody.toString()))
                urlConnection.setRequestProperty("Content-Type", config.requestBody.getContentType().replaceAll("\\s", ""));
            // Global headers are applied after Content-Type, so a global Content-Type entry
            // replaces the one from the body.
            Map<String, String> headers = globalConfig.getHeaders();
            if (null != headers && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            urlConnection.setConnectTimeout(globalConfig.getConnectTimeout());
            urlConnection.setReadTimeout(globalConfig.getReadTimeout());
            // Methods other than these four skip the explicit connect; getResponseCode below opens
            // the connection instead.
            switch (config.method) {
                case "POST":
                case "PUT":
                case "DELETE":
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();
                    wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        // writeTo may hand back a different stream, so the result is kept for the
                        // flush and close below. A failure while writing is only logged, and the
                        // request still goes out with whatever was written.
                        wr = config.requestBody.writeTo(wr, globalConfig.getCharset());
                    } catch (Exception e) {
                        Logger.error(HttpExecutor.class, e.getMessage());
                    }
                    wr.flush();
                    wr.close();
                    break;
                case "GET":
                    urlConnection.connect();
                    break;
            }
            response.responseCode = urlConnection.getResponseCode();
            String encoding = urlConnection.getContentEncoding();
            // A 2xx code is read as data. Any other code is read from the error stream into error.
            if (response.responseCode >= HttpURLConnection.HTTP_OK && response.responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                // The encoding header must equal "gzip" exactly; any other value, or none, is read
                // as plain bytes.
                if ("gzip".equals(encoding)) {
                    GZIPInputStream gin = new GZIPInputStream(in);
                    response.data = readStream(gin, globalConfig.getCharset());
                } else
                    response.data = readStream(in, globalConfig.getCharset());
            } else {
                in = new BufferedInputStream(urlConnection.getErrorStream());
                if ("gzip".equals(encoding)) {
                    GZIPInputStream gin = new GZIPInputStream(in);
                    response.error = urlConnection.getResponseMessage() + ": " + readStream(gin, globalConfig.getCharset());
                } else
                    response.error = urlConnection.getResponseMessage() + ": " + readStream(in, globalConfig.getCharset());
            }
            // The stream is closed here on success; on an IOException the catch below closes it
            // before rethrowing.
            in.close();
            response.cookie = urlConnection.getHeaderField("set-cookie");
            if (!TextUtils.isEmpty(response.cookie))
                response.sessionId = response.cookie.split(";")[0];
            // Holds every Set-Cookie value as a list, and stays null when the header map has no
            // such key.
            response.cookies = urlConnection.getHeaderFields().get("Set-Cookie");
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        } catch (SSLHandshakeException sse) {
            // SSLHandshakeException is a subclass of IOException, so this catch must stay above
            // the IOException one. It lets the handshake failure pass through unchanged.
            throw sse;
        } catch (IOException e) {
            if (in != null) {
                in.close();
            }
            throw e;
        } finally {
            // The connection is disconnected on every path, including early rethrows.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Used by download. The host's certificate is checked with the platform's default trust.
     */
    private static HttpURLConnection openConnection(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL realUrl = new URL(url);
        HttpURLConnection connection;
        // The protocol is lower-cased first, so "HTTPS" and "https" take the same path.
        if (realUrl.getProtocol().toLowerCase().equals("https")) {
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书验证
            sc.init(null, null, new SecureRandom());
            connection = (HttpsURLConnection) realUrl.openConnection();
            ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
        } else {
            connection = (HttpURLConnection) realUrl.openConnection();
        }
        return connection;
    }

    private static HttpURLConnection openConnection(String url, TrustManager[] tm) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL realUrl = new URL(url);
        HttpURLConnection connection;
        if (realUrl.getProtocol().toLowerCase().equals("https")) {
            // A null array falls back to the same default TLS setup as the single-argument
            // overload.
            if (null == tm) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // 使用系统默认的证书验证
                sc.init(null, null, new SecureRandom());
                connection = (HttpsURLConnection) realUrl.openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
            } else {
                SSLContext ctx = SSLContext.getInstance("SSL");
                ctx.init(null, tm, new SecureRandom());
                // The supplied trust managers decide which server certificates are accepted for
                // this request.
                connection = (HttpsURLConnection) realUrl.openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
            }
        } else {
            connection = (HttpURLConnection) realUrl.openConnection();
        }
        return connection;
    }

    /**
     * 下载文件到本地
     *
     * @param config         请求数据
     * @param globalConfig 设置
     * @param listener       下载进度回调
     * @return 请求响应 {file为下载的文件}
     */
    public static Response download(final RequestConfig config, final com.prirara.http.config.RequestConfig globalConfig, final ProgressListener listener) throws IOException {
        Response response = new Response();
        // The Response is also stored on config, so the caller's config refers to the same object
        // that gets returned.
        config.response = response;

        FileOutputStream fos = null;
        HttpURLConnection urlConnection = null;
        File file = null;
        BufferedInputStream in = null;
        try {
            int bytesRead;
            byte[] tempBuffer = new byte[8096];
            urlConnection = openConnection(config.url);
            urlConnection.setConnectTimeout(globalConfig.getConnectTimeout());
            urlConnection.setReadTimeout(globalConfig.getReadTimeout());
            urlConnection.connect();
            File dir = new File(config.downloadDir);
            // If the folder is missing and can't be created, the method returns with code 90003;
            // the finally block still runs and keeps that code.
            if (!dir.exists() && !dir.mkdirs()) {
                response.responseCode = 90003;
                return response;
            }
            response.responseCode = urlConnection.getResponseCode();
            // Only exactly 200 counts as success here, unlike the whole 2xx range that execute
            // accepts.
            if (response.responseCode == HttpURLConnection.HTTP_OK) { // 判断是否连接成功
                if (TextUtils.isEmpty(config.fileName)) {
                    //用URL的getFile()方法获取文件名。其中可能出现多个等号的问题，通过下面代码处理。
                    String fileName = urlConnection.getURL().getFile();
                    // Given the path "/get?name=a.zip", taking the text after the last '/' gives
                    // "get?name=a.zip", and taking the text after the last '=' then gives "a.zip".
                    String newFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    config.fileName = newFileName.substring(newFileName.lastIndexOf("=") + 1);
                }

                file = new File(config.downloadDir + "/" + config.fileName);
                // Any existing file with the same name is removed before writing starts.
                file.delete();
                in = new BufferedInputStream(urlConnection.getInputStream());
                fos = new FileOutputStream(file.getPath());
                long total = 0L;
                // getContentLength returns -1 when the server sends no length, so the listener may
                // receive -1 as the total.
                long length = urlConnection.getContentLength();
                boolean stop = false;
                while ((bytesRead = in.read(tempBuffer)) > 0) {
                    total += bytesRead;
                    if (listener != null) {
                        // The listener gets the running byte count and the total, and returns true
                        // to stop. The chunk just read is still written before the loop breaks.
                        stop = listener.onProgress(total, length);
                    }
                    fos.write(tempBuffer, 0, bytesRead);
                    if (stop) {
                        break;
                    }
                }
                if (stop) {
                    // A stopped download reports 90002 and deletes the partly written file, so
                    // response.file stays null.
                    response.responseCode = 90002;
                    file.delete();
                } else {
                    response.file = file;
                }
            } else {
                in = new BufferedInputStream(urlConnection.getErrorStream());
                // The error body is decoded without the gzip check used in execute.
                response.error = urlConnection.getResponseMessage() + ": " + readStream(in, globalConfig.getCharset());
            }
        } catch (IOException e) {
            // A read or write failure removes the partial file before the exception goes up; the
            // finally block still closes the streams.
            if (file != null) {
                file.delete();
            }
            throw e;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (in != null) {
                in.close();
            }
            if (urlConnection != null) {
                try {
                    // A stop (90002) or a folder that can't be made (90003) keeps its code.
                    if (response.responseCode != 90002 && response.responseCode != 90003)
                        response.responseCode = urlConnection.getResponseCode();
                    urlConnection.disconnect();
                } catch (IOException e) {
                    Logger.error(HttpExecutor.class, e.getMessage());
                }
            }
        }
        return response;
    }

    /**
     * 将输入流转为String
     *
     * @param is       输入流
     * @param encoding 编码
     * @return 字符串
     * @throws IOException 异常
     */
    private static String readStream(InputStream is, String encoding) throws IOException {
        // The bytes are collected first and decoded once at the end, so a multi-byte character
        // split across two 1024-byte reads still decodes correctly.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        byte[] b = new byte[1024];
        while ((i = is.read(b)) != -1) {
            bo.write(b, 0, i);
        }
        // An unknown charset name makes this throw UnsupportedEncodingException, which is a kind
        // of IOException.
        return new String(bo.toByteArray(), encoding);
    }

    /**
     * 下载进度回调
     */
    public interface ProgressListener {
        /**
         * 检查是否要停止下载的点
         *
         * @param progress 已经下载的内容
         * @param total    所有的内容
         * @return 是否停止下载
         */
        boolean onProgress(long progress, long total);
    }
}
