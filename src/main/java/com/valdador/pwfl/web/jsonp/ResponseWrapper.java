/*
 * Captures what a servlet writes: the output stream and the writer both feed one in-memory buffer.
 * getData flushes the writer and returns the bytes, so the caller can send them in its own
 * response.
 */
package com.valdador.pwfl.web.jsonp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** A response whose body is kept in memory instead of being sent (getData gives it); its content type stays off the real response. */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * Text written through the writer is encoded as UTF-8, whatever character encoding the
     * response declares.
     */
    private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(data, StandardCharsets.UTF_8));

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                // Stream bytes go straight into the buffer, while writer text reaches it only when
                // the writer is flushed.
                data.write(b);
            }

            @Override
            public boolean isReady() {
                // Always ready, because writing to the in-memory buffer never blocks.
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    @Override
    public void setContentType(String type) {
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    public byte[] getData() {
        // Without this flush, text still held in the writer would be missing from the bytes
        // returned.
        writer.flush();
        return data.toByteArray();
    }
}
