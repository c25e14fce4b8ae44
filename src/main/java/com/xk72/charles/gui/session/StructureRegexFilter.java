package com.xk72.charles.gui.session;

import java.util.regex.Pattern;

/** As StructureKeywordFilter, with a regular expression. */
final class StructureRegexFilter extends StructureKeywordFilter {
    private final Pattern pattern;

    StructureRegexFilter(AbstractSessionFrame frame, String regex) {
        super(frame, regex);
        // Compiled once, so a bad expression throws here. It matches anywhere in the text and
        // ignores case.
        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected boolean matches(String text) {
        return pattern.matcher(text).find();
    }
}
