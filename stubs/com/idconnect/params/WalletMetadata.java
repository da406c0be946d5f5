// Stand-in for the legacy wallet library's application metadata (com.idconnect.params), which no
// registry serves: the fields and getters that the SDK reads when it converts an old wallet.
package com.idconnect.params;

import java.io.Serializable;
import java.util.Map;

public class WalletMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String icon;
    private String description;
    private Map<String, Object> customParameters;

    public String getName() { return name; }

    public String getIcon() { return icon; }

    public String getDescription() { return description; }

    public Map<String, Object> getCustomParameters() { return customParameters; }
}
