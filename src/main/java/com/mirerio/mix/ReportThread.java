package com.mirerio.mix;

final class ReportThread extends Thread {
    private final String url;
    ReportThread(AdSlot ad, String uRL) {
        this.url = uRL;
    }

    @Override
    public final void run() {
        HttpHelper.report(url);
    }
}
