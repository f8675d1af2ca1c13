/*
 * Stand-in for Umeng's feedback agent: logs the sync and fetches no replies.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
		Log.i("FeedbackAgent", "sync");
	}
}
