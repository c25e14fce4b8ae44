package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies the active rule sets: URL, query and request header rules when the request head
 * arrives, response header and status rules when the response head arrives, and body rules on
 * the whole (buffered, decoded) body.
 */
final class RewriteToolFilter extends ProxyAdapter implements CharlesToolFilter {
    /**
     * Keys under which the body appliers chosen at the head wait on the event until the whole body
     * has arrived; each is removed again when read.
     */
    private static final String REQUEST_BODY_RULES = "RewriteToolFilter.requestBody";
    private static final String RESPONSE_BODY_RULES = "RewriteToolFilter.responseBody";

    private final RewriteTool tool;
    /**
     * Replaced whole by update and never changed in place, so an event walks one consistent list
     * even while the settings change.
     */
    private volatile List<ActiveSet> sets = new ArrayList<>();

    RewriteToolFilter(RewriteTool tool) {
        this.tool = tool;
    }

    /**
     * rules and appliers run in parallel: the applier at index i belongs to the rule at index i.
     */
    private static final class ActiveSet {
        final List<com.xk72.net.RewriteTool> hosts;
        final List<RewriteRule> rules = new ArrayList<>();
        final List<RewriteRuleApplier> appliers = new ArrayList<>();

        ActiveSet(List<com.xk72.net.RewriteTool> hosts) {
            this.hosts = hosts;
        }
    }

    @Override
    public void update(Configuration configuration) {
        List<ActiveSet> list = new ArrayList<>();
        for (RewriteSet set : ((RewriteConfiguration) configuration).getSets()) {
            if (set.isActive()) {
                // A copy of the location patterns, so this snapshot keeps its own list.
                ActiveSet active = new ActiveSet(new ArrayList<>(set.getHosts().getLocationPatterns()));
                for (RewriteRule rule : set.getRules()) {
                    if (rule.isActive()) {
                        active.rules.add(rule);
                        // One applier per active rule, built once per configuration update rather
                        // than once per event.
                        active.appliers.add(new RewriteRuleApplier(tool, rule));
                    }
                }
                // A set with no active rules is still kept; it adds no rules.
                list.add(active);
            }
        }
        sets = list;
    }

    /** The rules of the sets whose locations take in the event (a set without locations takes in every one). */
    private List<RewriteRule> rulesFor(ProxyEvent event, boolean request, List<RewriteRuleApplier> appliers) {
        List<RewriteRule> rules = new ArrayList<>();
        for (ActiveSet set : sets) {
            if (set.hosts.isEmpty() || LocationMatcher.matches(event.toLocation(), set.hosts)) {
                for (int i = 0; i < set.rules.size(); i++) {
                    RewriteRule rule = set.rules.get(i);
                    if (request ? rule.isMatchRequest() : rule.isMatchResponse()) {
                        appliers.add(set.appliers.get(i));
                        rules.add(rule);
                    }
                }
            }
        }
        return rules;
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        List<RewriteRuleApplier> appliers = new ArrayList<>();
        List<RewriteRule> rules = rulesFor(event, true, appliers);
        List<RewriteRuleApplier> bodyRules = new ArrayList<>();
        for (int i = 0; i < appliers.size(); i++) {
            RewriteRuleApplier applier = appliers.get(i);
            boolean changed;
            // Body rules are held back until the body is buffered, header rules work on the
            // request header fields, and every other type goes through rewriteEvent.
            switch (rules.get(i).getRuleType()) {
                case RewriteRule.TYPE_BODY:
                    bodyRules.add(applier);
                    changed = false;
                    break;
                case RewriteRule.TYPE_HEADER_ADD:
                case RewriteRule.TYPE_HEADER_REMOVE:
                case RewriteRule.TYPE_HEADER_MODIFY:
                    // Without a request header, a header rule counts as no change.
                    changed = event.getRequestHeader() != null && applier.rewriteFields(event, event.getRequestHeader(), "请求标头");
                    break;
                default:
                    changed = applier.rewriteEvent(event);
            }
            if (changed) {
                event.addTag(tool.getName());
            }
        }
        if (!bodyRules.isEmpty()) {
            event.setAttribute(REQUEST_BODY_RULES, bodyRules);
            // Buffered so that receivedRequest sees the whole body at once.
            event.setBufferRequestBody();
        }
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
        // removeAttribute gives null when the head chose no body rules, and then the body is left
        // alone.
        rewriteBody(event, event.getRequestHeader(), event.removeAttribute(REQUEST_BODY_RULES));
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        Fields headers = event.getResponseHeader();
        // With no response header no response rule runs, and no body rules are set up either.
        if (headers == null) {
            return;
        }
        List<RewriteRuleApplier> appliers = new ArrayList<>();
        List<RewriteRule> rules = rulesFor(event, false, appliers);
        List<RewriteRuleApplier> bodyRules = new ArrayList<>();
        // Every response rule that is not a body rule is applied to the response headers through
        // rewriteFields.
        for (int i = 0; i < appliers.size(); i++) {
            if (rules.get(i).getRuleType() == RewriteRule.TYPE_BODY) {
                bodyRules.add(appliers.get(i));
            } else if (appliers.get(i).rewriteFields(event, headers, "响应标头")) {
                event.addTag(tool.getName());
            }
        }
        if (!bodyRules.isEmpty()) {
            event.setAttribute(RESPONSE_BODY_RULES, bodyRules);
            event.setBufferResponseBody();
            // Asked for decoded so the body rules run over text, not over encoded bytes.
            event.setWantResponseBodyDecoded();
        }
    }

    @Override
    public void receivedResponse(ProxyEvent event) {
        rewriteBody(event, event.getResponseHeader(), event.removeAttribute(RESPONSE_BODY_RULES));
    }

    /** Runs the body rules over the buffered body as text; the buffer is replaced only when the text changed. */
    @SuppressWarnings("unchecked")
    private void rewriteBody(ProxyEvent event, Fields headers, Object bodyRules) {
        if (bodyRules == null || event.getReceivingBuffer() == null) {
            return;
        }
        // Only the first getReceivingBufferLength bytes hold data; the rest of the buffer is cut
        // off.
        byte[] buffer = Arrays.copyOf(event.getReceivingBuffer(), event.getReceivingBufferLength());
        String body = HeaderFormatter.decodeBody(headers, buffer);
        String text = body;
        for (RewriteRuleApplier applier : (List<RewriteRuleApplier>) bodyRules) {
            text = applier.rewriteBody(event, text);
        }
        // Unchanged text is not re-encoded, so an untouched body keeps its exact bytes.
        if (!text.equals(body)) {
            // Re-encoded in the charset named by the content type.
            byte[] bytes = HeaderFormatter.format(HeaderFormatter.getCharset(HeaderFormatter.getContentType(headers)), text);
            event.setReceivingBuffer(bytes);
            event.setReceivingBufferLength(bytes.length);
            event.addTag(tool.getName());
        }
    }

    @Override
    public int getOrder() {
        // after Map Remote and the lists, before No Caching and the recording
        return 80;
    }
}
