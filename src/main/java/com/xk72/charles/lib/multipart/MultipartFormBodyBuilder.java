/*
 * Builds a multipart/form-data request body from the name/value parts held by the base form
 * builder. One constructor copies the boundary and parts from a MultipartParser, so that a parsed
 * body can be edited and rebuilt with its original boundary. When no boundary is set, one is
 * generated lazily and kept, so the Content-Type header and the body always use the same boundary.
 * Only String values can be added, and they are stored as bytes in the builder's charset.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.HeaderFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

public final class MultipartFormBodyBuilder extends AbstractFormBodyBuilder {
   private String boundary;

   public MultipartFormBodyBuilder() {
   }

   public MultipartFormBodyBuilder(MultipartParser mp) {
      this.boundary = mp.getBoundary();

      for (MultipartNameValue p : mp.getParts()) {
         this.addNameValue(p);
      }

   }

   /**
    * Caches the generated value, so any later getContentType or buildBody call reuses it. An
    * example value is "charles-multipart" + millis + "-" + a number from 0 to 1000000.
    */
   private String getOrCreateBoundary() {
      if (this.boundary == null) {
         this.boundary = "charles-multipart" + System.currentTimeMillis() + "-" + Math.round(Math.random() * 1000000.0D);
      }

      return this.boundary;
   }

   public final void setBoundary(String boundary) {
      this.boundary = boundary;
   }

   @Override
   public final String getContentType() {
      return "multipart/form-data; boundary=" + this.getOrCreateBoundary();
   }

   /**
    * Strings are encoded with the builder charset, and the part gets no content type and no
    * filename. Any other value type throws.
    */
   private MultipartNameValue toPart(String name, Object value) {
      if (value instanceof String) {
         Charset charset = Charset.forName(this.charset);
         return new MultipartNameValue(name, ((String)value).getBytes(charset), (String)null, (String)null);
      } else {
         throw new IllegalArgumentException("值必须是字符串");
      }
   }

   @Override
   public final byte[] buildBody() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The PrintStream encodes the header text in the builder charset, while part bodies are
      // written as raw bytes.
      try (PrintStream ps = new PrintStream(out, false, this.charset)) {
         for (Object element : this.nameValues) {
            MultipartNameValue nameValue = (MultipartNameValue)element;
            // Parts whose value is null are left out entirely.
            if (nameValue.getValue() != null) {
               ps.print("--");
               ps.print(this.getOrCreateBoundary());
               ps.print("\r\n");
               ps.print("Content-Disposition: form-data; name=\"");
               ps.print(nameValue.getName());
               if (nameValue.getFilename() != null) {
                  ps.print("\"; filename=\"");
                  ps.print(nameValue.getFilename());
               }

               ps.print("\"\r\n");
               if (nameValue.getContentType() != null) {
                  ps.print("Content-Type: ");
                  ps.print(nameValue.getContentType());
                  ps.print("\r\n");
               }

               ps.print("\r\n");
               if (nameValue.getValue() instanceof byte[]) {
                  ps.write((byte[])nameValue.getValue());
               } else {
                  // A charset parameter in the part's own Content-Type takes precedence over the
                  // builder charset.
                  String charset;
                  if ((charset = HeaderFormatter.getCharset(nameValue.getContentType())) == null || charset.isEmpty()) {
                     charset = this.charset;
                  }

                  ps.write(nameValue.getValue().toString().getBytes(charset));
               }

               ps.print("\r\n");
            }
         }

         // The closing delimiter is written only if at least one part was written, so a body with
         // no parts is an empty array.
         if (out.size() > 0) {
            ps.print("--");
            ps.print(this.getOrCreateBoundary());
            ps.print("--\r\n");
         }
      }

      return out.toByteArray();
   }

   @Override
   public final AbstractFormBodyBuilder.NameValue createNameValue(String name, Object value) {
      if (value instanceof String) {
         Charset charset = Charset.forName(this.charset);
         return new MultipartNameValue(name, ((String)value).getBytes(charset), (String)null, (String)null);
      } else {
         throw new IllegalArgumentException("值必须是字符串");
      }
   }
}
