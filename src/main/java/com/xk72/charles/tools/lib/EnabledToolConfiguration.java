package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * The configuration of a tool that has nothing to set but its on/off state.
 */
public class EnabledToolConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;
}
