/*
 * Stand-in for NewbieGuide (com.app.hubert.guide.model.HighlightOptions), not served by any
 * registry here: the options type of GuidePage.addHighLightWithOptions (this app passes null).
 */
package com.app.hubert.guide.model;

public class HighlightOptions {
}
