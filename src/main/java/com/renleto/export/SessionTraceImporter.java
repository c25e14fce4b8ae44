/*
 * Reads a text trace of proxied HTTP exchanges into a Session. importSession pulls lines through a
 * shared InputReader, parseLine splits each one into a field name and either an inline value or a
 * multi-line block, and the matching setter is applied to the current Transaction. The file opens
 * with a preamble, where only the version header is checked, that ends at the first empty line;
 * after it, each run of non-empty lines fills one Transaction and an empty line closes it.
 * parseLine and importSession pass results through instance fields, so one instance should run
 * only one import at a time.
 */
package com.renleto.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.InputReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * 导入 Charles 轨迹文件格式（charles trace file）
 * <p>逐行读取文件，把字段应用到导入的 transaction 上
 */
public class SessionTraceImporter implements SessionImporter {

    private static final Logger log = Logger.getLogger(SessionTraceImporter.class.getName());
    /**
     * headerName, headerValue and bodyBytes are set by parseLine for the line just read and read
     * back by importSession. headerName is null after an empty line, headerValue is null for block
     * fields, and bodyBytes is null for inline fields.
     */
    private String headerName;     // 当前头部字段名
    private String headerValue;    // 当前头部字段值
    private byte[] bodyBytes;      // 当前块数据
    /**
     * Opened anew by each importSession call and also read by parseLine to consume block lines, so
     * parseLine only works during an import.
     */
    private InputReader reader;    // 输入读取器
    /**
     * Counts lines handled by the loop in importSession and is used in error messages; lines
     * consumed inside a block are not added.
     */
    private int lineNumber;        // 当前行号
    /**
     * Its size matches the 8192 length passed to readLine, so one read fills at most this array.
     */
    private final byte[] buffer = new byte[8192]; // 读取缓冲区
    /**
     * Signature of a constructor taking only a String message, looked up by parseException.
     */
    private static final Class<?>[] stringArgTypes = new Class<?>[] { String.class };

    /**
     * Imports a fixed local file with no existing session, so a new Session is built; the result
     * is discarded, so this only shows whether parsing throws.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/Users/user/export5.trace");
        SessionTraceImporter importer = new SessionTraceImporter();
        importer.importSession(file, null);
    }

    /**
     * Parses the whole file before touching the given session, so a parse error leaves that
     * session unchanged; with null, a new Session is created and returned. The reader is closed in
     * the finally block on both the success and the error path.
     */
    @Override
    public final Session importSession(File file, Session session) throws IOException {
        reader = new InputReader(new BufferedInputStream(new FileInputStream(file)));
        try {
        // Reset on every call because the same instance may import more than one file.
        lineNumber = 1;

        // Stays true until the first empty line; while it is true, fields are treated as preamble
        // and are never applied to a transaction.
        boolean versionCheckPending = true;
        List<Transaction> transactions = new ArrayList<>();
        Transaction currentTransaction = null;

        // readLine returns null at end of file; for block fields parseLine reads further lines
        // itself, so one iteration can span many file lines.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // 解析行的存储值
            parseLine(line);

            if (headerName != null) {
                if (versionCheckPending) {
                    // Other preamble headers pass silently. The check is a string comparison:
                    // "1.0" and "0.9" pass, "1.1" fails, and "10" also fails because '0' sorts
                    // after '.'.
                    if (headerName.equals("HTTP-Trace-Version")) {
                        if (headerValue == null) {
                            throw new IOException("版本头无效");
                        } else if (headerValue.compareTo("1.0") > 0) {
                            throw new IOException("不支持的版本: " + headerValue);
                        }
                    }
                } else {
                    // Created on the first field after a break, so several empty lines in a row do
                    // not yield empty transactions; the status starts as COMPLETE.
                    if (currentTransaction == null) {
                        // 创建新的 transaction
                        currentTransaction = new Transaction();
                        currentTransaction.setStatus(ProxyEventStatus.COMPLETE);
                        transactions.add(currentTransaction);
                    }

                    // Only DateTimeParseException is rewrapped with the line number;
                    // NumberFormatException from numeric fields and UnknownHostException from
                    // address fields propagate unchanged.
                    try {
                        Transaction transaction = currentTransaction;

                        if (headerName.equals("方法")) {
                            transaction.setMethod(headerValue);
                        }
                        else if (headerName.equals("协议版本")) {
                            transaction.setProtocolVersion(headerValue);
                        }
                        else if (headerName.equals("协议")) {
                            transaction.setProtocol(headerValue);
                        }
                        else if (headerName.equals("Host")) {
                            transaction.setHost(headerValue);
                        }
                        else if (headerName.equals("端口")) {
                            transaction.setPort(Integer.parseInt(headerValue));
                        }
                        else if (headerName.equals("文件")) {
                            transaction.setFile(headerValue);
                        }
                        else if (headerName.equals("远程地址")) {
                            // InetAddress.getByName may do a DNS lookup when the value is a host
                            // name rather than a literal address.
                            transaction.setRemoteAddress(InetAddress.getByName(headerValue));
                        }
                        else if (headerName.equals("客户端地址")) {
                            transaction.setClientAddress(InetAddress.getByName(headerValue));
                        }
                        else if (headerName.equals("开始时间")) {
                            transaction.setStartTime(DateParser.parse(headerValue));
                        }
                        else if (headerName.equals("DNS持续时间")) {
                            transaction.setDnsDuration(Long.parseLong(headerValue));
                        }
                        else if (headerName.equals("连接持续时间")) {
                            transaction.setConnectDuration(Long.parseLong(headerValue));
                        }
                        else if (headerName.equals("请求开始时间")) {
                            transaction.setRequestBeginTime(DateParser.parse(headerValue));
                        }
                        else if (headerName.equals("请求时间")) {
                            transaction.setRequestCompleteTime(DateParser.parse(headerValue));
                        }
                        else if (headerName.equals("响应时间")) {
                            transaction.setResponseBeginTime(DateParser.parse(headerValue));
                        }
                        else if (headerName.equals("结束时间")) {
                            transaction.setEndTime(DateParser.parse(headerValue));
                        }
                        else if (headerName.equals("请求头大小")) {
                            transaction.setRequestHeaderSize(Integer.parseInt(headerValue));
                        }
                        else if (headerName.equals("响应头大小")) {
                            transaction.setResponseHeaderSize(Integer.parseInt(headerValue));
                        }
                        else if (headerName.equals("请求体大小")) {
                            transaction.setRequestSize(Integer.parseInt(headerValue));
                        }
                        else if (headerName.equals("响应体大小")) {
                            transaction.setResponseSize(Integer.parseInt(headerValue));
                        }
                        else if (headerName.equals("异常")) {
                            transaction.setException(parseException(headerValue));
                            // Overrides the COMPLETE status given when the transaction was
                            // created.
                            transaction.setStatus(ProxyEventStatus.EXCEPTION);
                        }
                        else if (headerName.equals("请求体已解码")) {
                            transaction.setRequestBodyDecoded(Boolean.valueOf(headerValue));
                        }
                        else if (headerName.equals("响应体已解码")) {
                            transaction.setResponseBodyDecoded(Boolean.valueOf(headerValue));
                        }
                        else if (headerName.equals("请求头")) {
                            // Uses the protocol version already set on this transaction, so 协议版本
                            // must come before 请求头 or 响应头 for HTTP/2.0 headers to be read as
                            // Http2Fields.
                            transaction.setRequestHeader(parseHeaders(bodyBytes, true, transaction.getProtocolVersion()));
                        }
                        else if (headerName.equals("响应头")) {
                            transaction.setResponseHeader(parseHeaders(bodyBytes, false, transaction.getProtocolVersion()));
                        }
                        else if (headerName.equals("请求体")) {
                            // bodyBytes holds the block contents, minus its final newline, as left
                            // by parseLine.
                            transaction.setRequestBody(bodyBytes);
                        }
                        else if (headerName.equals("响应体")) {
                            transaction.setResponseBody(bodyBytes);
                        }
                        else {
                            // Unknown fields are logged and skipped so that the rest of the file
                            // still imports.
                            log.warning("无法识别的字段: " + headerName);
                        }
                    }
                    catch (DateTimeParseException e) {
                        throw new IOException("无法解析行中的值 " + lineNumber + ": " + line, e);
                    }
                }
            }
            else {
                // The first empty line ends the preamble; each later one ends the current
                // transaction, so the next field starts a new one.
                if (versionCheckPending) {
                    versionCheckPending = false;
                }
                else {
                    currentTransaction = null;
                }
            }

            lineNumber++;
        }

        // Transactions are added only after the whole file has parsed.
        Session localSession = session;
        if (localSession == null) {
            localSession = new Session();
        }

        for (Transaction transaction : transactions) {
            localSession.addTransaction(transaction);
        }
        return localSession;
        } finally {
            reader.close();
        }
    }

    /**
     * Applies the same name-to-setter mapping as the chain inside importSession to the given
     * transaction, with the same rule that the protocol version must be set before a header block
     * is parsed.
     */
    private void applyField(Transaction transaction) throws IOException {
        if (headerName.equals("方法")) {
            transaction.setMethod(headerValue);
        }
        else if (headerName.equals("协议版本")) {
            transaction.setProtocolVersion(headerValue);
        }
        else if (headerName.equals("协议")) {
            transaction.setProtocol(headerValue);
        }
        else if (headerName.equals("Host")) {
            transaction.setHost(headerValue);
        }
        else if (headerName.equals("端口")) {
            transaction.setPort(Integer.parseInt(headerValue));
        }
        else if (headerName.equals("文件")) {
            transaction.setFile(headerValue);
        }
        else if (headerName.equals("远程地址")) {
            transaction.setRemoteAddress(InetAddress.getByName(headerValue));
        }
        else if (headerName.equals("客户端地址")) {
            transaction.setClientAddress(InetAddress.getByName(headerValue));
        }
        else if (headerName.equals("开始时间")) {
            transaction.setStartTime(DateParser.parse(headerValue));
        }
        else if (headerName.equals("DNS持续时间")) {
            transaction.setDnsDuration(Long.parseLong(headerValue));
        }
        else if (headerName.equals("连接持续时间")) {
            transaction.setConnectDuration(Long.parseLong(headerValue));
        }
        else if (headerName.equals("请求开始时间")) {
            transaction.setRequestBeginTime(DateParser.parse(headerValue));
        }
        else if (headerName.equals("请求时间")) {
            transaction.setRequestCompleteTime(DateParser.parse(headerValue));
        }
        else if (headerName.equals("响应时间")) {
            transaction.setResponseBeginTime(DateParser.parse(headerValue));
        }
        else if (headerName.equals("结束时间")) {
            transaction.setEndTime(DateParser.parse(headerValue));
        }
        else if (headerName.equals("请求头大小")) {
            transaction.setRequestHeaderSize(Integer.parseInt(headerValue));
        }
        else if (headerName.equals("响应头大小")) {
            transaction.setResponseHeaderSize(Integer.parseInt(headerValue));
        }
        else if (headerName.equals("请求体大小")) {
            transaction.setRequestSize(Integer.parseInt(headerValue));
        }
        else if (headerName.equals("响应体大小")) {
            transaction.setResponseSize(Integer.parseInt(headerValue));
        }
        else if (headerName.equals("异常")) {
            // parseException never throws; text it cannot resolve still yields a ProxyException.
            transaction.setException(parseException(headerValue));
            transaction.setStatus(ProxyEventStatus.EXCEPTION);
        }
        else if (headerName.equals("请求体已解码")) {
            transaction.setRequestBodyDecoded(Boolean.valueOf(headerValue));
        }
        else if (headerName.equals("响应体已解码")) {
            transaction.setResponseBodyDecoded(Boolean.valueOf(headerValue));
        }
        else if (headerName.equals("请求头")) {
            transaction.setRequestHeader(parseHeaders(bodyBytes, true, transaction.getProtocolVersion()));
        }
        else if (headerName.equals("响应头")) {
            transaction.setResponseHeader(parseHeaders(bodyBytes, false, transaction.getProtocolVersion()));
        }
        else if (headerName.equals("请求体")) {
            transaction.setRequestBody(bodyBytes);
        }
        else if (headerName.equals("响应体")) {
            transaction.setResponseBody(bodyBytes);
        }
        else {
            log.warning("无法识别的字段: " + headerName);
        }
    }

    /**
     * 处理读取行，把该行的值，保存到成员变量中
     * @param line 某个行数据
     * @throws IOException 抛出的异常
     */
    private void parseLine(String line) throws IOException {
        // The raw line is decoded as UTF-8 before it is split.
        line = InputReader.decodeLine(line, "UTF-8");
        if (line.length() > 0) {
            // Splitting at the first colon means names cannot contain ':' but values can. With no
            // colon the index is -1, substring throws, and the catch below reports a format error.
            int colonPosition = line.indexOf(':'); // 记录冒号位置
            try {
                // 存储字段名称
                headerName = line.substring(0, colonPosition);
                // A line such as "端口: 8080" gives the name 端口 and the value "8080"; a line ending
                // in "name:" makes charAt throw, which is reported as a format error.
                if (line.charAt(colonPosition + 1) == ' ') {
                    headerValue = line.substring(colonPosition + 2); // 存储字段值
                    bodyBytes = null;
                }
                else if (line.charAt(colonPosition + 1) == '<' && line.charAt(colonPosition + 2) == '<') {
                    // 块数据：读取直到遇到结束标记
                    String marker = line.substring(colonPosition + 3);
                    byte[] markerBytes = InputReader.toBytes(marker);
                    headerValue = null;

                    // 读入字节，并补充到输出流，直到和结束标记一致

                    int len;
                    final ByteArrayOutputStream bout = new ByteArrayOutputStream(8192);
                    // Each call reads one line, terminator included, into buffer and returns its
                    // byte count, or -1 at end of input.
                    len = reader.readLine(buffer, 0, 8192);
                    while (len != -1) {
                        // Look for the marker in buffer
                        if (matchesPrefix(buffer, 0, len, markerBytes, 0, markerBytes.length)) {
                            // Rewind remaining buffer bytes to reader
                            reader.unread(buffer, 0, len);
                            break;
                        }
                        else {
                            // Send buffer bytes to output
                            bout.write(buffer, 0, len);
                        }

                        len = reader.readLine(buffer, 0, 8192);
                    }

                    bodyBytes = bout.toByteArray();
                    // the exporter ends every block with one '\n' before the marker; it is not body
                    if (bodyBytes.length > 0 && bodyBytes[bodyBytes.length - 1] == '\n') {
                        bodyBytes = java.util.Arrays.copyOf(bodyBytes, bodyBytes.length - 1);
                    }

                    // 读取结束标记所在的行
                    line = reader.readLine();
                    if (!line.trim().equals(marker)) {
                        throw new IOException("阻止在行处终止错误 " + lineNumber + ": " + line);
                    }
                }
                else {
                    // Any character after the colon other than a space or "<<" is a format error.
                    throw new IOException("行附近格式错误 " + lineNumber + ": " + line);
                }
            }
            catch (StringIndexOutOfBoundsException e) {
                throw new IOException("行附近格式错误 " + lineNumber + ": " + line);
            }
            catch (NumberFormatException e) {
                throw new IOException("行附近格式错误 " + lineNumber + ": " + line);
            }
        }
        else {
            // Only headerName is cleared; the loop ignores headerValue and bodyBytes while
            // headerName is null.
            headerName = null;
        }
    }

    /**
     * 判断是否匹配
     * @param a 字节数组 a
     * @param aFromIndex a 起始偏移量
     * @param aToIndex a 结束偏移量
     * @param b 字节数组 b
     * @param bFromIndex b 起始偏移量
     * @param bToIndex b 结束偏移量
     * @return true 匹配； false 不匹配
     */
    private static boolean matchesPrefix(byte[] a, int aFromIndex, int aToIndex, byte[] b, int bFromIndex, int bToIndex) {
        // The end indices are exclusive. If the range in a is shorter than the one in b, the
        // method returns false, which keeps the loop below in bounds. For a = "END\n" (0..4) and b
        // = "END" (0..3), 4 >= 3 and all three bytes match, so it returns true; an empty b always
        // matches.
        if ((aToIndex - aFromIndex) < (bToIndex - bFromIndex))
            return false;

        for (int i=0; i<(bToIndex - bFromIndex); i++) {
            if (a[i + aFromIndex] != b[i + bFromIndex]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 处理请求 / 响应头的格式
     * @param data 消息体
     * @param requestHeader 是否请求，true为请求头，false反之
     * @param protocolVersion 协议版本
     * @return HttpFields
     * @throws IOException 抛出的异常
     */
    private static HttpFields parseHeaders(byte[] data, boolean requestHeader, String protocolVersion) throws IOException {
        // Try-with-resources closes the in-memory reader even when read throws.
        try (InputReader reader = new InputReader(new ByteArrayInputStream(data))) {
            HttpFields headers;
            // The match is on the exact string: null, "HTTP/1.1" or any other value gets plain
            // HttpFields.
            if ("HTTP/2.0".equals(protocolVersion)) {
                headers = new Http2Fields();
            }
            else {
                headers = new HttpFields();
            }
            headers.read(reader, requestHeader);
            return headers;
        }
    }

    /**
     * Expects text of the form "ClassName: message" and rebuilds that exception by reflection,
     * falling back to ProxyException with the whole text.
     */
    private static Exception parseException(String s) {
        int colon = s.indexOf(": ");
        try {
            if (colon != -1) {
                // With initialize set to false, the lookup does not run static initializers; they
                // run only if an instance is created below.
                Class<?> exClass = Class.forName(s.substring(0, colon), false, SessionTraceImporter.class.getClassLoader());
                // 只实例化异常类
                if (!Exception.class.isAssignableFrom(exClass)) {
                    return new ProxyException(s);
                }
                // For "java.io.IOException: timed out" the colon is at 19 and 21 < 30, so the
                // String constructor receives "timed out". For "java.io.IOException: " the length
                // is exactly 21, so the no-argument constructor is used.
                if (colon + 2 < s.length()) {
                    String errorMessage = s.substring(colon + 2);
                    //noinspection unchecked
                    Constructor<Exception> constructor = (Constructor<Exception>) exClass.getConstructor(stringArgTypes);
                    return constructor.newInstance(errorMessage);
                }
                else {
                    return (Exception) exClass.getDeclaredConstructor().newInstance();
                }
            }
            else {
                // Text without ": " cannot name a class, so it becomes the ProxyException message
                // as is.
                return new ProxyException(s);
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // A missing class, a missing constructor, or a constructor that throws all end here,
            // keeping the original text.
            return new ProxyException(s);
        }
    }
}
