/*
 * Mirror tool settings: the save folder path, plus the selected-locations choice inherited from
 * SelectedHostsToolConfiguration, which MirrorFilter reads for each response.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/**
 * Mirror settings: the folder responses are saved under.
 */
public class MirrorTool$MirrorConfiguration extends SelectedHostsToolConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * MirrorFilter mirrors only while this names an existing folder.
     */
    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
