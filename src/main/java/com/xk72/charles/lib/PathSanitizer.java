package com.xk72.charles.lib;

/**
 * Makes URL-derived text safe as a relative file or folder name: characters that file systems
 * refuse become '_', and "." or ".." segments cannot climb out of the target folder.
 */
public final class PathSanitizer {

    private PathSanitizer() {
    }

    /** With dir set, '/' separates folders; otherwise it is replaced too. */
    public static String sanitize(String path, boolean dir) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            if (!dir && sb.length() > 0) {
                sb.append('_');
            } else if (dir && sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                segment = segment.replace('.', '_');
            }
            for (char c : segment.toCharArray()) {
                sb.append(c < 32 || "\\:*?\"<>|".indexOf(c) != -1 ? '_' : c);
            }
        }
        return sb.toString();
    }
}
