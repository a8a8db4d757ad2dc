/*
 * Bean for one rewrite rule, keyed by a 1-based type number whose names come from one fixed list.
 * ruleNameToType and ruleTypeToName convert in both directions, and getWhere and toString give the
 * text that the rules table shows.
 */
package com.xk72.charles.tools.rewrite;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * One rewrite rule. Types (1-based): add/remove/modify header, host, path, URL, body, add/modify/
 * remove query parameter, response status. Replace type 1 replaces the first match, 2 all.
 */
public class RewriteRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list order defines the type numbers: the name at index i is type i+1, so inserting or
     * reordering names renumbers every stored rule.
     */
    private static final List<String> RULE_TYPE_NAMES = Arrays.asList("添加标头", "删除标头", "修改标头", "主机", "路径", "URL",
            "正文", "添加查询参数", "修改查询参数", "删除查询参数", "响应状态");

    private boolean active = true;
    /**
     * New rules start as type 1 with neither request nor response chosen and with replaceType 2,
     * so header and body rules do nothing until one side is ticked.
     */
    private int ruleType = 1;
    private boolean matchRequest;
    private boolean matchResponse;
    private String matchHeader;
    private String matchValue;
    private String newHeader;
    private String newValue;
    private boolean matchHeaderRegex;
    private boolean matchValueRegex;
    private boolean matchWholeValue;
    private boolean caseSensitive;
    private int replaceType = 2;

    public static List<String> getRuleTypeNames() {
        return RULE_TYPE_NAMES;
    }

    /** The type of a name, or -1 when unknown. */
    public static int ruleNameToType(String name) {
        // Example: the third name gives index 2 and type 3. A name not in the list gives indexOf
        // -1, which is kept as -1 rather than turned into 0.
        int i = RULE_TYPE_NAMES.indexOf(name);
        return i == -1 ? -1 : i + 1;
    }

    public static String ruleTypeToName(int type) {
        // Out-of-range types (0, negatives, or anything above 11) give null.
        return type >= 1 && type <= RULE_TYPE_NAMES.size() ? RULE_TYPE_NAMES.get(type - 1) : null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isMatchRequest() {
        return matchRequest;
    }

    public void setMatchRequest(boolean matchRequest) {
        this.matchRequest = matchRequest;
    }

    public boolean isMatchResponse() {
        return matchResponse;
    }

    public void setMatchResponse(boolean matchResponse) {
        this.matchResponse = matchResponse;
    }

    public String getMatchHeader() {
        return matchHeader;
    }

    public void setMatchHeader(String matchHeader) {
        this.matchHeader = matchHeader;
    }

    public String getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(String matchValue) {
        this.matchValue = matchValue;
    }

    public String getNewHeader() {
        return newHeader;
    }

    public void setNewHeader(String newHeader) {
        this.newHeader = newHeader;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public boolean isMatchHeaderRegex() {
        return matchHeaderRegex;
    }

    public void setMatchHeaderRegex(boolean matchHeaderRegex) {
        this.matchHeaderRegex = matchHeaderRegex;
    }

    public boolean isMatchValueRegex() {
        return matchValueRegex;
    }

    public void setMatchValueRegex(boolean matchValueRegex) {
        this.matchValueRegex = matchValueRegex;
    }

    public boolean isMatchWholeValue() {
        return matchWholeValue;
    }

    public void setMatchWholeValue(boolean matchWholeValue) {
        this.matchWholeValue = matchWholeValue;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public int getReplaceType() {
        return replaceType;
    }

    public void setReplaceType(int replaceType) {
        this.replaceType = replaceType;
    }

    /** Where the rule applies: request, response or both. */
    String getWhere() {
        // With neither side chosen, this gives an empty string, which the rules table shows as a
        // blank cell.
        return matchRequest && matchResponse ? "请求, 响应" : matchRequest ? "请求" : matchResponse ? "响应" : "";
    }

    @Override
    public String toString() {
        // String.valueOf turns a null name, which comes from an out-of-range type, into the text
        // "null" instead of failing.
        StringBuilder sb = new StringBuilder(String.valueOf(ruleTypeToName(ruleType)));
        // Example: type 3 with matchHeader "Accept", matchValue "gzip" and newValue "br" gives the
        // type name, then "Accept: gzip" => "br".
        if (!isEmpty(matchHeader) || !isEmpty(matchValue)) {
            sb.append(" \"").append(join(matchHeader, matchValue)).append('"');
        }
        if (!isEmpty(newHeader) || !isEmpty(newValue)) {
            sb.append(" => \"").append(join(newHeader, newValue)).append('"');
        }
        return sb.toString();
    }

    private static String join(String header, String value) {
        // Only called when at least one part is non-empty. With the name empty, the value alone is
        // used; with the value empty, the name alone is used.
        return isEmpty(header) ? String.valueOf(value) : isEmpty(value) ? header : header + ": " + value;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
