/*
 * Guards every servlet request by checking the session's logged-in username before passing it down
 * the filter chain. Preflight OPTIONS requests and URLs on the exclude list skip the check.
 * Anonymous page requests are forwarded to the login page with their original URL, and anonymous
 * XHR or API requests get a 401. For a logged-in user, the license state is checked first. The
 * user is then bound to UserContext for the rest of the chain and unbound afterwards. The exclude
 * list is a static array that init extends from a system parameter and a filter init parameter.
 */
package com.talrarex.filter;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.plugin.modules.UnauthorizedUrl;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.UrlPathHelper;

public class ActiveSessionFilter implements Filter {
    private static final Logger log = Logger.getLogger(ActiveSessionFilter.class);

    // metody z tych servletow sa wykonywane zawsze
    private static String[] excludes = {
        "/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
        "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet",
        "/api/authentication/login",
        "/api/authentication/logout",
        "/api/authentication/domains",
        "/api/authentication/sso/login",
        "/sso/login",
        "/sso/perform",
        "/api/init/database/embedded",
        "/api/init/database/standalone",
        "/api/translation/bundle/cached/plusworkflow",
        "/ChangePassword.do",
        "/api/password/expired",
        "/api/captcha",
        "/api/password/policy/profile",
        "/api/password/available",
        "/api/password/change",
        "/api/password/recovery",
        "/PasswordRecovery.do",
        "/api/unblock",
        "/LdapChangePassword.do",
        "/api/password/ldap/change",
    };

    // urle dla licencji
    private static String[] licenseExcludes = {
        "/License.do",
        "/com.valdador.pwfl.servlet.LicenseLoad.customServlet",
        "/com.valdador.pwfl.servlet.LicensePreview.customServlet",
        "/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet",
        "/Login.do",
        "/LoginManual.do",
        "/Logout.do",
        "/com.talrarex.struts.action.LogoutAction",
        "/api/trial",
    };

    private UrlPathHelper pathHelper = new UrlPathHelper();
    /**
     * Looked up from the Spring context when the filter is instantiated, so the context must
     * already be running at that point.
     */
    private TrialService trialService = SpringContext.getBean(TrialService.class);

    /**
     * Session attribute name under which doFilter stores the time in milliseconds of each
     * authenticated request.
     */
    public static final String LAST_HEARTBEAT_ATTR = "com.valdador.pwfl.web.controller.api.HeartbeatController.LAST";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        // When file access needs no authorization, the file and document URLs below are added to
        // the exclude list. The Boolean is unboxed here.
        if (!authorizeUserForFile) {
            String[] fileUrls = {
                "/Goto.do",
                "/ShowDocumentFromArchive.do",
                "/com.talrarex.servlet.ShowFileServlet.customServlet",
                "/ShowFile.do",
                "/com.talrarex.servlet.DocumentInformationServlet.customServlet",
                "/api/documents/get",
            };

            excludes = (String[]) ArrayUtils.addAll(excludes, fileUrls);
        }

        // Each comma-separated piece of the "excludes" init parameter is appended exactly as
        // written, with no trimming.
        String excludesParam = filterConfig.getInitParameter("excludes");
        if (excludesParam != null) {
            String[] urls = excludesParam.split(",");
            excludes = (String[]) ArrayUtils.addAll(excludes, urls);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        log.debug("method: " + req.getMethod());
        // Preflight OPTIONS requests pass before any session is created or checked.
        if (req.getMethod().equals("OPTIONS")) {
            chain.doFilter(request, response);
            return;
        }

        log.debug(req.getParameter("typ"));
        HttpServletResponse resp = (HttpServletResponse) response;
        // Creates a session if none exists, so even excluded requests leave a session behind.
        HttpSession session = req.getSession();
        log.debug("sessionId: " + session.getId().hashCode());
        String requestUrl = pathHelper.getPathWithinApplication(req);
        log.debug("Wywołano request: " + requestUrl);

        if (isExcluded(requestUrl)) {
            log.info("Url żądania znajduje się na liście adresów wykluczonych.");
            chain.doFilter(request, response);
            return;
        }

        String username = (String) session.getAttribute("username");
        log.debug("Zalogowany użytkownik: " + username);

        if (StringUtils.isEmpty(username)) {
            log.info("Użytkownik w sesji: " + session.getId().hashCode() + " nie jest zalogowany!");
            log.debug(req.getServletPath());

            // Page requests are forwarded to login with their URL and query rebuilt into the
            // "redirectUrl" request attribute. XHR calls and any servlet path containing "/api"
            // get a plain 401 instead.
            if (!isXHR(req) && !req.getServletPath().contains("/api")) {
                Map<String, String[]> parameterMap = req.getParameterMap();
                requestUrl += getUrlFromParameterMap(parameterMap);
                req.setAttribute("redirectUrl", requestUrl);

                req.getRequestDispatcher("/Login.do").forward(request, response);
            } else {
                log.debug("Żądanie wywołane przy pomocy XHR. Zwracam kod 401.");
                resp.setStatus(401);
                resp.getWriter().write("User is not logged in!");
            }
        } else {
            TrialLicense trialLicense = trialService.readLicense();
            LicenseData license = LicenseAccessor.getInstance();
            // The block applies only when both conditions hold: a valid trial or a non-blocked
            // license lets every user continue normally.
            if (!trialLicense.isValid() && license.isAllBlocked()) {
                // Non-admin users are logged out. The admin is sent to the license page unless the
                // URL is license-excluded, in which case the admin falls through to the normal
                // chain below.
                if (!username.equals("admin")) {
                    req.getRequestDispatcher("/Logout.do").forward(request, response);
                    return;
                } else {
                    if (!isLicenseExcluded(requestUrl)) {
                        req.getRequestDispatcher("/License.do").forward(request, response);
                        return;
                    }
                }
            }

            UserContext.activate(UserInfoCache.get().get(username));
            // Refreshed on every authenticated request that reaches the chain, including those
            // from the license-excluded admin path.
            session.setAttribute(LAST_HEARTBEAT_ATTR, System.currentTimeMillis());
            try {
                chain.doFilter(request, response);
            } finally {
                UserContext.deactivate();
            }
        }
    }

    /**
     * metoda zamienia mapę parametrów na GET do url'a
     *
     * @param parameterMap mapa parametrów i ich wartości
     * @return String z url zawierajacy parametry
     */
    private String getUrlFromParameterMap(Map<String, String[]> parameterMap) {
        log.debug("Zamieniam mape parametrow na ciąg znaków");
        // Only the first value of each parameter is kept. For example, {a:[1,2], b:[3]} gives
        // "?a=1&b=3", in map iteration order. An empty map gives "", because removing the last
        // character strips the lone "?".
        StringBuilder sb = new StringBuilder("?");

        for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
            String parameterName = parameter.getKey();
            String[] parametervalue = parameter.getValue();
            sb.append(parameterName).append("=").append(parametervalue[0].toString()).append("&");
        }

        String returnUrl = sb.substring(0, sb.length() - 1);
        log.debug("Zamieniono: " + returnUrl);
        return returnUrl;
    }

    private boolean isXHR(HttpServletRequest request) {
        String header = request.getHeader("X-Requested-With");

        if (header != null && "XMLHttpRequest".equals(header)) {
            return true;
        }

        return false;
    }

    private boolean isExcluded(String path) {
        // A path with a "." or ".." segment never counts as excluded, so it always goes through
        // the login check.
        if (hasDotSegment(path)) {
            return false;
        }

        for (String exclude : excludes) {
            if (matchesUrl(path, exclude)) {
                return true;
            }
        }

        // Plugin modules can register more unauthenticated URLs. They are fetched on every call,
        // so modules added at runtime take effect without restarting the filter.
        ModuleAccessor moduleAccessor = SpringContext.getBean(ModuleAccessor.class);

        for (Module<UnauthorizedUrl> module : moduleAccessor.getModules(UnauthorizedUrl.class)) {
            if (matchesUrl(path, module.getObject().getUnauthorizedUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches an exact path, or a path under the URL as a directory. For example, "/api/trial"
     * matches "/api/trial" and "/api/trial/x" but not "/api/trialx". A URL ending in "/" is
     * matched by plain prefix, and an empty or null URL never matches.
     */
    private boolean matchesUrl(String path, String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        if (path.equals(url)) {
            return true;
        }
        if (url.endsWith("/")) {
            return path.startsWith(url);
        }
        return path.startsWith(url + "/");
    }

    private boolean hasDotSegment(String path) {
        return path.contains("/../") || path.endsWith("/..") || path.contains("/./") || path.endsWith("/.");
    }

    private boolean isLicenseExcluded(String path) {
        if (hasDotSegment(path)) {
            return false;
        }

        for (String exclude : licenseExcludes) {
            if (matchesUrl(path, exclude)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }

}
