/*
 * Runs the Cocos2d-x game activity on top of the native game library and connects it to several
 * SDKs. onCreate registers the points, analytics, update, feedback and push services, then passes
 * stored data or launch-URI data to ToolKit.wxRecvBack. Ad-wall score callbacks go through
 * ToolKit's score listener. A successful query spends every point it finds, and a successful
 * reduce reports what remains through ToolKit.adwallReduceCallBack. The PointsManager notify added
 * in onCreate is removed in onDestroy.
 */
package com.nortavo.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.immob.sdk.listener.AdUtilityListener;
import cn.jpush.android.api.JPushInterface;

import com.mirerio.mix.MIXView;
import com.nortavo.Toolkit.ToolKit;
import com.nortavo.adwall.AdWallScoreListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Date;

import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainJni extends Cocos2dxActivity implements Cocos2dxHelper.Cocos2dxHelperListener,AdUtilityListener, AdWallScoreListener, PointsChangeNotify {

	public static MainJni mContext;
	public static String mWXData = "";

	private long lastback = 0;
	/**
	 * Starts at -1 and onCreate sets it to 0; onStop turns 0 back into -1, and the next onStart
	 * turns -1 into 1, so 1 marks an activity that was stopped and then started again.
	 */
	public int mIsSecondLaunch = -1;
	static {
		// Loads the native game library once, when the class is initialized, before any instance
		// exists.
		System.loadLibrary("game");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String scheme_data = getIntent().getDataString();
		PointsManager.getInstance(this).registerNotify(this);

        //友盟统计
		UmengUpdateAgent.update(this);
		MobclickAgent.updateOnlineConfig(this);

		mIsSecondLaunch = 0;
		mContext = this;
		MIXView.initWithID(Constants.GUOHE_ID, false,this);
		ToolKit.SetActivty(this);
	    ToolKit.getFeedbackAgent(this).sync();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		String mac = ToolKit.getMac();
		if(mac != null){
		   // The push alias is the device MAC address, and this step is skipped when none is
		   // returned.
		   JPushInterface.setAlias(this, mac, null);
		}

		if(mWXData != ""){
			ToolKit.wxRecvBack(mWXData);
		}
		// pass the part after "://" of the launching URI on, or all of it without "://"
		if(scheme_data != null){		
			int startIndex = scheme_data.indexOf("://");
		    final String data = startIndex < 0 ? scheme_data : scheme_data.substring(startIndex + 3);
			ToolKit.wxRecvBack(data);
		}

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
		   
	@Override
	protected void onStart() {
		super.onStart();
	    if(mIsSecondLaunch == -1){
		   mIsSecondLaunch = 1;
	    }
	}

    @Override
	protected void onStop() {
		super.onStop();
		if(mIsSecondLaunch == 0){
			mIsSecondLaunch = -1;
		}
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		PointsManager.getInstance(this).unRegisterNotify(this);
	}
 
	// a second back press within 2.5 seconds kills the process
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			long newtime = new Date().getTime();
		   if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {        	   
               // lastback starts at 0, so the first back press always shows the toast; presses at
               // 10000 and 12000 ms differ by 2000 and end the process.
               if (newtime - lastback > 2500) {
	              Toast.makeText(this, "再按一次退出游戏.", Toast.LENGTH_LONG).show();
	              lastback = newtime;
	              return true;
               } else {
	              android.os.Process.killProcess(android.os.Process.myPid());
	              return true;
               }
           } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
           }

		}
		return super.dispatchKeyEvent(event);
	}

     @Override
      public void onReceiveScore(int platform,int amount){
	     switch(platform)
	     {
		     // Platform 1 reports a query and platform 2 a reduction, both as type 0; other
		     // platform values are ignored.
		     case 1:
			     ToolKit.getScoreListener().onSuccessQuery(0,amount);
			     break;
		     case 2:
			     ToolKit.getScoreListener().onSuccessReduce(0,amount);
			     break;
	     }
      }

      @Override
      public void onReceiveScoreFailed(int platform,int code){
	     switch(platform)
	     {
		     case 1:
			     ToolKit.getScoreListener().onFailQuery(0);
			     break;
		     case 2:
		     	ToolKit.getScoreListener().onFailReduce(0);
			     break;
	     }
      }

     private int mLastScore = 0;
     @Override
     public void onPointBalanceChange(int p) {
	     // Balance changes from the points notifier are reported as a type 1 reduction carrying
	     // the new balance.
	     ToolKit.getScoreListener().onSuccessReduce(1,p);
     }

    // spends all of the queried points at once
    @Override
    public void onSuccessQuery(int type, int score) {
	    if(score > 0){
		    // Stored so that onSuccessReduce can work out how many points remain after the spend.
		    mLastScore = score;
		    ToolKit.spendAdwallPoints(type,score,ToolKit.getScoreListener());	
	    }
    }
	
    @Override
    public void onFailQuery(int type) {
    }
	
    @Override
    public void onSuccessReduce(int type, int del) {
	    // A query of 120 followed by a reduce of 100 gives 20, which is forwarded; results of 0 or
	    // below, or of 9999 or above, are dropped.
	    int p = mLastScore - del;
	    if(p > 0 && p < 9999){
	        ToolKit.adwallReduceCallBack(type,p);
	    }
    }
	
    @Override
    public void onFailReduce(int type) {
    }
	

}
