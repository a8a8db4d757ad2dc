/*
 * update builds a list of active sets, each holding the active rules and their appliers in
 * parallel lists, and publishes it through a volatile field. setsFor stores each exchange's chosen
 * sets on the event under this filter, so a configuration change mid-exchange does not alter them.
 * Each callback then runs only the rule types of its stage.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The rewrite filter. The sets whose hosts match the request URL are chosen once per exchange;
 * their active rules then run at each stage: URL rules (host, path, URL, query) on the URL, header
 * rules on the request and response headers, the status rule on the response header and body
 * rules on the whole body.
 */
final class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {

    /**
     * Takes the charset parameter from a Content-Type value, case-insensitively and with or
     * without quotes: for text/html; charset="utf-8", group 1 is utf-8, with the closing quote
     * excluded.
     */
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    private final RewriteTool tool;
    /**
     * update replaces this list whole and never changes it in place, so a filter thread reading it
     * sees either the old list or the new one.
     */
    private volatile List<RewriteFilter$ActiveSet> sets = new ArrayList<RewriteFilter$ActiveSet>();

    RewriteFilter(RewriteTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration configuration) {
        RewriteConfiguration config = (RewriteConfiguration) configuration;
        tool.logging = config.isDebugging();
        List<RewriteFilter$ActiveSet> list = new ArrayList<RewriteFilter$ActiveSet>();
        for (RewriteSet set : config.getSets()) {
            if (!set.isActive()) {
                continue;
            }
            RewriteFilter$ActiveSet as = new RewriteFilter$ActiveSet(set);
            for (RewriteRule rule : set.getRules()) {
                if (rule.isActive()) {
                    // A rule whose pattern fails to compile is skipped alone. Both lists are
                    // filled inside the try, so appliers.get(i) always belongs to rules.get(i).
                    try {
                        as.appliers.add(new RewriteRuleApplier(tool, rule));
                        as.rules.add(rule);
                    } catch (PatternSyntaxException e) {
                        RewriteTool.logger.log(Level.WARNING, "重写规则无效, 已跳过: " + rule + ": " + e.getMessage());
                    }
                }
            }
            // A set is kept even when none of its rules survived; it then matches hosts but
            // changes nothing.
            list.add(as);
        }
        sets = list;
    }

    /**
     * The attribute keyed by this filter is null only on the first callback of an exchange. The
     * matched list, possibly empty, is then stored, so the host match runs once per exchange.
     */
    @SuppressWarnings("unchecked")
    private List<RewriteFilter$ActiveSet> setsFor(ProxyEvent event) {
        List<RewriteFilter$ActiveSet> matched = (List<RewriteFilter$ActiveSet>) event.getAttribute(this);
        if (matched == null) {
            matched = new ArrayList<RewriteFilter$ActiveSet>();
            for (RewriteFilter$ActiveSet as : sets) {
                if (LocationMatcher.matchesAny(event.toLocation(), as.set.getHosts().getLocationPatterns())) {
                    matched.add(as);
                }
            }
            event.setAttribute(this, matched);
        }
        return matched;
    }

    /**
     * Types 4, 5, 6 and 8 to 10 are the host, path, URL and three query rules; receivedRequestURL
     * runs them without checking the request/response flags.
     */
    private static boolean isUrlRule(int type) {
        return type == 4 || type == 5 || type == 6 || type == 8 || type == 9 || type == 10;
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        for (RewriteFilter$ActiveSet as : setsFor(event)) {
            for (int i = 0; i < as.rules.size(); i++) {
                if (isUrlRule(as.rules.get(i).getRuleType())) {
                    as.appliers.get(i).applyRule(event);
                }
            }
        }
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        applyToHeader(event, event.getRequestHeader(), true, "请求标头");
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        applyToHeader(event, event.getResponseHeader(), false, "响应标头");
    }

    private void applyToHeader(ProxyEvent event, Fields fields, boolean request, String typeName) {
        if (fields == null) {
            return;
        }
        for (RewriteFilter$ActiveSet as : setsFor(event)) {
            for (int i = 0; i < as.rules.size(); i++) {
                RewriteRule rule = as.rules.get(i);
                int type = rule.getRuleType();
                // Header types 1 to 3 need the flag for this side, so a rule with neither flag
                // never runs. Type 11, the status rule, runs on every response header without
                // checking the flags.
                boolean header = (type == 1 || type == 2 || type == 3) && (request ? rule.isMatchRequest() : rule.isMatchResponse());
                if (header || (type == 11 && !request)) {
                    as.appliers.get(i).applyToFields(event, fields, typeName);
                }
            }
        }
    }

    /** Rewrites a whole body with the body rules of the chosen sets; returns the body to send. */
    @Override
    public byte[] filterBody(ProxyEvent event, byte[] body, boolean request) {
        Fields header = request ? event.getRequestHeader() : event.getResponseHeader();
        Charset charset = null;
        String text = null;
        for (RewriteFilter$ActiveSet as : setsFor(event)) {
            for (int i = 0; i < as.rules.size(); i++) {
                RewriteRule rule = as.rules.get(i);
                if (rule.getRuleType() == 7 && (request ? rule.isMatchRequest() : rule.isMatchResponse())) {
                    // The body is decoded only once, at the first matching rule, and each later
                    // rule works on the previous rule's text. A null body decodes as an empty
                    // string.
                    if (text == null) {
                        charset = charsetOf(header);
                        text = new String(body != null ? body : new byte[0], charset);
                    }
                    text = as.appliers.get(i).rewriteBody(event, text);
                }
            }
        }
        // With no matching rule, the original array is returned untouched; otherwise the text is
        // encoded with the same charset it was decoded with.
        return text == null ? body : text.getBytes(charset);
    }

    /** True when a chosen set has a body rule for the request or the response. */
    @Override
    public boolean isFilteringBody(ProxyEvent event, boolean request) {
        for (RewriteFilter$ActiveSet as : setsFor(event)) {
            for (RewriteRule rule : as.rules) {
                if (rule.getRuleType() == 7 && (request ? rule.isMatchRequest() : rule.isMatchResponse())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Charset charsetOf(Fields header) {
        String type = header != null ? header.getField("Content-Type") : null;
        Matcher m = type != null ? CHARSET.matcher(type) : null;
        // Example: "text/plain" has no charset and gives UTF-8. An unknown or malformed name makes
        // Charset.forName throw, which also gives UTF-8.
        if (m != null && m.find()) {
            try {
                return Charset.forName(m.group(1));
            } catch (RuntimeException e) {
                // unknown charset: fall back
            }
        }
        return StandardCharsets.UTF_8;
    }

    @Override
    public int getOrder() {
        return 40;
    }
}
