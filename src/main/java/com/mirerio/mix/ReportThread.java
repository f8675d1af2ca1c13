/*
 * Sends one report to the given URL through HttpHelper.report on its own thread once started.
 */
package com.mirerio.mix;

final class ReportThread extends Thread {
    private final String url;
    ReportThread(AdSlot ad, String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        HttpHelper.report(url);
    }
}
