/*
 * Reads a multipart/form-data body into an ordered, editable list of named parts. The constructor
 * takes the boundary and charset from the Content-Type and parses the whole stream right away, so
 * the parts are ready once it returns. Parsing is line-based: it expects a boundary line, reads
 * the part headers until a blank line, and then copies body lines until the next boundary or the
 * end marker. Part values are always kept as raw bytes. The static helpers detect multipart
 * content types and pull out the boundary and the parameters of a Content-Disposition header.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.InputReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultipartParser {
   private static final String formDataType = "form-data";
   private static final String contentDispositionHeader = "Content-Disposition";
   private static final String contentTypeHeader = "Content-Type";
   private final InputReader stream;
   private final String boundary;
   private final List<MultipartNameValue> parts = new ArrayList();
   private final String charset;

   /**
    * The charset defaults to UTF-8 when the Content-Type has none.
    */
   public MultipartParser(InputStream in, String contentType) throws IOException {
      this.stream = in instanceof InputReader ? (InputReader)in : new InputReader(in);
      this.boundary = extractBoundary(contentType);
      String headerCharset = HeaderFormatter.getCharset(contentType);
      this.charset = headerCharset == null ? "UTF-8" : headerCharset;
      this.parse();
   }

   public final String getBoundary() {
      return this.boundary;
   }

   /**
    * Appends the part and returns its new index.
    */
   public final int addPart(MultipartNameValue p) {
      this.parts.add(p);
      return this.parts.size() - 1;
   }

   /**
    * Swaps the part with the one before it and returns its new index, or -1 when it is already
    * first.
    */
   public final int moveUp(int row) {
      int up = row - 1;
      if (up < 0) {
         return -1;
      } else {
         MultipartNameValue temp = this.parts.get(row);
         this.parts.set(row, this.parts.get(up));
         this.parts.set(up, temp);
         return up;
      }
   }

   /**
    * Swaps the part with the one after it and returns its new index, or -1 when it is already
    * last.
    */
   public final int moveDown(int row) {
      int down = row + 1;
      if (down >= this.parts.size()) {
         return -1;
      } else {
         MultipartNameValue temp = this.parts.get(row);
         this.parts.set(row, this.parts.get(down));
         this.parts.set(down, temp);
         return down;
      }
   }

   /**
    * If p is not in the list, indexOf gives -1 and List.remove throws IndexOutOfBoundsException.
    */
   public final int removePart(MultipartNameValue p) {
      int index = this.parts.indexOf(p);
      this.parts.remove(index);
      return index;
   }

   public final int getPartCount() {
      return this.parts.size();
   }

   public final MultipartNameValue getPart(int index) {
      return this.parts.get(index);
   }

   private String getPartName(int index) {
      return this.parts.get(index).getName();
   }

   private Object getPartValue(int index) {
      return this.parts.get(index).getValue();
   }

   /**
    * Returns a read-only view, so changes must go through addPart, moveUp, moveDown and
    * removePart.
    */
   public final List<MultipartNameValue> getParts() {
      return Collections.unmodifiableList(this.parts);
   }

   private void parse() throws IOException {
      // A missing stream or an empty boundary leaves the part list empty, with no error.
      if (this.stream != null && this.boundary != null && this.boundary.length() != 0) {
         String boundaryStr = "--" + this.boundary;
         String endStr = boundaryStr + "--";
         String line = readLine(this.stream, (String)null);

         // Leading blank lines are skipped. If the input is empty or only blank lines, parsing
         // ends with no parts.
         while(line != null && line.length() == 0) {
            line = readLine(this.stream, (String)null);
         }

         if (line != null) {
            if (!line.equals(boundaryStr)) {
               throw new IOException("POST数据不以boundary开头, 开始于 \"" + line + "\", boundary 是 \"" + boundaryStr + "\"");
            } else {
               ByteBuffer bb = new ByteBuffer();
               byte[] buf = new byte[1024];
               String charset = this.charset;

               // On each pass, line holds the boundary that opened this part. The loop ends at the
               // end marker or when the stream runs out.
               while(line != null && !line.equals(endStr)) {
                  if (!line.equals(boundaryStr)) {
                     throw new IOException("Boundary expected but not found");
                  }

                  String name = null;
                  String fileName = null;
                  String contentType = null;
                  line = readLine(this.stream, (String)null);

                  // Part headers, with folded continuation lines joined
                  while(line != null && line.length() > 0) {
                     String nextLine = line;

                     // A line that starts with a space or a control character continues the
                     // previous header and is appended to it.
                     for(line = readLine(this.stream, (String)null); line != null && line.length() != 0 && line.charAt(0) <= ' '; line = readLine(this.stream, (String)null)) {
                        nextLine = nextLine + line;
                     }

                     int colonPos;
                     if ((colonPos = nextLine.indexOf(58)) != -1) {
                        String headerName = nextLine.substring(0, colonPos).toLowerCase();
                        // Skips the colon and any whitespace around the value.
                        String value = nextLine.substring(colonPos + 1).trim();
                        if (headerName.equalsIgnoreCase("Content-Disposition")) {
                           if (value.toLowerCase().startsWith("form-data")) {
                              name = extractParam("name", value);
                              fileName = extractParam("filename", value);
                           }
                        } else if (headerName.equalsIgnoreCase("Content-Type")) {
                           contentType = value;
                        }
                     }
                  }

                  bb.reset();
                  // Stays null if the stream ends without another boundary, and that ends the
                  // outer loop.
                  line = null;

                  // Part body, up to the next boundary line
                  for(int s = this.stream.readLine(buf, 0, 1024); s != -1; s = this.stream.readLine(buf, 0, 1024)) {
                     // A line longer than the end marker plus CRLF cannot be a boundary, so it is
                     // copied without decoding. Shorter lines are trimmed and compared against
                     // both delimiters.
                     if (s > endStr.length() + 2) {
                        bb.write(buf, 0, s);
                     } else {
                        String tail = (new String(buf, 0, s, StandardCharsets.UTF_8)).trim();
                        if (tail.equals(boundaryStr) || tail.equals(endStr)) {
                           line = tail;
                           break;
                        }

                        bb.write(buf, 0, s);
                     }
                  }

                  // Drop the line break that precedes the boundary
                  if (bb.getLength() > 0 && bb.byteAt(bb.getLength() - 1) == 10) {
                     bb.setLength(bb.getLength() - 1);
                     if (bb.getLength() > 0 && bb.byteAt(bb.getLength() - 1) == 13) {
                        bb.setLength(bb.getLength() - 1);
                     }
                  }

                  byte[] value = bb.toByteArray();
                  // Parts with no Content-Type count as text. Decoding here only serves to track
                  // _charset_, and both branches store the same raw bytes.
                  if (isPlainText(contentType)) {
                     String newCharset;
                     if ((newCharset = HeaderFormatter.getCharset(contentType)) == null) {
                        newCharset = charset;
                     }

                     String str = new String(value, newCharset);
                     // A text part named _charset_ sets the charset for the text parts that follow
                     // it.
                     if ("_charset_".equals(name)) {
                        charset = str;
                     }

                     this.parts.add(new MultipartNameValue(name, value, contentType, fileName));
                  } else {
                     this.parts.add(new MultipartNameValue(name, value, contentType, fileName));
                  }
               }
            }
         }
      }
   }

   private static boolean isPlainText(String contentType) {
      return contentType == null ? true : contentType.startsWith("text/plain");
   }

   public static boolean isMultipartFormData(Fields headers) {
      String contentType;
      if ((contentType = HeaderFormatter.getContentType(headers)) != null) {
         return isMultipartContentType(contentType);
      } else {
         return false;
      }
   }

   /**
    * Requires both the multipart/form-data prefix and a boundary= parameter.
    */
   private static boolean isMultipartContentType(String contentType) {
      if (contentType == null) {
         return false;
      } else if (!contentType.startsWith("multipart/form-data")) {
         return false;
      } else {
         if (contentType.indexOf("boundary=") == -1) {
            return false;
         } else {
            return true;
         }
      }
   }

   public static String boundaryOf(Fields headers) {
      return extractBoundary(HeaderFormatter.getContentType(headers));
   }

   /**
    * The value runs up to the next ';' or the end of the string, and surrounding double quotes are
    * removed. For example, `multipart/form-data; boundary="abc"; charset=x` gives abc. Returns
    * null when there is no boundary= parameter.
    */
   public static String extractBoundary(String contentType) {
      if (contentType == null) {
         return null;
      } else {
         int boundaryPos;
         if ((boundaryPos = contentType.indexOf("boundary=")) == -1) {
            return null;
         } else {
            int endPos;
            if ((endPos = contentType.indexOf(59, boundaryPos)) == -1) {
               endPos = contentType.length();
            }

            String boundary;
            if ((boundary = contentType.substring(boundaryPos + "boundary=".length(), endPos).trim()).startsWith("\"") && boundary.endsWith("\"")) {
               boundary = boundary.substring(1, boundary.length() - 1);
            }

            return boundary;
         }
      }
   }

   /**
    * Joins reads of up to 1024 bytes until one ends with a line feed, then strips a trailing CRLF
    * or LF. Returns null only when the first read hits end of stream. The bytes are always decoded
    * as UTF-8.
    */
   private static String readLine(InputReader in, String charset) throws IOException {
      byte[] bytes = new byte[1024];
      int len = in.readLine(bytes, 0, 1024);
      StringBuffer buf = new StringBuffer();
      if (len == -1) {
         return null;
      } else {
         while(len != -1) {
            String str = new String(bytes, 0, len, StandardCharsets.UTF_8);
            if (str.endsWith("\r\n")) {
               buf.append(str.substring(0, str.length() - 2));
               break;
            }

            if (str.endsWith("\n")) {
               buf.append(str.substring(0, str.length() - 1));
               break;
            }

            buf.append(str);
            len = in.readLine(bytes, 0, 1024);
         }

         return buf.toString();
      }
   }

   /**
    * Returns the quoted value after name=", ending at the first quote that is not escaped and is
    * followed by ';' or the end of the header. For example, name in `form-data; name="a"; x=1`
    * gives a. Returns null when the parameter or its closing quote is missing.
    */
   private static String extractParam(String name, String header) {
      int start;
      if ((start = header.toLowerCase().indexOf(name.toLowerCase() + "=\"")) != -1) {
         int end;
         for(end = header.indexOf("\"", start += name.length() + "=\"".length()); end != -1 && (header.charAt(end - 1) == '\\' || header.length() != end + 1 && header.charAt(end + 1) != ';'); end = header.indexOf("\"", end + 1)) {
         }

         if (end != -1) {
            return header.substring(start, end);
         }
      }

      return null;
   }

}
