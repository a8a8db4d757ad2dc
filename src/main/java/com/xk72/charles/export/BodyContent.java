package com.xk72.charles.export;

import com.xk72.proxy.Fields;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** A message body read from a file, and whether it is already free of its Content-Encoding. */
final class BodyContent {

    final byte[] body;
    final boolean decoded;

    BodyContent(byte[] body, boolean decoded) {
        this.body = body;
        this.decoded = decoded;
    }

    /** The charset named in the Content-Type header, or UTF-8. */
    static Charset charset(Fields header) {
        String type = header == null ? null : header.getField("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The body as text when it can be stored as text and read back to the same bytes: not still
     * content-encoded, and valid in its charset. Else null, and the body is stored as base64.
     */
    static String text(byte[] body, boolean decoded, Fields header) {
        String encoding = header == null ? null : header.getField("Content-Encoding");
        if (!decoded && encoding != null && !encoding.trim().equalsIgnoreCase("identity")) {
            return null;
        }
        try {
            String s = charset(header).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < 0x20 && c != '\t' && c != '\n') {
                    return null;
                }
            }
            return java.util.Arrays.equals(s.getBytes(charset(header)), body) ? s : null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
