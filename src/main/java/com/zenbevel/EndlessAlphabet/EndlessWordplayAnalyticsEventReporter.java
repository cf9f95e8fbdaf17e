/*
 * Passes each page-view event to the shared analytics reporter, supplying the main activity
 * instance alongside the page name.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.AnalyticsEventReporter;

public class EndlessWordplayAnalyticsEventReporter {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EndlessWordplayAnalyticsEventReporter instance = new EndlessWordplayAnalyticsEventReporter();

    public static EndlessWordplayAnalyticsEventReporter getInstance() {
        return instance;
    }

    public void reportPageView(String pageName) {
        AnalyticsEventReporter.getInstance().reportPageView(MainActivity.getInstance(), pageName);

    }


}
