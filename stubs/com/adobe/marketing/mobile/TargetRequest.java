// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

public class TargetRequest extends TargetPrefetch {
    final String defaultContent;
    final AdobeCallback<String> contentCallback;

    public TargetRequest(String name, TargetParameters parameters, String defaultContent,
                         AdobeCallback<String> contentCallback) {
        super(name, parameters);
        this.defaultContent = defaultContent;
        this.contentCallback = contentCallback;
    }
}
