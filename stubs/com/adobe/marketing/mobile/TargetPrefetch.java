// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

public class TargetPrefetch {
    final String name;
    final TargetParameters parameters;

    public TargetPrefetch(String name, TargetParameters parameters) {
        this.name = name;
        this.parameters = parameters;
    }
}
