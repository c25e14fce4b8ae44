/*
 * Holds one persisted rewrite rule: what kind of change it makes, which header and value to match,
 * what to write in their place, and how matching and replacement behave. Rule types are int codes,
 * and each code is paired with a display name through two parallel arrays that the static lookups
 * walk in step. Several getters derive their answer from the rule type instead of the stored flag:
 * request/response scope, and the case-sensitivity default when the flag is unset. init() must run
 * before getReplaceType is relied on, because a stored REPLACE_LEGACY value is only rewritten
 * there.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.ConfigBean;
import com.xk72.util.Persistent;

@Persistent
@ConfigBean
@XStreamAlias("rewriteRule")
public class RewriteRule implements Cloneable {

  /**
   * Type codes are the values stored in ruleType; each is paired with the display-name constant on
   * the next line.
   */
  public static final int TYPE_HEADER_ADD = 1;
  public static final String NAME_HEADER_ADD = "添加标头";
  public static final int TYPE_HEADER_REMOVE = 2;
  public static final String NAME_HEADER_REMOVE = "删除标头";
  public static final int TYPE_HEADER_MODIFY = 3;
  public static final String NAME_HEADER_MODIFY = "修改标头";
  public static final int TYPE_URL_HOST = 4;
  public static final String NAME_URL_HOST = "Host";
  public static final int TYPE_URL_PATH = 5;
  public static final String NAME_URL_PATH = "路径";
  public static final int TYPE_URL = 6;
  public static final String NAME_URL = "URL";
  public static final int TYPE_BODY = 7;
  public static final String NAME_BODY = "Body";
  public static final int TYPE_URL_QUERY_ADD = 8;
  public static final String NAME_URL_QUERY_ADD = "添加查询参数";
  public static final int TYPE_URL_QUERY_MODIFY = 9;
  public static final String NAME_URL_QUERY_MODIFY = "修改查询";
  public static final int TYPE_URL_QUERY_REMOVE = 10;
  public static final String NAME_URL_QUERY_REMOVE = "删除查询参数";
  public static final int TYPE_RESPONSE_STATUS = 11;
  public static final String NAME_RESPONSE_STATUS = "响应状态";

  /**
   * REPLACE_LEGACY (0) is also an int field's default, so a rule whose replaceType was never set
   * reads as legacy until init() resolves it.
   */
  public static final int REPLACE_LEGACY = 0;
  public static final int REPLACE_FIRST = 1;
  public static final int REPLACE_ALL = 2;

  /**
   * The index order here, not the numeric code order, sets the order of names returned by
   * getRuleTypeNames; entry i must stay paired with ruleTypeNames[i].
   */
  private static final int[] ruleTypes = new int[]{
          TYPE_HEADER_ADD,
          TYPE_HEADER_MODIFY,
          TYPE_HEADER_REMOVE,
          TYPE_URL_HOST,
          TYPE_URL_PATH,
          TYPE_URL,
          TYPE_URL_QUERY_ADD,
          TYPE_URL_QUERY_MODIFY,
          TYPE_URL_QUERY_REMOVE,
          TYPE_RESPONSE_STATUS,
          TYPE_BODY};
  /**
   * Must keep the same length and order as ruleTypes; the lookups return the element at the
   * matching index of the other array.
   */
  private static final String[] ruleTypeNames = new String[]{
          NAME_HEADER_ADD,
          NAME_HEADER_MODIFY,
          NAME_HEADER_REMOVE,
          NAME_URL_HOST,
          NAME_URL_PATH,
          NAME_URL,
          NAME_URL_QUERY_ADD,
          NAME_URL_QUERY_MODIFY,
          NAME_URL_QUERY_REMOVE,
          NAME_RESPONSE_STATUS,
          NAME_BODY};

  private boolean active;

  private int ruleType;

  private String matchHeader;
  private String matchValue;

  private boolean matchHeaderRegex;
  private boolean matchValueRegex;

  private boolean matchRequest;
  private boolean matchResponse;

  private String newHeader;
  private String newValue;

  private boolean newHeaderRegex;
  private boolean newValueRegex;

  private boolean matchWholeValue;
  /**
   * A boxed Boolean so that null can mean not yet chosen; isCaseSensitive fills it in on first
   * read.
   */
  private Boolean caseSensitive;
  /**
   * Holds one of the REPLACE_* constants.
   */
  private int replaceType;

  /**
   * Only calls correctForLegacy, so calling it again changes nothing once replaceType is
   * non-legacy.
   */
  public void init() {
    correctForLegacy();
  }

  /**
   * Some types get a short label of their own; the rest fall back to the shared type name, and a
   * code missing from ruleTypes yields the unknown label.
   */
  public String getRuleTypeDescription() {
    switch (ruleType) {
      case TYPE_HEADER_ADD:
        return "追加";
      case TYPE_HEADER_MODIFY:
        return "修改";
      case TYPE_HEADER_REMOVE:
        return "移除";
      case TYPE_URL_QUERY_ADD:
        return "追加查询";
      case TYPE_URL_QUERY_MODIFY:
        return "修改查询参数";
      case TYPE_URL_QUERY_REMOVE:
        return "删除查询";
      case TYPE_RESPONSE_STATUS:
        return "状态";
      default:
        String typeName;
        if ((typeName = ruleTypeToName(ruleType)) != null) return typeName;
        break;
    }
    return "未知";
  }

  /**
   * Builds a one-line match-to-replacement summary for the current type; fields that are null or
   * empty are left out.
   */
  public String getMatchAndNewDescription() {
    StringBuffer buffer = new StringBuffer();

    // URL and body rules use only the values, so matchValue "a" and newValue "b" give "a -> b";
    // the arrow appears only when a match value exists.
    if (ruleType == TYPE_URL_HOST || ruleType == TYPE_URL_PATH || ruleType == TYPE_URL) {
      boolean change = false;
      if (matchValue != null && matchValue.length() > 0) {
        buffer.append(matchValue);
        change = true;
      }
      if (change) {
        buffer.append(" -> ");
      }
      if (newValue != null && newValue.length() > 0) {
        buffer.append(newValue);
      }
    } else if (ruleType == TYPE_BODY) {
      boolean change = false;
      if (matchValue != null && matchValue.length() > 0) {
        buffer.append(matchValue);
        change = true;
      }
      if (change) {
        buffer.append(" -> ");
      }
      if (newValue != null && newValue.length() > 0) {
        buffer.append(newValue);
      }
    } else {
      // Header and query rules prefix each side with its name and a colon, e.g. matchHeader
      // "Accept", matchValue "x", newValue "y" gives "Accept:x -> y".
      boolean change = false;
      if (matchHeader != null && matchHeader.length() > 0) {
        buffer.append(matchHeader).append(':');
        change = true;
      }
      if (matchValue != null && matchValue.length() > 0) {
        buffer.append(matchValue);
        change = true;
      }
      // A header removal has no replacement side, so only the match part is shown.
      if (ruleType != TYPE_HEADER_REMOVE) {
        if (change) {
          buffer.append(" -> ");
        }
        if (newHeader != null && newHeader.length() > 0) {
          buffer.append(newHeader).append(':');
        }
        if (newValue != null && newValue.length() > 0) {
          buffer.append(newValue);
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Uses the same layout as the header branch of getMatchAndNewDescription for every type,
   * prefixed with the type name and ": ".
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append(ruleTypeToName(ruleType)).append(": ");

    boolean change = false;
    if (matchHeader != null && matchHeader.length() > 0) {
      buffer.append(matchHeader).append(':');
      change = true;
    }
    if (matchValue != null && matchValue.length() > 0) {
      buffer.append(matchValue);
      change = true;
    }
    if (ruleType != TYPE_HEADER_REMOVE) {
      if (change) {
        buffer.append(" -> ");
      }
      if (newHeader != null && newHeader.length() > 0) {
        buffer.append(newHeader).append(':');
      }
      if (newValue != null && newValue.length() > 0) {
        buffer.append(newValue);
      }
    }

    if (buffer.length() == 0) {
      buffer.append("<空规则>");
    }
    return buffer.toString();
  }

  /**
   * Returns the internal array itself, so the String instances a caller holds are the ones
   * ruleNameToType compares against.
   */
  public static String[] getRuleTypeNames() {
    return ruleTypeNames;
  }

  /**
   * Compares with == (reference identity), so a match needs one of the String instances from
   * getRuleTypeNames, which is what the editor's combo box holds; any other string returns -1.
   */
  public static int ruleNameToType(String name) {
    for (int i = 0; i < ruleTypeNames.length; i++) {
      if (name == ruleTypeNames[i]) {
        return ruleTypes[i];
      }
    }
    return -1;
  }

  /**
   * Returns null for a code that is not in ruleTypes.
   */
  public static String ruleTypeToName(int type) {
    for (int i = 0; i < ruleTypes.length; i++) {
      if (type == ruleTypes[i]) {
        return ruleTypeNames[i];
      }
    }
    return null;
  }

  /**
   * A shallow field-by-field copy from Object.clone; the null return is only reached if that call
   * throws, which Cloneable is implemented to prevent.
   */
  public RewriteRule clone() {
    try {
      return (RewriteRule) super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public RewriteRule active(boolean active) {
    setActive(active);
    return this;
  }

  public String getMatchHeader() {
    return matchHeader;
  }

  public void setMatchHeader(String matchHeader) {
    this.matchHeader = matchHeader;
  }

  public RewriteRule matchHeader(String matchHeader) {
    setMatchHeader(matchHeader);
    return this;
  }

  public boolean isMatchHeaderRegex() {
    return matchHeaderRegex;
  }

  public void setMatchHeaderRegex(boolean matchHeaderRegex) {
    this.matchHeaderRegex = matchHeaderRegex;
  }

  public RewriteRule matchHeaderRegex(boolean matchHeaderRegex) {
    setMatchHeaderRegex(matchHeaderRegex);
    return this;
  }

  /**
   * URL and query rules always report true, and response-status rules false, whatever matchRequest
   * holds; only other types use the stored flag.
   */
  public boolean isMatchRequest() {
    switch (ruleType) {
      case RewriteRule.TYPE_URL_HOST:
      case RewriteRule.TYPE_URL:
      case RewriteRule.TYPE_URL_PATH:
      case RewriteRule.TYPE_URL_QUERY_ADD:
      case RewriteRule.TYPE_URL_QUERY_MODIFY:
      case RewriteRule.TYPE_URL_QUERY_REMOVE:
        return true;
      case RewriteRule.TYPE_RESPONSE_STATUS:
        return false;
    }
    return matchRequest;
  }

  public void setMatchRequest(boolean matchRequest) {
    this.matchRequest = matchRequest;
  }

  public RewriteRule matchRequest(boolean matchRequest) {
    setMatchRequest(matchRequest);
    return this;
  }

  /**
   * Mirror of isMatchRequest: URL and query rules report false, response-status rules report true,
   * and other types use the stored flag.
   */
  public boolean isMatchResponse() {
    switch (ruleType) {
      case RewriteRule.TYPE_URL_HOST:
      case RewriteRule.TYPE_URL:
      case RewriteRule.TYPE_URL_PATH:
      case RewriteRule.TYPE_URL_QUERY_ADD:
      case RewriteRule.TYPE_URL_QUERY_MODIFY:
      case RewriteRule.TYPE_URL_QUERY_REMOVE:
        return false;
      case RewriteRule.TYPE_RESPONSE_STATUS:
        return true;
    }
    return matchResponse;
  }

  public void setMatchResponse(boolean matchResponse) {
    this.matchResponse = matchResponse;
  }

  public RewriteRule matchResponse(boolean matchResponse) {
    setMatchResponse(matchResponse);
    return this;
  }

  public String getMatchValue() {
    return matchValue;
  }

  public void setMatchValue(String matchValue) {
    this.matchValue = matchValue;
  }

  public RewriteRule matchValue(String matchValue) {
    setMatchValue(matchValue);
    return this;
  }

  public boolean isMatchValueRegex() {
    return matchValueRegex;
  }

  public void setMatchValueRegex(boolean matchValueRegex) {
    this.matchValueRegex = matchValueRegex;
  }

  public RewriteRule matchValueRegex(boolean matchValueRegex) {
    setMatchValueRegex(matchValueRegex);
    return this;
  }

  public String getNewHeader() {
    return newHeader;
  }

  public void setNewHeader(String newHeader) {
    this.newHeader = newHeader;
  }

  public RewriteRule newHeader(String newHeader) {
    setNewHeader(newHeader);
    return this;
  }

  public boolean isNewHeaderRegex() {
    return newHeaderRegex;
  }

  public void setNewHeaderRegex(boolean newHeaderRegex) {
    this.newHeaderRegex = newHeaderRegex;
  }

  public RewriteRule newHeaderRegex(boolean newHeaderRegex) {
    setNewHeaderRegex(newHeaderRegex);
    return this;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public RewriteRule newValue(String newValue) {
    setNewValue(newValue);
    return this;
  }

  public boolean isNewValueRegex() {
    return newValueRegex;
  }

  public void setNewValueRegex(boolean newValueRegex) {
    this.newValueRegex = newValueRegex;
  }

  public RewriteRule newValueRegex(boolean newValueRegex) {
    setNewValueRegex(newValueRegex);
    return this;
  }

  public int getRuleType() {
    return ruleType;
  }

  public void setRuleType(int ruleType) {
    this.ruleType = ruleType;
  }

  public RewriteRule ruleType(int ruleType) {
    setRuleType(ruleType);
    return this;
  }

  public boolean isMatchWholeValue() {
    return matchWholeValue;
  }

  public void setMatchWholeValue(boolean matchWholeValue) {
    this.matchWholeValue = matchWholeValue;
  }

  public RewriteRule matchWholeValue(boolean matchWholeValue) {
    setMatchWholeValue(matchWholeValue);
    return this;
  }

  /**
   * The first call stores the resolved default, so a later change to ruleType or matchValueRegex
   * does not change it; example: a body rule reads true, a header rule reads false, and a path
   * rule with regex matching reads false.
   */
  public boolean isCaseSensitive() {
    if (caseSensitive == null) {
      // default to true for url/body rules
      if (ruleType == TYPE_BODY || (isURLRule() && !matchValueRegex)) {
        caseSensitive = Boolean.TRUE;  // caseSensitive is a Boolean so it can be null (meaning unset), so
                                       // have to set the field explicitly 
      } else {
        caseSensitive = Boolean.FALSE;
      }
    }
    return caseSensitive;
  }

  /**
   * True for the host, path, full-URL and three query-parameter types.
   */
  private boolean isURLRule() {
    switch (ruleType) {
      case RewriteRule.TYPE_URL:
      case RewriteRule.TYPE_URL_PATH:
      case RewriteRule.TYPE_URL_HOST:
      case RewriteRule.TYPE_URL_QUERY_ADD:
      case RewriteRule.TYPE_URL_QUERY_MODIFY:
      case RewriteRule.TYPE_URL_QUERY_REMOVE:
        return true;
      default:
        return false;
    }
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public RewriteRule caseSensitive(boolean caseSensitive) {
    setCaseSensitive(caseSensitive);
    return this;
  }

  /**
   * A rule whose replaceType is still REPLACE_LEGACY gets replace-all for body rules and
   * replace-first for every other type; non-body rules that match by regex also switch to
   * whole-value matching.
   */
  private void correctForLegacy() {
    if (replaceType == REPLACE_LEGACY) {
      if (ruleType == TYPE_BODY) {
        replaceType = REPLACE_ALL;
      } else {
        replaceType = REPLACE_FIRST;
      }

      if (matchValueRegex && ruleType != TYPE_BODY) {
        matchWholeValue = true;
      }
    }
  }

  public int getReplaceType() {
    return replaceType;
  }

  public void setReplaceType(int replaceType) {
    this.replaceType = replaceType;
  }

  public RewriteRule replaceType(int replaceType) {
    setReplaceType(replaceType);
    return this;
  }
}
