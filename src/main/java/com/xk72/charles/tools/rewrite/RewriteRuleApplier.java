/*
 * Applies one rewrite rule to a proxied event: its host, path, full URL, query parameters,
 * name/value fields, response status or body text. The constructor copies the rule's match and
 * replacement settings, records which are empty, and compiles any regex patterns once with the
 * rule's case flag. rewriteEvent handles the URL-level types, rewriteFields walks a name/value
 * collection matching by name, value or both, and rewriteBody rewrites free text. All three call
 * classify to decide whether a value matches and replaceText to build its replacement. Each change
 * adds a note to the event's notes list attribute, and most are also logged through the tool when
 * its debug flag is set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.lib.UrlCodec;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.Equality;
import com.xk72.util.PatternCache;
import com.xk72.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one rule's settings, fixed at construction, so every call on the same applier tests and
 * rewrites the same way.
 */
final class RewriteRuleApplier {
    private final int ruleType;
    /**
     * Each "empty" flag is true for both null and zero-length text, so later code checks these
     * flags instead of the raw strings.
     */
    private final boolean matchHeaderEmpty;
    private final boolean matchValueEmpty;
    private final boolean newHeaderEmpty;
    private final boolean newValueEmpty;
    /**
     * Set only when the pattern text is non-empty, so headerPattern and valuePattern are non-null
     * exactly when these flags are true.
     */
    private final boolean matchHeaderRegex;
    private final boolean matchValueRegex;
    private final boolean caseSensitive;
    private Pattern headerPattern;
    private Pattern valuePattern;
    private final String matchHeader;
    private final String matchValue;
    private final String newHeader;
    private final String newValue;
    private final RewriteRule rule;
    private RewriteTool tool;

    public RewriteRuleApplier(RewriteTool tool, RewriteRule rule) {
        this.tool = tool;
        this.rule = rule;
        this.ruleType = rule.getRuleType();
        this.matchHeaderEmpty = rule.getMatchHeader() == null || rule.getMatchHeader().length() == 0;
        this.matchValueEmpty = rule.getMatchValue() == null || rule.getMatchValue().length() == 0;
        this.newHeaderEmpty = rule.getNewHeader() == null || rule.getNewHeader().length() == 0;
        this.newValueEmpty = rule.getNewValue() == null || rule.getNewValue().length() == 0;
        this.matchHeaderRegex = !this.matchHeaderEmpty && rule.isMatchHeaderRegex();
        this.matchValueRegex = !this.matchValueEmpty && rule.isMatchValueRegex();
        this.matchHeader = rule.getMatchHeader();
        this.matchValue = rule.getMatchValue();
        this.newHeader = rule.getNewHeader();
        this.newValue = rule.getNewValue();
        this.caseSensitive = rule.isCaseSensitive();
        // One case flag covers both the name pattern and the value pattern.
        int flags = this.caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
        // Patterns are compiled here rather than per event, so each event reuses the compiled
        // form.
        if (this.matchHeaderRegex) {
            this.headerPattern = PatternCache.compile(rule.getMatchHeader(), flags);
        }
        if (this.matchValueRegex) {
            this.valuePattern = PatternCache.compile(rule.getMatchValue(), flags);
        }
    }

    private static String buildUrl(ProxyEvent event) {
        return event.getProtocol() + "://" + event.getHost() + (event.getPort() == -1 ? "" : ":" + event.getPort()) + event.getPath();
    }

    /**
     * Picks the text to test by rule type: the host, the path or a rebuilt URL. Query types go
     * through rewriteFields and return early, and any other type returns false without touching
     * the event. The result is true when the rule matched, even if a URL rewrite then fails to
     * parse.
     */
    public final boolean rewriteEvent(ProxyEvent event) {
        String target;
        if (this.ruleType == RewriteRule.TYPE_URL_HOST) {
            target = event.getHost();
        } else {
            if (this.ruleType == RewriteRule.TYPE_URL_PATH) {
                target = event.getPath();
            } else {
                if (this.ruleType == RewriteRule.TYPE_URL) {
                    target = RewriteRuleApplier.buildUrl(event);
                } else {
                    if (this.ruleType == RewriteRule.TYPE_URL_QUERY_ADD || this.ruleType == RewriteRule.TYPE_URL_QUERY_MODIFY || this.ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
                        String query = event.getQuery();
                        Fields fields = new Fields();
                        if (query != null) {
                            // StringTokenizer skips empty tokens, so "a=1&&b" yields two fields,
                            // not three.
                            StringTokenizer tok = new StringTokenizer(query, "&");
                            while (tok.hasMoreTokens()) {
                                String field = tok.nextToken();
                                int p = field.indexOf(61);
                                // A token without the separator becomes a name with a null value,
                                // so it is rebuilt as a bare name. Only values are decoded here,
                                // and only values are encoded again when the query is rebuilt.
                                if (p != -1) {
                                    fields.addField(field.substring(0, p), UrlCodec.decode(field.substring(p + 1)));
                                    continue;
                                }
                                fields.addField(field, null);
                            }
                        }
                        // The fields are edited in place, so the rebuild below sees additions,
                        // changes and removals in their new order.
                        this.rewriteFields(event, fields, "query");
                        if (fields.getFieldCount() != 0) {
                            StringBuffer queryBuilder = new StringBuffer();
                            int fieldCount = fields.getFieldCount();
                            for (int i = 0; i < fieldCount; i = i + 1) {
                                queryBuilder.append(fields.getFieldName(i));
                                String val = fields.getFieldValue(i);
                                if (val != null) {
                                    queryBuilder.append('=');
                                    queryBuilder.append(UrlCodec.encode(val));
                                }
                                if (i < fieldCount - 1) {
                                    queryBuilder.append('&');
                                }
                            }
                            event.setQuery(queryBuilder.toString());
                        } else if (query != null) {
                            event.setQuery(null);
                        }
                        // Query types report true whether or not any parameter changed.
                        return true;
                    }
                    return false;
                }
            }
        }
        RuleMatch match;
        // A null host or path never matches, so the event is left alone.
        if (target != null && (match = this.classify(target)).matched()) {
            Matcher matcher = match.matcher();
            String newEventValue = null;
            // With no replacement value set, the new value is the current one, so a matching rule
            // still records its note and resets the host, path or URL to its present value.
            if (!this.newValueEmpty) {
                newEventValue = this.replaceText(matcher, target);
            } else if (this.ruleType == RewriteRule.TYPE_URL_HOST) {
                newEventValue = event.getHost();
            } else if (this.ruleType == RewriteRule.TYPE_URL_PATH) {
                newEventValue = event.getPath();
            } else if (this.ruleType == RewriteRule.TYPE_URL) {
                newEventValue = buildUrl(event);
            }
            if (this.tool.debug) {
                this.tool.logRewrite(event, "匹配: " + this.rule, "重写: " + newEventValue);
            }
            if (this.ruleType == RewriteRule.TYPE_URL_HOST) {
                String string = "重写工具: 主机 \"" + event.getHost() + "\" => \"" + newEventValue + "\"";
                RewriteRuleApplier._addNote(event, string);
                // The stored remote address is cleared only when the host text actually changes.
                if (!Equality.equal(newEventValue, event.getHost())) {
                    event.setRemoteAddress(null);
                }
                try {
                    // A scheme and trailing slash are added so URL parsing can split off an
                    // optional port. "backend:8080" gives host "backend" and port 8080, and a
                    // value without a port keeps the event's port.
                    URL url = UrlUtil.toUrl("http://" + newEventValue + "/");
                    event.setHost(url.getHost());
                    if (url.getPort() != -1) {
                        event.setPort(url.getPort());
                    }
                }
                catch (MalformedURLException e) {
                    RewriteTool.LOG.log(Level.WARNING, "重写标头: URL主机重写导致错误的URL: " + newEventValue, e);
                    // If the value cannot be parsed as a host, it is stored as the host unchanged.
                    event.setHost(newEventValue);
                }
                Fields headers = event.getRequestHeader();
                // The Host header is rewritten only if the request already has one, and it
                // receives the raw new value, including any port.
                if (headers != null && headers.getHost() != null) {
                    headers.setHost(newEventValue);
                }
            } else if (this.ruleType == RewriteRule.TYPE_URL_PATH) {
                String string = "重写工具: 路径 \"" + event.getPath() + "\" => \"" + newEventValue + "\"";
                RewriteRuleApplier._addNote(event, string);
                event.setPath(newEventValue);
            } else if (this.ruleType == RewriteRule.TYPE_URL) {
                try {
                    // Parsing comes first, so a malformed URL only logs a warning and leaves the
                    // event, and its notes, unchanged.
                    URL newUrl = UrlUtil.toUrl(newEventValue);
                    String string = "重写工具: URL \"" + event.toURL() + "\" => \"" + newEventValue + "\"";
                    RewriteRuleApplier._addNote(event, string);
                    if (!Equality.equal(event.getHost(), newUrl.getHost())) {
                        event.setRemoteAddress(null);
                    }
                    if (newUrl.getPort() != event.getPort() || newUrl.getPort() < 0 && !Equality.equal(event.getProtocol(), newUrl.getProtocol())) {
                        event.setRemotePort(0);
                    }
                    event.setProtocol(newUrl.getProtocol());
                    event.setHost(newUrl.getHost());
                    event.setPort(newUrl.getPort());
                    event.setDefaultPort(UrlUtil.defaultPort(newUrl));
                    // With a query, setFile carries the path and query together. Otherwise only
                    // the path is replaced.
                    if (newUrl.getQuery() != null) {
                        event.setFile(newUrl.getFile());
                    } else {
                        event.setPath(newUrl.getPath());
                    }
                    Fields headers = event.getRequestHeader();
                    if (headers != null && headers.getHost() != null) {
                        // Unlike the host rule, the Host header here gets the parsed host alone,
                        // without a port.
                        headers.setHost(event.getHost());
                    }
                }
                catch (MalformedURLException e) {
                    RewriteTool.LOG.log(Level.WARNING, "重写标头: URL重写导致错误的URL: " + newEventValue, e);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Performs the same steps as the match branch of rewriteEvent, starting from a matcher and
     * target already found by classify.
     */
    private void applyMatch(ProxyEvent event, Matcher matcher, String target) {
        String newEventValue = null;
        if (!this.newValueEmpty) {
            newEventValue = this.replaceText(matcher, target);
        } else if (this.ruleType == RewriteRule.TYPE_URL_HOST) {
            newEventValue = event.getHost();
        } else if (this.ruleType == RewriteRule.TYPE_URL_PATH) {
            newEventValue = event.getPath();
        } else if (this.ruleType == RewriteRule.TYPE_URL) {
            newEventValue = RewriteRuleApplier.buildUrl(event);
        }
        if (this.tool.debug) {
            this.tool.logRewrite(event, "匹配: " + this.rule, "重写: " + newEventValue);
        }
        if (this.ruleType == RewriteRule.TYPE_URL_HOST) {
            String rewritten = "重写工具: 主机 \"" + event.getHost() + "\" => \"" + newEventValue + "\"";
            RewriteRuleApplier._addNote(event, rewritten);
            if (!Equality.equal(newEventValue, event.getHost())) {
                event.setRemoteAddress(null);
            }
            try {
                URL url = UrlUtil.toUrl("http://" + newEventValue + "/");
                event.setHost(url.getHost());
                if (url.getPort() != -1) {
                    event.setPort(url.getPort());
                }
            }
            catch (MalformedURLException e) {
                RewriteTool.LOG.log(Level.WARNING, "重写标头: URL主机重写导致错误的URL: " + newEventValue, e);
                event.setHost(newEventValue);
            }
            Fields headers = event.getRequestHeader();
            if (headers != null && headers.getHost() != null) {
                headers.setHost(newEventValue);
            }
        } else {
            if (this.ruleType == RewriteRule.TYPE_URL_PATH) {
                String rewritten = "重写工具: 路径 \"" + event.getPath() + "\" => \"" + newEventValue + "\"";
                RewriteRuleApplier._addNote(event, rewritten);
                event.setPath(newEventValue);
                // The path rule needs no further handling, so it returns before the URL branch.
                return;
            }
            if (this.ruleType == RewriteRule.TYPE_URL) {
                try {
                    URL newUrl = UrlUtil.toUrl(newEventValue);
                    String rewritten = "重写工具: URL \"" + event.toURL() + "\" => \"" + newEventValue + "\"";
                    RewriteRuleApplier._addNote(event, rewritten);
                    if (!Equality.equal(event.getHost(), newUrl.getHost())) {
                        event.setRemoteAddress(null);
                    }
                    if (newUrl.getPort() != event.getPort() || newUrl.getPort() < 0 && !Equality.equal(event.getProtocol(), newUrl.getProtocol())) {
                        event.setRemotePort(0);
                    }
                    event.setProtocol(newUrl.getProtocol());
                    event.setHost(newUrl.getHost());
                    event.setPort(newUrl.getPort());
                    event.setDefaultPort(UrlUtil.defaultPort(newUrl));
                    if (newUrl.getQuery() != null) {
                        event.setFile(newUrl.getFile());
                    } else {
                        event.setPath(newUrl.getPath());
                    }
                    Fields headers = event.getRequestHeader();
                    if (headers != null && headers.getHost() != null) {
                        headers.setHost(event.getHost());
                    }
                }
                catch (MalformedURLException e) {
                    RewriteTool.LOG.log(Level.WARNING, "重写标头: URL重写导致错误的URL: " + newEventValue, e);
                }
            }
        }
    }

    /**
     * Notes accumulate in a list attribute under a fixed key, one entry per change, in the order
     * the changes happen.
     */
    private static void _addNote(ProxyEvent event, String note) {
        event.addToListAttribute("com.xk72.charles.NOTES", note);
    }

    /**
     * Performs the same parse, rewrite and rebuild as the query branch of rewriteEvent, without
     * its return value.
     */
    private void rewriteQuery(ProxyEvent event) {
        String query = event.getQuery();
        Fields fields = new Fields();
        if (query != null) {
            StringTokenizer tok = new StringTokenizer(query, "&");
            while (tok.hasMoreTokens()) {
                String field = tok.nextToken();
                int p = field.indexOf(61);
                if (p != -1) {
                    fields.addField(field.substring(0, p), UrlCodec.decode(field.substring(p + 1)));
                    continue;
                }
                fields.addField(field, null);
            }
        }
        this.rewriteFields(event, fields, "query");
        if (fields.getFieldCount() != 0) {
            StringBuffer queryBuilder = new StringBuffer();
            int fieldCount = fields.getFieldCount();
            for (int i = 0; i < fieldCount; i = i + 1) {
                queryBuilder.append(fields.getFieldName(i));
                String val = fields.getFieldValue(i);
                if (val != null) {
                    queryBuilder.append('=');
                    queryBuilder.append(UrlCodec.encode(val));
                }
                if (i < fieldCount - 1) {
                    queryBuilder.append('&');
                }
            }
            event.setQuery(queryBuilder.toString());
        } else if (query != null) {
            event.setQuery(null);
        }
    }

    /**
     * Works in three modes: match names by regex, match names literally, or, with no name set,
     * test every field's value. Add and status rules have special cases in the last mode. Returns
     * true if any field changed. logDirection only labels the notes.
     */
    public final boolean rewriteFields(ProxyEvent event, Fields fields, String logDirection) {
        boolean changed = false;
        if (!this.matchHeaderEmpty) {
            if (this.matchHeaderRegex) {
                // Names and values are copied first, so the loop walks the original entries while
                // fields itself is modified.
                ArrayList<String> oldNames = new ArrayList<String>(fields.getFieldNames());
                List<String> oldValues = new ArrayList<String>(fields.getFieldValues());
                int removed = 0;
                for (int i = 0; i < oldNames.size(); i = i + 1) {
                    String name = oldNames.get(i);
                    Matcher matcher = this.headerPattern.matcher(name);
                    if (!matcher.matches()) continue;
                    String oldValue = oldValues.get(i);
                    // A removal shifts later entries in fields, so the live index is i minus
                    // the number of fields removed so far.
                    if (!this.rewriteFieldValue(event, fields, i - removed, matcher, name, oldValue, logDirection)) continue;
                    changed = true;
                    // Only removals shift later entries. Add rules append at the end, so earlier
                    // indexes stay valid.
                    if (this.ruleType == RewriteRule.TYPE_HEADER_REMOVE || this.ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
                        removed = removed + 1;
                    }
                }
            } else {
                ArrayList<String> oldNames = new ArrayList<String>(fields.getFieldNames());
                List<String> oldValues = new ArrayList<String>(fields.getFieldValues());
                int removed = 0;
                for (int i = 0; i < oldNames.size(); i = i + 1) {
                    String name = oldNames.get(i);
                    // A literal name match follows the rule's case setting, for example "Accept"
                    // against "accept" only when case-insensitive.
                    if (this.caseSensitive && !name.equals(this.matchHeader) || !this.caseSensitive && !name.equalsIgnoreCase(this.matchHeader)) continue;
                    String oldValue = oldValues.get(i);
                    if (!this.rewriteFieldValue(event, fields, i - removed, null, name, oldValue, logDirection)) continue;
                    changed = true;
                    if (this.ruleType == RewriteRule.TYPE_HEADER_REMOVE || this.ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
                        removed = removed + 1;
                    }
                }
            }
        } else {
            // A pure add rule (no match name or value, both new name and value set) appends
            // exactly one field. Index -1 is never read on this path: the new value comes from
            // replaceText, and the new name comes straight from the rule, because no name regex
            // exists.
            if ((this.ruleType == RewriteRule.TYPE_HEADER_ADD || this.ruleType == RewriteRule.TYPE_URL_QUERY_ADD) && this.matchValueEmpty && !this.newHeaderEmpty && !this.newValueEmpty) {
                return this.rewriteFieldValue(event, fields, -1, null, null, null, logDirection);
            }
            // A status rule treats the collection as response headers and ignores individual
            // fields.
            if (this.ruleType == RewriteRule.TYPE_RESPONSE_STATUS) {
                return this.rewriteStatus(event, fields);
            }
            // With no name to match, each field's value is tested on its own, and the same index
            // adjustment applies for removals.
            ArrayList<String> oldValues = new ArrayList<String>(fields.getFieldValues());
            int removed = 0;
            for (int i = 0; i < oldValues.size(); i = i + 1) {
                if (!this.rewriteFieldValue(event, fields, i - removed, null, null, oldValues.get(i), logDirection)) continue;
                changed = true;
                if (this.ruleType == RewriteRule.TYPE_HEADER_REMOVE || this.ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
                    removed = removed + 1;
                }
            }
        }
        return changed;
    }

    /**
     * Joins the status code and description with a space, rewrites that text, then splits it back
     * apart. Collections that are not HttpFields are never changed.
     */
    private boolean rewriteStatus(ProxyEvent event, Fields fields) {
        boolean changed = false;
        if (fields instanceof HttpFields) {
            HttpFields headers = (HttpFields)fields;
            try {
                String oldStatus = headers.getResponseStatus() + (headers.getResponseStatusDescription() != null ? " " + headers.getResponseStatusDescription() : "");
                String status = this.rewriteText(oldStatus);
                // If the rewrite leaves the text unchanged, nothing is noted and false is
                // returned.
                if (oldStatus.equals(status)) {
                    return false;
                }
                int p = status.indexOf(32);
                // The code is the text before the first separator and the description is the rest.
                // "200 OK" rewritten to "404 Not Found" sets 404 with "Not Found".
                if (p != -1) {
                    headers.setResponseStatus(Integer.parseInt(status.substring(0, p)), status.substring(p + 1));
                    String rewritten = "重写工具: 状态更改为 \"" + status + "\"";
                    RewriteRuleApplier._addNote(event, rewritten);
                    changed = true;
                } else if (oldStatus.indexOf(32) != -1) {
                    String rewritten = "重写工具: 状态更改导致无效状态 \"" + status + "\"";
                    RewriteRuleApplier._addNote(event, rewritten);
                } else {
                    // When neither the old nor the new status has a description, the whole text
                    // must be the numeric code.
                    headers.setResponseStatus(Integer.parseInt(status), null);
                    String rewritten = "重写工具: 状态更改为 \"" + status + "\"";
                    RewriteRuleApplier._addNote(event, rewritten);
                    changed = true;
                }
            }
            catch (ProxyException e) {
                String rewritten = "重写工具: 状态解析失败: " + e;
                RewriteRuleApplier._addNote(event, rewritten);
            }
            catch (NumberFormatException e) {
                String rewritten = "重写工具: 替换导致无效的响应状态: " + e.getMessage();
                RewriteRuleApplier._addNote(event, rewritten);
            }
        }
        return changed;
    }

    /**
     * A null value is treated as empty, so rules with no match value, or ones that match empty
     * text, still apply to bare names.
     */
    private boolean rewriteFieldValue(ProxyEvent event, Fields fields, int index, Matcher matcher, String oldName, String oldValue, String logDirection) {
        if (oldValue == null) {
            oldValue = "";
        }
        RuleMatch match;
        if ((match = this.classify(oldValue)).matched()) {
            return this.applyFieldRule(event, fields, index, matcher, oldName, match.matcher(), oldValue, logDirection);
        }
        return false;
    }

    /**
     * matcher is the name matcher, non-null only for name regex rules. valueMatcher comes from
     * classify and is non-null only for value regex rules.
     */
    private boolean applyFieldRule(ProxyEvent event, Fields fields, int index, Matcher matcher, String oldName, Matcher valueMatcher, String oldValue, String logDirection) {
        String newValue;
        String newName;
        // Removal is logged through the tool whatever the debug setting, and it reports true so
        // the caller can adjust its index.
        if (this.ruleType == RewriteRule.TYPE_HEADER_REMOVE || this.ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
            this.tool.logRewrite(event, "匹配: " + this.rule, "移除: " + oldName);
            String rewritten = "重写工具: " + logDirection + " 移除 \"" + oldName + "\"";
            RewriteRuleApplier._addNote(event, rewritten);
            fields.removeField(index);
            return true;
        }
        if (!this.newHeaderEmpty) {
            if (this.matchHeaderRegex) {
                // A name regex lets the new name use group references. Pattern "X-(.*)" with new
                // name "Y-$1" turns "X-Foo" into "Y-Foo".
                newName = matcher.replaceFirst(this.newHeader);
            } else {
                newName = this.newHeader;
            }
        } else {
            newName = oldName;
        }
        if (!this.newValueEmpty) {
            newValue = this.replaceText(valueMatcher, oldValue);
        } else {
            // Without a replacement value, the field keeps its current value.
            newValue = fields.getFieldValue(index);
        }
        if (this.tool.debug) {
            this.tool.logRewrite(event, "匹配: " + this.rule, "重写: " + newValue);
        }
        if (!(this.ruleType == RewriteRule.TYPE_HEADER_ADD || this.ruleType == RewriteRule.TYPE_URL_QUERY_ADD)) {
            if (this.ruleType == RewriteRule.TYPE_HEADER_MODIFY || this.ruleType == RewriteRule.TYPE_URL_QUERY_MODIFY) {
                // If neither the name nor the value differs, the field is set again without adding
                // a note.
                if (!(newName != null && oldName != null && !newName.equals(oldName) || newValue != null && oldValue != null && !newValue.equals(oldValue))) {
                    fields.setField(index, newName, newValue);
                    return true;
                }
                String rewritten = "重写工具: " + logDirection + " \"" + oldName + ": " + fields.getFieldValue(index) + "\" => \"" + newName + ": " + newValue + "\"";
                RewriteRuleApplier._addNote(event, rewritten);
                fields.setField(index, newName, newValue);
                return true;
            }
            // Types other than add, modify and remove cannot be applied to fields and raise an
            // exception.
            throw new IllegalStateException("actionHeadersAndNext中不支持的重写规则类型: " + this.ruleType);
        }
        String rewritten = "重写工具: " + logDirection + " 添加 \"" + newName + ": " + newValue + "\"";
        RewriteRuleApplier._addNote(event, rewritten);
        // An add rule appends a new field after the matched one and leaves the original in place.
        fields.addField(newName, newValue);
        return true;
    }

    /**
     * With no match value, the whole body is replaced and a note is always added. Otherwise a note
     * is added only when the text actually changed.
     */
    public final String rewriteBody(ProxyEvent event, String value) {
        String newValue = this.rewriteText(value);
        if (this.matchValueEmpty) {
            String rewritten = "重写工具: 正文已替换 \"" + this.newValue + "\"";
            RewriteRuleApplier._addNote(event, rewritten);
        } else if (!newValue.equals(value)) {
            if (this.matchValueRegex) {
                String rewritten = "重写工具: 正文正则表达式匹配 \"" + this.matchValue + "\" 替换 \"" + this.newValue + "\"";
                RewriteRuleApplier._addNote(event, rewritten);
            } else {
                String rewritten = "重写工具: 正文匹配 \"" + this.matchValue + "\" 替换 \"" + this.newValue + "\"";
                RewriteRuleApplier._addNote(event, rewritten);
            }
        }
        return newValue;
    }

    /**
     * Returns the input unchanged when the rule does not match.
     */
    private String rewriteText(String value) {
        RuleMatch match;
        if ((match = this.classify(value)).matched()) {
            return this.replaceText(match.matcher(), value);
        }
        return value;
    }

    /**
     * No match value matches everything and carries no matcher. A regex match carries its matcher
     * for group replacement, and a literal match returns the shared MATCH result.
     */
    private RuleMatch classify(String text) {
        if (this.matchValueEmpty) {
            return RuleMatch.MATCH;
        }
        if (this.matchValueRegex) {
            Matcher matcher = this.matchValuePattern(text, this.rule.isMatchWholeValue());
            if (matcher != null) {
                return new RuleMatch(matcher);
            }
        } else if (this.matchesText(text, this.rule.isMatchWholeValue())) {
            return RuleMatch.MATCH;
        }
        return RuleMatch.NO_MATCH;
    }

    /**
     * Whole-value mode requires the entire text to match the pattern. Otherwise any occurrence
     * found by find is enough.
     */
    private Matcher matchValuePattern(String text, boolean wholeValue) {
        Matcher matcher = this.valuePattern.matcher(text);
        if (wholeValue) {
            if (matcher.matches()) {
                return matcher;
            }
            return null;
        }
        if (matcher.find()) {
            return matcher;
        }
        return null;
    }

    /**
     * Partial case-insensitive matching compares lowercased copies of both strings.
     */
    private boolean matchesText(String text, boolean wholeValue) {
        if (wholeValue) {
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
     * No match value replaces the whole text with the new value. Replace type 1 replaces only the
     * first occurrence, and any other type replaces all of them. Regex replacements may use group
     * references.
     */
    private String replaceText(Matcher matcher, String oldValue) {
        if (this.matchValueEmpty) {
            return this.newValue;
        }
        if (this.matchValueRegex) {
            if (this.rule.getReplaceType() == 1) {
                return matcher.replaceFirst(this.newValue);
            }
            return matcher.replaceAll(this.newValue);
        }
        if (this.rule.getReplaceType() == 1) {
            return this.replaceFirst(oldValue, this.matchValue, this.newValue);
        }
        if (this.caseSensitive) {
            return StringUtils.replace(oldValue, this.matchValue, this.newValue);
        }
        return StringUtils.replaceIgnoreCase(oldValue, this.matchValue, this.newValue);
    }

    // Replaces only the first occurrence, honouring the rule's case sensitivity.
    private String replaceFirst(String oldValue, String matchValue, String newValue) {
        // The lowercased copies only locate the match. The result is cut from the original, so
        // untouched text keeps its case: "Hello World" with match "world" and new value "There"
        // gives p=6, and so "Hello There".
        String lowerOldValue = this.caseSensitive ? oldValue : oldValue.toLowerCase();
        String lowerMatchValue = this.caseSensitive ? matchValue : matchValue.toLowerCase();
        int p = lowerOldValue.indexOf(lowerMatchValue);
        if (p != -1) {
            return oldValue.substring(0, p) + newValue + oldValue.substring(p + lowerMatchValue.length());
        }
        return oldValue;
    }

    /**
     * Shows the rule's own text, so log output names the rule and not the applier.
     */
    @Override
    public final String toString() {
        return this.rule.toString();
    }
}
