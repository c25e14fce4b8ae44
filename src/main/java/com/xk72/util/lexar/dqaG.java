package com.xk72.util.lexar;

import de.sciss.syntaxpane.Lexer;
import de.sciss.syntaxpane.Token;
import de.sciss.syntaxpane.TokenType;

import java.util.List;
import javax.swing.text.Segment;

/**
 * CSS lexer for CssSyntaxKit: comments, strings, numbers with units, colours, @-rules, selectors
 * (words before a '{'), property names (words before a ':' in a declaration) and punctuation.
 */
public class dqaG implements Lexer {
    @Override
    public void parse(Segment segment, int ofst, List<Token> tokens) {
        char[] s = segment.array;
        int end = segment.offset + segment.count;
        int i = segment.offset;
        while (i < end) {
            char c = s[i];
            int start = i;
            TokenType type = null;
            if (c == '/' && i + 1 < end && s[i + 1] == '*') {
                // An unclosed comment runs to the end of the segment.
                i += 2;
                while (i + 1 < end && !(s[i] == '*' && s[i + 1] == '/')) i++;
                i = Math.min(i + 2, end);
                type = TokenType.COMMENT;
            } else if (c == '"' || c == '\'') {
                // Skips the opening quote. A backslash steps over the next character, so \" stays
                // inside, and a line break ends an unclosed string.
                i++;
                while (i < end && s[i] != c && s[i] != '\n') i += s[i] == '\\' ? 2 : 1;
                // A trailing backslash can push i past end; Math.min clamps it.
                i = Math.min(i + 1, end);
                type = TokenType.STRING;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(s[i + 1]))) {
                while (i < end && (Character.isLetterOrDigit(s[i]) || s[i] == '.' || s[i] == '%')) i++;
                // Units and percent signs are part of the number: "10px", "1.5em" and "50%" are
                // one token each.
                type = TokenType.NUMBER;
            } else if (c == '@' || c == '#' || c == '.' || c == '-' || c == '_' || Character.isLetter(c)) {
                // A leading '-' starts a word, so "-5px" is a word token, not a NUMBER.
                i++;
                while (i < end && (Character.isLetterOrDigit(s[i]) || s[i] == '-' || s[i] == '_')) i++;
                if (c == '@') {
                    type = TokenType.KEYWORD2;
                } else if (nextOf(s, i, end, "{;}") == '{') {
                    type = TokenType.TYPE;
                } else if (c == '#') {
                    // Hex colours outside selectors are shown as numbers.
                    type = TokenType.NUMBER;
                } else {
                    // Spaces are skipped, so "color :" still counts as a property name.
                    int j = i;
                    while (j < end && Character.isWhitespace(s[j])) j++;
                    type = j < end && s[j] == ':' ? TokenType.KEYWORD : TokenType.IDENTIFIER;
                }
            } else if ("{}()[];:,>+~=!*".indexOf(c) >= 0) {
                i++;
                type = "{}()[]".indexOf(c) >= 0 ? TokenType.DELIMITER : TokenType.OPERATOR;
            } else {
                // Whitespace and other characters produce no token.
                i++;
            }
            if (type != null) {
                tokens.add(new Token(type, ofst + start - segment.offset, i - start));
            }
        }
    }

    /** The first of the given characters from position i on, or 0. */
    private static char nextOf(char[] s, int i, int end, String chars) {
        for (; i < end; i++) {
            if (chars.indexOf(s[i]) >= 0) {
                return s[i];
            }
        }
        // 0 means none of the characters occurs before end.
        return 0;
    }
}
