package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;

import java.util.List;

/**
 * Supplies extra tools for the Tools menu; a null entry is a separator.
 */
public interface CharlesToolProvider {

    List<CharlesTool> getTools();
}
