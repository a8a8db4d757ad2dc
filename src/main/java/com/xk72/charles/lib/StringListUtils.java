package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.List;

/** Lists of strings typed as text: items separated by commas, semicolons or line breaks. */
public class StringListUtils {

    public static List<String> parseList(String text) {
        List<String> list = new ArrayList<String>();
        if (text == null) return list;
        for (String s : text.split("[,;\\r\\n]+")) {
            s = s.trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    public static String formatList(List<String> list) {
        return list == null ? "" : String.join(", ", list);
    }
}
