package com.xk72.charles.tools;

/**
 * The locations the tool checks and what it does with a blocked request, as for the Allow List: 0 drops
 * the connection, 1 answers 403.
 */
public class BlacklistTool$BlacklistConfiguration extends WhitelistTool$WhitelistConfiguration {

    private static final long serialVersionUID = 1L;
}
