/*
 * Flattens a request's parameters into one audit string of name=value entries joined by the
 * separator, and masks password values in such a string. The parameters come either from the
 * parameter map or from parsing a multipart body with commons-fileupload, which needs the body to
 * still be unread. A rereadable wrapper lets the parsed items be thrown away. Otherwise the items
 * are handed on to the multipart resolver through a request attribute.
 */
package com.valdador.pwfl.audit.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;

/** The parameters of a request as an audit stores them: name=value pairs joined by @AUDIT_PARAM@. */
public class RequestParamsAnalyzer {

    private static final String SEPARATOR = "@AUDIT_PARAM@";

    /** The request attribute with the multipart items already read from an unwrapped request's body. */
    public static final String FILE_ITEMS = RequestParamsAnalyzer.class.getName() + ".FILE_ITEMS";

    public String getApplicationEnctypeParamsString(HttpServletRequest request) {
        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            // Several values of one name are joined with commas, e.g. a=1&a=2 gives a=1,2. The
            // entries follow the order of the container's map.
            params.add(param.getKey() + "=" + StringUtils.join(param.getValue(), ","));
        }
        return StringUtils.join(params, SEPARATOR);
    }

    /**
     * The form fields with their values and the file fields with their file names. The body of a request that AuditFilter
     * left unwrapped (XHR) cannot be read twice, so its parsed items are left under FILE_ITEMS for the multipart resolver.
     */
    public String getMultipartEnctypeParamsString(HttpServletRequest request) throws FileUploadException, UnsupportedEncodingException {
        boolean rereadable = request instanceof AuditRequestWrapper;
        String encoding = StringUtils.defaultIfEmpty(request.getCharacterEncoding(), "UTF-8");
        List<String> params = new ArrayList<String>();
        List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
        for (FileItem item : items) {
            params.add(item.getFieldName() + "=" + (item.isFormField() ? item.getString(encoding) : item.getName()));
            // A wrapped request is parsed again later from its buffer, so the temporary items, on
            // disk or in memory, are deleted now. Otherwise they stay alive for the resolver.
            if (rereadable) {
                item.delete();
            }
        }
        if (!rereadable) {
            request.setAttribute(FILE_ITEMS, items);
        }
        return StringUtils.join(params, SEPARATOR);
    }

    /** Hides the values of password parameters. */
    public String format(String params) {
        List<String> formatted = new ArrayList<String>();
        for (String param : StringUtils.splitByWholeSeparator(params, SEPARATOR)) {
            String name = StringUtils.substringBefore(param, "=");
            // The match is on the name only and ignores case, so userPassword=x becomes
            // userPassword=*****. An entry without = counts wholly as its name.
            formatted.add(StringUtils.containsIgnoreCase(name, "password") ? name + "=*****" : param);
        }
        return StringUtils.join(formatted, SEPARATOR);
    }
}
