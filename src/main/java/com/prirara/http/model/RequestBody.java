/*
 * Collects request parameters and writes them to an outgoing stream in the charset the caller
 * names. writeTo picks the encoding from contentType, and the put methods force the JSON type, so
 * their keys become a JSON object body. Whatever text then sits in body is written first. Any file
 * parts follow as multipart sections with a fixed boundary. Put methods return this so calls can
 * be chained.
 */
package com.prirara.http.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class RequestBody {
    
    /**
     * Starts as the JSON type, so writeTo serializes jsonBody by default.
     */
    private String contentType = "application/x-javascript";
    
    private JSONObject jsonBody = new JSONObject();
    
    private Map<String, String> formFields;
    
    /**
     * Keyed by identity, so two equal key strings that are distinct objects remain separate parts
     * with the same field name.
     */
    private Map<String, File> fileParts;
    
    private String body;
    
    private XmlSerializer xmlSerializer;
    
    public RequestBody() {
        formFields = new HashMap<>();
        fileParts = new IdentityHashMap<>();
    }
    
    /**
     * 设置请求体
     */
    public RequestBody setBody(String body) {
        // writeTo replaces this value under the JSON content type, and under the form type when
        // form fields exist, so a body set here can be overwritten at write time.
        this.body = body;
        return this;
    }
    
    /**
     * 添加一个int类型的键值对
     *
     * @param key 键值
     */
    public RequestBody putInt(String key, int value) {
        // Forces the JSON type so that writeTo serializes jsonBody.
        contentType = "application/x-javascript";
        
        try {
            // A repeated key replaces the earlier value; a JSONException is swallowed, so the pair
            // is then simply missing from the body.
            jsonBody.put(key, value);
        } catch (JSONException e) {
        }
        
        return this;
    }
    
    /**
     * 添加一个Object类型的键值对
     */
    public RequestBody putObject(String key, Object value) {
        contentType = "application/x-javascript";
        
        try {
            // Same rules as putInt; on Android a null value removes the key instead of storing it.
            jsonBody.put(key, value);
        } catch (JSONException e) {
        }
        
        return this;
    }
    
    /**
     * 将参数数据写入到网络请求中
     *
     * @param stream      写入网络输出流
     * @param charsetName 字符集编码
     * @return 返回网络写入输出流对象
     * @throws IOException
     */
    public DataOutputStream writeTo(DataOutputStream stream, String charsetName) throws IOException {
        switch (contentType) {
            case "application/x-www-form-urlencoded":
                if (formFields != null && formFields.size() > 0) {
                    // Only values are URL-encoded, keys are not, and HashMap gives no fixed order;
                    // for example {a=1, b=x y} builds "a=1&b=x+y&".
                    StringBuilder sb = new StringBuilder();
                    
                    for (Map.Entry<String, String> entry : formFields.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        sb.append(key).append("=").append(encode(value, charsetName)).append("&");
                    }
                    
                    // Drops the trailing '&'; the size check above keeps sb non-empty, so the end
                    // index is never negative.
                    String formBody = (String) sb.subSequence(0, sb.length() - 1);
                    setBody(formBody);
                }
                break;
            case "application/x-javascript":
                // Each call re-serializes jsonBody, so puts made after an earlier write are
                // included in the next one.
                setBody(jsonBody.toString());
                break;
            case "application/x-javascript text/xml":
                StringWriter writer = new StringWriter();
                
                try {
                    xmlSerializer.setOutput(writer);
                    setBody(writer.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                break;
            default:
        }
        
        if (body != null) {
            // An unknown charsetName throws UnsupportedEncodingException to the caller before
            // anything is written.
            stream.write(body.getBytes(charsetName));
        }
        
        if (fileParts != null && fileParts.size() > 0) {
            // File sections follow the text body in the same stream.
            stream = writeFiles(stream, charsetName);
        }
        
        return stream;
    }
    
    /**
     * 将文件数据写入到网络请求中
     *
     * @param stream      写入网络输出流
     * @param charsetName 字符集编码
     * @return 返回网络写入输出流对象
     * @throws IOException
     */
    private DataOutputStream writeFiles(DataOutputStream stream, String charsetName) throws IOException {
        // Each file becomes one section: a boundary line, a Content-Disposition line with the
        // field name and URL-encoded file name, an octet-stream type, a blank line, the raw bytes,
        // then CRLF.
        for (String key : fileParts.keySet()) {
            File file = fileParts.get(key);
            
            StringBuilder sb = new StringBuilder();
            sb.append("----BOUNDARY--").append("\r\n");
            sb.append("Content-Disposition:").append(" form-data;");
            sb.append("name=").append("\"").append(key).append("\"");
            sb.append(";");
            sb.append("filename=").append("\"").append(encode(file.getName(), charsetName)).append("\"");
            sb.append("\r\n");
            sb.append("Content-Type:").append("application/octet-stream");
            sb.append("\r\n").append("\r\n");
            String fieldInfo = sb.toString();
            
            // Header bytes use the platform default charset; only the file name goes through
            // charsetName.
            stream.write(fieldInfo.getBytes());
            
            // 将文件内容读入网络请求中
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // Copies the file in 1 KB chunks until read returns -1 at end of file.
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                stream.write(buff, 0, len);
            }
            in.close();
            
            // 换行
            stream.writeBytes("\r\n");
        }
        
        // 结束
        stream.write("\r\n----BOUNDARY----\r\n".getBytes());
        
        return stream;
    }
    
    private String encode(String data, String charset) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+' and percent-encodes the other unsafe bytes in the given
        // charset.
        return URLEncoder.encode(data, charset);
    }
    
    public String getContentType() {
        return contentType;
    }
    
    @Override
    public String toString() {
        // Reports the data source that matches contentType, and the raw body for any other type.
        switch (contentType) {
            case "application/x-www-form-urlencoded":
                return formFields.toString();
            case "application/x-javascript":
                return jsonBody.toString();
            case "application/x-javascript text/xml":
                return xmlSerializer.toString();
            case "multipart/form-data;boundary=--BOUNDARY--":
                return fileParts.toString();
        }
        
        return body;
    }
}
