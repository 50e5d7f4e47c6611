/*
 * Reads the whole request body into memory on the first getInputStream call and gives every later
 * caller a fresh stream over the same bytes, so the body can be read more than once. getReader
 * goes through the same buffer, so the order in which readers are taken does not matter.
 */
package com.valdador.pwfl.audit.request;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/** A request whose body, once read, can be read again: the audit reads it first, then the handler. */
public class AuditRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Null until the first getInputStream call. After that it holds the whole body for the life of
     * the wrapper.
     */
    private byte[] body;

    public AuditRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            body = IOUtils.toByteArray(super.getInputStream());
        }
        final ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {

            @Override
            public int read() {
                return input.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return input.read(buffer, offset, length);
            }

            @Override
            public boolean isFinished() {
                // Finished once the buffered stream has nothing left to read;
                // ByteArrayInputStream.available reports exactly the unread count.
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The bytes are already in memory, so a read never waits; this is why the stream
                // is always ready and async read listeners are refused.
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // The bytes are decoded with the request's character encoding, or ISO-8859-1 when the
        // request names none.
        return new BufferedReader(new InputStreamReader(getInputStream(), StringUtils.defaultIfEmpty(getCharacterEncoding(), "ISO-8859-1")));
    }
}
