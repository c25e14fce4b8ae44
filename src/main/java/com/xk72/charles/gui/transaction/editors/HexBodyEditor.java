package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;

/** Edits a body as hex digits, 16 bytes a line; spaces and line breaks between them do not count. */
public final class HexBodyEditor extends TextBodyEditor {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    @Override
    public String getTitle() {
        return "十六进制";
    }

    @Override
    protected String read(Transaction transaction, int type) {
        byte[] body = getBody(transaction, type);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; body != null && i < body.length; i++) {
            // The low nibble is masked after the shift because byte is signed: -1 >> 4 is still
            // -1, and & 0xf makes it 15, giving "ff". Every 16th byte ends its line with a
            // newline, the others with a space.
            sb.append(DIGITS[(body[i] >> 4) & 0xf]).append(DIGITS[body[i] & 0xf]).append((i & 15) == 15 ? '\n' : ' ');
        }
        return sb.toString();
    }

    @Override
    protected String check(String text) {
        // Whitespace is removed before the check, so "0a 1B\n" passes as "0a1B".
        String digits = text.replaceAll("\\s", "");
        if (!digits.matches("[0-9a-fA-F]*")) {
            return "只能输入十六进制数字 (0-9, a-f).";
        }
        return digits.length() % 2 != 0 ? "十六进制数字的个数必须是偶数." : null;
    }

    @Override
    protected void write(Transaction transaction, int type, String text) {
        String digits = text.replaceAll("\\s", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With an odd digit count, which only a forced commit lets through, the last digit is
        // dropped.
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            out.write(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        setBody(transaction, type, out.toByteArray());
    }
}
