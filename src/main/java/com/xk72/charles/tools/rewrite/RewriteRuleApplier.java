/*
 * Applies one rewrite rule to a proxied request or response. The constructor caches the rule's
 * settings and compiles its regexes once. applyRule then rewrites the host, path, whole URL or
 * query parameters of an event; applyToFields rewrites a field list such as headers, query
 * parameters or the response status line; rewriteBody rewrites body text. Value matching always
 * runs through matchText, and most replacement text comes from replaceMatch. Changes are recorded
 * as notes in the event's "com.xk72.charles.NOTES" list attribute, and most field and URL rewrites
 * are also passed to RewriteTool.logRewrite.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.transaction.viewers.UrlCodec;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.ObjectUtil;
import com.xk72.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one rule's settings in final fields so each event is matched without re-reading the rule.
 * Only tool and the two patterns are non-final, and the patterns are assigned only in the
 * constructor.
 */
final class RewriteRuleApplier {
    /**
     * Numeric rule kind that selects the branch in every method. Type 4 works on the host, 5 on
     * the path, 6 on the whole URL, 8 to 10 on query parameters and 11 on the response status. For
     * fields, 1 and 8 add, 2 and 10 remove, and 3 and 9 set.
     */
    private final int ruleType;
    /**
     * Each Empty flag is true when the rule string is null or has length zero. An empty match
     * value matches any text, and in applyRule and rewriteField an empty new value keeps the
     * current value.
     */
    private final boolean matchHeaderEmpty;
    private final boolean matchValueEmpty;
    private final boolean newHeaderEmpty;
    private final boolean newValueEmpty;
    /**
     * True only when the pattern text is non-empty and the rule asks for a regex, so the matching
     * Pattern field is non-null exactly when this flag is set.
     */
    private final boolean headerRegex;
    private final boolean valueRegex;
    private final boolean caseSensitive;
    /**
     * Compiled once with CASE_INSENSITIVE when the rule is not case sensitive; stays null unless
     * headerRegex is set.
     */
    private Pattern headerPattern;
    private Pattern valuePattern;
    private final String matchHeader;
    private final String matchValue;
    private final String newHeader;
    private final String newValue;
    private final RewriteRule rule;
    /**
     * Supplies the logging flag that is checked before most logRewrite calls.
     */
    private RewriteTool tool;

    /**
     * Copies the rule's settings up front. An invalid regex makes Pattern.compile throw
     * PatternSyntaxException here, so a bad rule fails at construction rather than on each event.
     */
    public RewriteRuleApplier(RewriteTool tool, RewriteRule rule) {
        this.tool = tool;
        this.rule = rule;
        this.ruleType = rule.getRuleType();
        this.matchHeaderEmpty = rule.getMatchHeader() == null || rule.getMatchHeader().length() == 0;
        this.matchValueEmpty = rule.getMatchValue() == null || rule.getMatchValue().length() == 0;
        this.newHeaderEmpty = rule.getNewHeader() == null || rule.getNewHeader().length() == 0;
        this.newValueEmpty = rule.getNewValue() == null || rule.getNewValue().length() == 0;
        this.headerRegex = !this.matchHeaderEmpty && rule.isMatchHeaderRegex();
        this.valueRegex = !this.matchValueEmpty && rule.isMatchValueRegex();
        this.matchHeader = rule.getMatchHeader();
        this.matchValue = rule.getMatchValue();
        this.newHeader = rule.getNewHeader();
        this.newValue = rule.getNewValue();
        this.caseSensitive = rule.isCaseSensitive();
        int flags = this.caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
        if (this.headerRegex) {
            this.headerPattern = Pattern.compile(rule.getMatchHeader(), flags);
        }
        if (this.valueRegex) {
            this.valuePattern = Pattern.compile(rule.getMatchValue(), flags);
        }
    }

    private static String buildUrl(ProxyEvent event) {
        return event.getProtocol() + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + event.getPath();
    }

    /**
     * Rewrites one part of the event according to the rule type. Host, path and URL rules match
     * the whole target text once. Query rules split the query into fields, hand them to
     * applyToFields, then rebuild the query.
     */
    public final void applyRule(ProxyEvent proxyEvent) {
        String matchText;
        // Types 4, 5 and 6 choose the text to match, and types 8 to 10 take the query branch and
        // return. Any other type leaves the event unchanged.
        if (this.ruleType == 4) {
            matchText = proxyEvent.getHost();
        } else if (this.ruleType == 5) {
            matchText = proxyEvent.getPath();
        } else if (this.ruleType == 6) {
            matchText = RewriteRuleApplier.buildUrl(proxyEvent);
        } else if (this.ruleType == 8 || this.ruleType == 9 || this.ruleType == 10) {
            String query = proxyEvent.getQuery();
            Fields fields = new Fields();
            if (query != null) {
                // StringTokenizer skips empty tokens, so "a=1&&b" yields "a=1" and "b". A token
                // without '=' becomes a field with a null value, and only the part after the first
                // '=' is decoded, so "k=a=b" gives the name "k".
                StringTokenizer tokenizer = new StringTokenizer(query, "&");
                while (tokenizer.hasMoreTokens()) {
                    int separator;
                    String token;
                    if ((separator = (token = tokenizer.nextToken()).indexOf('=')) != -1) {
                        fields.addField(token.substring(0, separator), UrlCodec.decode(token.substring(separator + 1)));
                        continue;
                    }
                    fields.addField(token, null);
                }
            }
            // applyToFields edits the list in place (add, remove or set, depending on rule type),
            // and the query is then rebuilt from whatever remains.
            this.applyToFields(proxyEvent, fields, "query");
            if (fields.getFieldCount() != 0) {
                // Rebuilds the query in field order. Names are written as they are, values are
                // re-encoded, and a null-valued field gets no '=', so "b" comes back as "b" rather
                // than "b=".
                StringBuffer buffer = new StringBuffer();
                int fieldCount = fields.getFieldCount();
                for (int i = 0; i < fieldCount; ++i) {
                    buffer.append(fields.getFieldName(i));
                    String encodedValue;
                    if ((encodedValue = fields.getFieldValue(i)) != null) {
                        buffer.append('=');
                        buffer.append(UrlCodec.encode(encodedValue));
                    }
                    if (i < fieldCount - 1) {
                        buffer.append('&');
                    }
                }
                proxyEvent.setQuery(buffer.toString());
                return;
            }
            // When every parameter was removed, or the query was an empty string, the query is
            // cleared rather than set to empty text. An event that had no query is left untouched.
            if (query != null) {
                proxyEvent.setQuery(null);
            }
            return;
        } else {
            return;
        }
        // getHost or getPath can return null, and a null target leaves the event as it is.
        if (matchText == null) {
            return;
        }
        RuleMatch match;
        // For a regex, matchText returns the matcher already positioned on the match, and
        // replaceMatch then uses it.
        if ((match = this.matchText(matchText)).isMatch()) {
            Matcher matcher = match.matcher();
            // With an empty new value the replacement is the current host, path or URL, so a
            // matching rule rewrites the target to itself but still adds a note. Otherwise
            // replaceMatch builds the replacement from the matched text.
            String replacement = this.newValueEmpty ? (this.ruleType == 4 ? proxyEvent.getHost() : (this.ruleType == 5 ? proxyEvent.getPath() : (this.ruleType == 6 ? RewriteRuleApplier.buildUrl(proxyEvent) : null))) : this.replaceMatch(matcher, matchText);
            if (this.tool.logging) {
                RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u91cd\u5199: " + replacement);
            }
            // The note records the old host before setHost runs. The remote address is cleared
            // only when the host text actually changes.
            if (this.ruleType == 4) {
                String note = "\u91cd\u5199\u5de5\u5177: \u4e3b\u673a \"" + proxyEvent.getHost() + "\" => \"" + replacement + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                if (!ObjectUtil.equal(replacement, proxyEvent.getHost())) {
                    proxyEvent.setRemoteAddress(null);
                }
                try {
                    URL url;
                    // Wrapping the replacement as a URL lets it carry a port. "localhost:8080"
                    // sets host "localhost" and port 8080, while a bare "localhost" keeps the
                    // current port.
                    url = UrlUtil.parse("http://" + replacement + "/");
                    proxyEvent.setHost(url.getHost());
                    if (url.getPort() != -1) {
                        proxyEvent.setPort(url.getPort());
                    }
                }
                catch (MalformedURLException e) {
                    RewriteTool.logger.log(Level.WARNING, "\u91cd\u5199\u6807\u5934: URL\u4e3b\u673a\u91cd\u5199\u4e86\u9519\u8bef\u7684URL: " + replacement, e);
                    // When the wrapped text does not parse, the raw replacement becomes the host
                    // and the port is left unchanged.
                    proxyEvent.setHost(replacement);
                }
                Fields requestHeader;
                // The Host request header is rewritten only when the request already has one, and
                // it receives the full replacement, port included.
                if ((requestHeader = proxyEvent.getRequestHeader()) != null && requestHeader.getHost() != null) {
                    requestHeader.setHost(replacement);
                }
            } else if (this.ruleType == 5) {
                // Path rewrites replace the path string directly, with no parsing.
                String note = "\u91cd\u5199\u5de5\u5177: \u8def\u5f84 \"" + proxyEvent.getPath() + "\" => \"" + replacement + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                proxyEvent.setPath(replacement);
            } else if (this.ruleType == 6) {
                try {
                    // The replacement must parse as a full URL. If it does not, the catch only
                    // logs a warning, and the event, including its notes, stays unchanged.
                    URL url = UrlUtil.parse(replacement);
                    // toURL is read before any setter runs, so the note shows the old URL.
                    String note = "\u91cd\u5199\u5de5\u5177: URL \"" + proxyEvent.toURL() + "\" => \"" + replacement + "\"";
                    proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                    if (!ObjectUtil.equal(proxyEvent.getHost(), url.getHost())) {
                        proxyEvent.setRemoteAddress(null);
                    }
                    if (url.getPort() != proxyEvent.getPort() || url.getPort() < 0 && !ObjectUtil.equal(proxyEvent.getProtocol(), url.getProtocol())) {
                        proxyEvent.setRemotePort(0);
                    }
                    proxyEvent.setProtocol(url.getProtocol());
                    proxyEvent.setHost(url.getHost());
                    // The port may be set to -1 when the new URL has none; setDefaultPort then
                    // records UrlUtil.defaultPort for the new URL.
                    proxyEvent.setPort(url.getPort());
                    proxyEvent.setDefaultPort(UrlUtil.defaultPort(url));
                    // When the URL has a query, getFile returns the path plus "?" plus the query
                    // and goes to setFile. Without a query, only the path is set.
                    if (url.getQuery() != null) {
                        proxyEvent.setFile(url.getFile());
                    } else {
                        proxyEvent.setPath(url.getPath());
                    }
                    Fields requestHeader;
                    // Unlike the host branch, this branch gives the Host header the parsed host
                    // only, without a port.
                    if ((requestHeader = proxyEvent.getRequestHeader()) != null && requestHeader.getHost() != null) {
                        requestHeader.setHost(proxyEvent.getHost());
                    }
                }
                catch (MalformedURLException e) {
                    RewriteTool.logger.log(Level.WARNING, "\u91cd\u5199\u6807\u5934: URL \u91cd\u5199\u505a\u4e86\u9519\u8bef\u7684 URL: " + replacement, e);
                }
            }
        }
    }

    /**
     * Performs the rewrite step of applyRule for a target that already matched. It computes the
     * replacement the same way and applies it to the host (type 4), path (5) or URL (6), with the
     * same notes, Host header updates and parse fallbacks.
     */
    private void rewriteTarget(ProxyEvent proxyEvent, Matcher matcher, String original) {
        String replacement = this.newValueEmpty ? (this.ruleType == 4 ? proxyEvent.getHost() : (this.ruleType == 5 ? proxyEvent.getPath() : (this.ruleType == 6 ? RewriteRuleApplier.buildUrl(proxyEvent) : null))) : this.replaceMatch(matcher, original);
        if (this.tool.logging) {
            RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u91cd\u5199: " + replacement);
        }
        if (this.ruleType == 4) {
            String note = "\u91cd\u5199\u5de5\u5177: \u4e3b\u673a \"" + proxyEvent.getHost() + "\" => \"" + replacement + "\"";
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            if (!ObjectUtil.equal(replacement, proxyEvent.getHost())) {
                proxyEvent.setRemoteAddress(null);
            }
            try {
                URL url;
                url = UrlUtil.parse("http://" + replacement + "/");
                proxyEvent.setHost(url.getHost());
                if (url.getPort() != -1) {
                    proxyEvent.setPort(url.getPort());
                }
            }
            catch (MalformedURLException e) {
                RewriteTool.logger.log(Level.WARNING, "\u91cd\u5199\u6807\u5934: URL\u4e3b\u673a\u91cd\u5199\u4e86\u9519\u8bef\u7684URL: " + replacement, e);
                proxyEvent.setHost(replacement);
            }
            Fields requestHeader;
            if ((requestHeader = proxyEvent.getRequestHeader()) != null && requestHeader.getHost() != null) {
                requestHeader.setHost(replacement);
            }
        } else if (this.ruleType == 5) {
            String note = "\u91cd\u5199\u5de5\u5177: \u8def\u5f84 \"" + proxyEvent.getPath() + "\" => \"" + replacement + "\"";
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            proxyEvent.setPath(replacement);
        } else if (this.ruleType == 6) {
            try {
                URL url = UrlUtil.parse(replacement);
                String note = "\u91cd\u5199\u5de5\u5177: URL \"" + proxyEvent.toURL() + "\" => \"" + replacement + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                if (!ObjectUtil.equal(proxyEvent.getHost(), url.getHost())) {
                    proxyEvent.setRemoteAddress(null);
                }
                if (url.getPort() != proxyEvent.getPort() || url.getPort() < 0 && !ObjectUtil.equal(proxyEvent.getProtocol(), url.getProtocol())) {
                    proxyEvent.setRemotePort(0);
                }
                proxyEvent.setProtocol(url.getProtocol());
                proxyEvent.setHost(url.getHost());
                proxyEvent.setPort(url.getPort());
                proxyEvent.setDefaultPort(UrlUtil.defaultPort(url));
                if (url.getQuery() != null) {
                    proxyEvent.setFile(url.getFile());
                } else {
                    proxyEvent.setPath(url.getPath());
                }
                Fields requestHeader;
                if ((requestHeader = proxyEvent.getRequestHeader()) != null && requestHeader.getHost() != null) {
                    requestHeader.setHost(proxyEvent.getHost());
                }
            }
            catch (MalformedURLException e) {
                RewriteTool.logger.log(Level.WARNING, "\u91cd\u5199\u6807\u5934: URL \u91cd\u5199\u505a\u4e86\u9519\u8bef\u7684 URL: " + replacement, e);
            }
        }
    }

    /**
     * Appends one entry to the event's notes list attribute, the same attribute that every note in
     * this class goes to.
     */
    private static void addNote(ProxyEvent proxyEvent, String note) {
        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
    }

    /**
     * Runs the same query round trip as the query branch of applyRule: parse into fields, let
     * applyToFields edit them, then rebuild or clear the query.
     */
    private void applyQuery(ProxyEvent proxyEvent) {
        String query = proxyEvent.getQuery();
        Fields fields = new Fields();
        if (query != null) {
            StringTokenizer tokenizer = new StringTokenizer(query, "&");
            while (tokenizer.hasMoreTokens()) {
                int separator;
                String token;
                if ((separator = (token = tokenizer.nextToken()).indexOf('=')) != -1) {
                    fields.addField(token.substring(0, separator), UrlCodec.decode(token.substring(separator + 1)));
                    continue;
                }
                fields.addField(token, null);
            }
        }
        this.applyToFields(proxyEvent, fields, "query");
        if (fields.getFieldCount() != 0) {
            StringBuffer buffer = new StringBuffer();
            int fieldCount = fields.getFieldCount();
            for (int i = 0; i < fieldCount; ++i) {
                buffer.append(fields.getFieldName(i));
                String encodedValue;
                if ((encodedValue = fields.getFieldValue(i)) != null) {
                    buffer.append('=');
                    buffer.append(UrlCodec.encode(encodedValue));
                }
                if (i < fieldCount - 1) {
                    buffer.append('&');
                }
            }
            proxyEvent.setQuery(buffer.toString());
        } else if (query != null) {
            proxyEvent.setQuery(null);
        }
    }

    /**
     * Chooses which fields the rule visits by its match header. With none, it visits every field,
     * or the status line for type 11, or adds a single field. With a header regex, it visits each
     * field whose whole name matches headerPattern. Otherwise it visits each field whose name
     * equals matchHeader. fieldTypeName only labels the notes, for example "query".
     */
    public final void applyToFields(ProxyEvent proxyEvent, Fields fields, String fieldTypeName) {
        if (this.matchHeaderEmpty) {
            // The loop is skipped only for an add rule (type 1 or 8) that has no match value but
            // has both a new name and a new value. Then rewriteField runs once with index -1,
            // which matches unconditionally and appends one field such as "X-Extra: 1", instead of
            // adding a copy for each existing field.
            if ((this.ruleType != 1 && this.ruleType != 8 || !this.matchValueEmpty || this.newHeaderEmpty || this.newValueEmpty)) {
                if (this.ruleType == 11) {
                    HttpFields httpFields;
                    if (!(fields instanceof HttpFields)) return;
                    httpFields = (HttpFields)fields;
                    try {
                        String status;
                        int spaceIndex;
                        String newStatus;
                        // The status is rebuilt as code, space and description, for example "200
                        // OK", and the value rule is applied to that whole string.
                        status = httpFields.getResponseStatus() + " " + httpFields.getResponseStatusDescription();
                        if (!status.equals(newStatus = this.replaceText(status))) {
                            // 32 is the space character. The text before the first space must
                            // parse as an int, so "404 Not Found" gives 404 and "Not Found". Text
                            // with no space only produces a note, and the status stays unchanged.
                            if ((spaceIndex = newStatus.indexOf(32)) != -1) {
                                httpFields.setResponseStatus(Integer.parseInt(newStatus.substring(0, spaceIndex)), newStatus.substring(spaceIndex + 1));
                                String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u5df2\u66f4\u6539\u4e3a \"" + newStatus + "\"";
                                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                            } else {
                                String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u66f4\u6539\u5bfc\u81f4\u65e0\u6548\u72b6\u6001 \"" + newStatus + "\"";
                                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                            }
                        }
                    }
                    catch (ProxyException e) {
                        String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u5206\u6790\u5931\u8d25: " + e;
                        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                    }
                    catch (NumberFormatException e) {
                        String note = "\u91cd\u5199\u5de5\u5177: \u66ff\u6362\u5bfc\u81f4\u54cd\u5e94\u72b6\u6001\u65e0\u6548: " + e.getMessage();
                        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                    }
                } else {
                    // Values are copied into a list first, so the value passed for index i is the
                    // one read before any edits in this pass.
                    ArrayList<String> fieldValues = new ArrayList<String>(fields.getFieldValues());
                    // Backwards, so a removal does not shift the indices still to visit.
                    for (int i = fieldValues.size() - 1; i >= 0; --i) {
                        this.rewriteField(proxyEvent, fields, i, null, fields.getFieldName(i), fieldValues.get(i), fieldTypeName);
                    }
                }
            } else {
                this.rewriteField(proxyEvent, fields, -1, null, null, null, fieldTypeName);
            }
        } else if (this.headerRegex) {
            // Names and values are copied before the loop, which walks from the end in the same
            // backward order as above.
            ArrayList<String> fieldNameList = new ArrayList<String>(fields.getFieldNames());
            ArrayList<String> fieldValueList = new ArrayList<String>(fields.getFieldValues());
            for (int i = fieldNameList.size() - 1; i >= 0; --i) {
                String fieldName = fieldNameList.get(i);
                Matcher matcher;
                // matches() requires the whole field name to match, not a substring. The matcher
                // is passed on so a new name can use its groups: pattern "X-(.*)" with new name
                // "Y-$1" turns "X-Foo" into "Y-Foo".
                if ((matcher = this.headerPattern.matcher(fieldName)).matches()) {
                    this.rewriteField(proxyEvent, fields, i, matcher, fieldName, fieldValueList.get(i), fieldTypeName);
                }
            }
        } else {
            ArrayList<String> fieldNameList = new ArrayList<String>(fields.getFieldNames());
            ArrayList<String> fieldValueList = new ArrayList<String>(fields.getFieldValues());
            for (int i = fieldNameList.size() - 1; i >= 0; --i) {
                String fieldName = fieldNameList.get(i);
                // Literal names are compared whole, with equalsIgnoreCase unless the rule is case
                // sensitive; the value test still happens in rewriteField.
                if (!(this.caseSensitive && fieldName.equals(this.matchHeader) || !this.caseSensitive && fieldName.equalsIgnoreCase(this.matchHeader))) continue;
                this.rewriteField(proxyEvent, fields, i, null, fieldName, fieldValueList.get(i), fieldTypeName);
            }
        }
    }

    /**
     * Applies the same status-line rewrite as the type 11 branch of applyToFields. Field lists
     * that are not HttpFields are ignored, an unchanged status returns early, and parse failures
     * become notes instead of exceptions.
     */
    private void rewriteStatus(ProxyEvent proxyEvent, Fields fields) {
        HttpFields httpFields;
        if (!(fields instanceof HttpFields)) return;
        httpFields = (HttpFields)fields;
        try {
            String status;
            int spaceIndex;
            String newStatus;
            status = httpFields.getResponseStatus() + " " + httpFields.getResponseStatusDescription();
            if (status.equals(newStatus = this.replaceText(status))) return;
            if ((spaceIndex = newStatus.indexOf(32)) != -1) {
                httpFields.setResponseStatus(Integer.parseInt(newStatus.substring(0, spaceIndex)), newStatus.substring(spaceIndex + 1));
                String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u5df2\u66f4\u6539\u4e3a \"" + newStatus + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            } else {
                String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u66f4\u6539\u5bfc\u81f4\u65e0\u6548\u72b6\u6001 \"" + newStatus + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            }
        }
        catch (ProxyException e) {
            String note = "\u91cd\u5199\u5de5\u5177: \u72b6\u6001\u5206\u6790\u5931\u8d25: " + e;
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
        }
        catch (NumberFormatException e) {
            String note = "\u91cd\u5199\u5de5\u5177: \u66ff\u6362\u5bfc\u81f4\u54cd\u5e94\u72b6\u6001\u65e0\u6548: " + e.getMessage();
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
        }
    }

    /**
     * Tests the field's value against the rule and, on a match, removes, adds or sets a field by
     * rule type. A null value, such as a query parameter without '=', is matched as "". It
     * therefore matches an empty match value, but a literal or regex only if that accepts empty
     * text.
     */
    private void rewriteField(ProxyEvent proxyEvent, Fields fields, int fieldIndex, Matcher matcher, String fieldName, String currentValue, String fieldTypeName) {
        String matchSource = currentValue == null ? "" : currentValue;
        RuleMatch match;
        if ((match = this.matchText(matchSource)).isMatch()) {
            Matcher valueMatcher = match.matcher();
            // Removal returns at once, before any new name or value is computed.
            if (this.ruleType == 2 || this.ruleType == 10) {
                RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u79fb\u9664: " + fieldName);
                String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \u5220\u9664 \"" + fieldName + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                fields.removeField(fieldIndex);
                return;
            }
            // Without a new name the field keeps its name. With one, a header regex substitutes
            // into the matched name through replaceFirst; otherwise the new name is used verbatim.
            String matchedNewHeader = fieldName;
            if (!this.newHeaderEmpty) {
                matchedNewHeader = this.headerRegex ? matcher.replaceFirst(this.newHeader) : this.newHeader;
            }
            String matchedNewValue;
            // With an empty new value the stored value is kept as it is, which may be null, unlike
            // matchSource.
            if (!this.newValueEmpty) {
                matchedNewValue = this.replaceMatch(valueMatcher, matchSource);
            } else {
                matchedNewValue = fields.getFieldValue(fieldIndex);
            }
            if (this.tool.logging) {
                RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u91cd\u5199: " + matchedNewValue);
            }
            // Adding appends a new field and keeps the matched one. The append goes past the end
            // and the caller walks indices downward from the old size, so the appended field is
            // not visited again.
            if (this.ruleType == 1 || this.ruleType == 8) {
                String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \u6dfb\u52a0 \"" + matchedNewHeader + ": " + matchedNewValue + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                fields.addField(matchedNewHeader, matchedNewValue);
            } else if (this.ruleType == 3 || this.ruleType == 9) {
                // The note is added only when the name or value actually differs, but setField
                // always runs, so an unchanged match is written back without a note.
                if (matchedNewHeader != null && fieldName != null && !matchedNewHeader.equals(fieldName) || matchedNewValue != null && matchSource != null && !matchedNewValue.equals(matchSource)) {
                    String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \"" + fieldName + ": " + fields.getFieldValue(fieldIndex) + "\" => \"" + matchedNewHeader + ": " + matchedNewValue + "\"";
                    proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
                }
                fields.setField(fieldIndex, matchedNewHeader, matchedNewValue);
            } else {
                // Only types 1, 2, 3, 8, 9 and 10 are handled here; any other type that reaches
                // this point throws.
                throw new IllegalStateException("Unsupported rewrite rule type in actionHeadersAndNext: " + this.ruleType);
            }
        }
    }

    /**
     * Runs the same remove, add or set step as rewriteField for a field that has already matched.
     * The caller supplies the value matcher and the raw current value, which is compared without
     * turning null into an empty string.
     */
    private void rewriteNamedField(ProxyEvent proxyEvent, Fields fields, int fieldIndex, Matcher matcher, String fieldName, Matcher valueMatcher, String currentValue, String fieldTypeName) {
        if (this.ruleType == 2 || this.ruleType == 10) {
            RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u79fb\u9664: " + fieldName);
            String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \u5220\u9664 \"" + fieldName + "\"";
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            fields.removeField(fieldIndex);
            return;
        }
        String matchedNewHeader = fieldName;
        if (!this.newHeaderEmpty) {
            matchedNewHeader = this.headerRegex ? matcher.replaceFirst(this.newHeader) : this.newHeader;
        }
        String matchedNewValue;
        if (!this.newValueEmpty) {
            matchedNewValue = this.replaceMatch(valueMatcher, currentValue);
        } else {
            matchedNewValue = fields.getFieldValue(fieldIndex);
        }
        if (this.tool.logging) {
            RewriteTool.logRewrite(this.tool, proxyEvent, "\u5339\u914d: " + this.rule, "\u91cd\u5199: " + matchedNewValue);
        }
        if (this.ruleType == 1 || this.ruleType == 8) {
            String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \u6dfb\u52a0 \"" + matchedNewHeader + ": " + matchedNewValue + "\"";
            proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            fields.addField(matchedNewHeader, matchedNewValue);
        } else if (this.ruleType == 3 || this.ruleType == 9) {
            if (matchedNewHeader != null && fieldName != null && !matchedNewHeader.equals(fieldName) || matchedNewValue != null && currentValue != null && !matchedNewValue.equals(currentValue)) {
                String note = "\u91cd\u5199\u5de5\u5177: " + fieldTypeName + " \"" + fieldName + ": " + fields.getFieldValue(fieldIndex) + "\" => \"" + matchedNewHeader + ": " + matchedNewValue + "\"";
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);
            }
            fields.setField(fieldIndex, matchedNewHeader, matchedNewValue);
        } else {
            throw new IllegalStateException("Unsupported rewrite rule type in actionHeadersAndNext: " + this.ruleType);
        }
    }

    /**
     * Applies the value rule to the whole body and returns the new text. With an empty match value
     * the body is replaced outright by the new value and a note is always added. Otherwise a note
     * appears only if the text changed, worded for either regex or literal matching.
     */
    public final String rewriteBody(ProxyEvent event, String body) {
        String newBody = this.replaceText(body);
        if (this.matchValueEmpty) {
            String note = "\u91cd\u5199\u5de5\u5177: \u6b63\u6587\u66ff\u6362 \"" + this.newValue + "\"";
            event.addToListAttribute("com.xk72.charles.NOTES", note);
        } else if (!newBody.equals(body)) {
            String note;
            if (this.valueRegex) {
                note = "\u91cd\u5199\u5de5\u5177: \u6b63\u6587\u6b63\u5219\u8868\u8fbe\u5f0f\u5339\u914d \"" + this.matchValue + "\" \u66f4\u6362 \"" + this.newValue + "\"";
                event.addToListAttribute("com.xk72.charles.NOTES", note);
            } else {
                note = "\u91cd\u5199\u5de5\u5177: \u6b63\u6587\u5339\u914d \"" + this.matchValue + "\" \u66f4\u6362 \"" + this.newValue + "\"";
                event.addToListAttribute("com.xk72.charles.NOTES", note);
            }
        }
        return newBody;
    }

    /**
     * Returns the input itself when nothing matches, so callers such as the status and body code
     * can detect a no-op with equals.
     */
    private String replaceText(String text) {
        RuleMatch match;
        if ((match = this.matchText(text)).isMatch()) {
            return this.replaceMatch(match.matcher(), text);
        }
        return text;
    }

    /**
     * Decides whether text matches the rule's value. An empty match value matches anything. A
     * regex must match the whole text when isMatchWholeValue is set, and otherwise anywhere
     * through find(). A literal must equal the text or occur in it, lower-cased when not case
     * sensitive, so "bar" (not whole, not case sensitive) matches "Foo-BAR".
     */
    private RuleMatch matchText(String text) {
        if (this.matchValueEmpty) {
            return RuleMatch.MATCH;
        }
        if (this.valueRegex) {
            boolean matchWholeValue = this.rule.isMatchWholeValue();
            Matcher matcher;
            Matcher found;
            // For a regex, the returned RuleMatch carries this matcher in its post-match state,
            // which replaceMatch relies on.
            matcher = this.valuePattern.matcher(text);
            found = null;
            if (matchWholeValue) {
                if (matcher.matches()) {
                    found = matcher;
                }
            } else if (matcher.find()) {
                found = matcher;
            }
            if (found != null) {
                return new RuleMatch(found);
            }
        } else {
            boolean matchWholeValue = this.rule.isMatchWholeValue();
            if (matchWholeValue ? (this.caseSensitive ? this.matchValue.equals(text) : this.matchValue.equalsIgnoreCase(text)) : (this.caseSensitive ? text.indexOf(this.matchValue) != -1 : text.toLowerCase().indexOf(this.matchValue.toLowerCase()) != -1)) {
                return RuleMatch.MATCH;
            }
        }
        return RuleMatch.NO_MATCH;
    }

    /**
     * Regex half of matchText: returns the matcher after a whole-text or anywhere match, or null.
     * valuePattern must be non-null, which means valueRegex must be set.
     */
    private Matcher findMatcher(String text, boolean fullValueMatch) {
        Matcher matcher = this.valuePattern.matcher(text);
        if (fullValueMatch) {
            if (matcher.matches()) {
                return matcher;
            }
        } else if (matcher.find()) {
            return matcher;
        }
        return null;
    }

    /**
     * Literal half of matchText. matchValue must be non-null, which holds whenever matchValueEmpty
     * is false.
     */
    private boolean matchesLiteral(String text, boolean fullValueMatch) {
        if (fullValueMatch) {
            if (this.caseSensitive) {
                return this.matchValue.equals(text);
            }
            return this.matchValue.equalsIgnoreCase(text);
        }
        if (this.caseSensitive) {
            return text.indexOf(this.matchValue) != -1;
        }
        return text.toLowerCase().indexOf(this.matchValue.toLowerCase()) != -1;
    }

    /**
     * Builds the replacement text. An empty match value yields the new value itself, whatever the
     * source. A regex uses Matcher replacement syntax, so "$1" and backslashes in the new value
     * are interpreted; replace type 1 replaces the first match and any other type replaces all
     * matches. A literal uses StringUtil to replace every occurrence.
     */
    private String replaceMatch(Matcher matcher, String sourceText) {
        if (this.matchValueEmpty) {
            return this.newValue;
        }
        if (this.valueRegex) {
            if (this.rule.getReplaceType() == 1) {
                return matcher.replaceFirst(this.newValue);
            }
            return matcher.replaceAll(this.newValue);
        }
        if (this.rule.getReplaceType() == 1) {
            // First-occurrence literal replace: the index is found in case-folded text but applied
            // to the original. With source "Foo-BAR", match "bar" and new "x", the index is 4 and
            // the result is "Foo-x".
            String comparableSubject = this.caseSensitive ? sourceText : sourceText.toLowerCase();
            String comparableMatch = this.caseSensitive ? this.matchValue : this.matchValue.toLowerCase();
            int matchIndex;
            if ((matchIndex = comparableSubject.indexOf(comparableMatch)) != -1) {
                return sourceText.substring(0, matchIndex) + this.newValue + sourceText.substring(matchIndex + comparableMatch.length());
            }
            return sourceText;
        }
        if (this.caseSensitive) {
            return StringUtil.replaceAll(sourceText, this.matchValue, this.newValue);
        }
        return StringUtil.replaceAllIgnoreCase(sourceText, this.matchValue, this.newValue);
    }

    /**
     * First-occurrence literal replace with explicit arguments, using the same index arithmetic as
     * the replace type 1 branch of replaceMatch. It returns the text unchanged when there is no
     * occurrence.
     */
    private String replaceLiteral(String text, String matchLiteral, String replacement) {
        String comparableText = this.caseSensitive ? text : text.toLowerCase();
        String comparableMatch = this.caseSensitive ? matchLiteral : matchLiteral.toLowerCase();
        int matchIndex;
        if ((matchIndex = comparableText.indexOf(comparableMatch)) != -1) {
            return text.substring(0, matchIndex) + replacement + text.substring(matchIndex + comparableMatch.length());
        }
        return text;
    }

    /**
     * Shows the applier as its rule's text, the same text the log messages get from this.rule.
     */
    @Override
    public final String toString() {
        return this.rule.toString();
    }
}
