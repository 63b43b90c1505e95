/*
 * A servlet filter that, after the rest of the chain has run, appends SameSite=None and Secure to
 * the response's Set-Cookie header, so browsers send the cookie on cross-site requests too.
 */
package de.evrilin.genericy.configuration;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SameSiteCookieFilter implements Filter {
    
    private static final Logger log = LoggerFactory.getLogger(SameSiteCookieFilter.class);

    @Override
    public void init(jakarta.servlet.FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The chain runs first so the header it set is present; a response the container has
        // already committed keeps its headers as they were.
        chain.doFilter(request, response);

        // getHeader returns the first Set-Cookie value and setHeader replaces all Set-Cookie
        // values with the extended one, e.g. "id=1; Path=/" becomes "id=1; Path=/; SameSite=None;
        // Secure".
        if (response instanceof HttpServletResponse httpServletResponse) {
            String setCookieHeader = httpServletResponse.getHeader("Set-Cookie");
            if (setCookieHeader != null) {
                httpServletResponse.setHeader("Set-Cookie", setCookieHeader + "; SameSite=None; Secure");
            }
        }
    }

    @Override
    public void destroy() {}
}
