/*
 * Gathers static, stateless helpers for app and device info, string checks, time formatting and an
 * invite flow. The invite flow is the only place where methods work together. showMyDialog_yaoqing
 * opens a dialog whose share button calls the private showShare with the same content. Its other
 * button starts CallListActivity with that content as the "content" extra. Both buttons dismiss
 * the dialog afterwards.
 */
package com.fenvoria.vehiclemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.fenvoria.vehiclemanager.CallListActivity;
import com.fenvoria.vehiclemanager.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	
	
	/**
	 * 获取当前应用的版本号
	 * 
	 * @param mContext
	 *            当前上下文对象，比如一个Activity
	 * @return 当前应用版本号
	 */
	public static String GetVersion(Context mContext) {
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String verName = "Unknown";
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return verName;
	}
	/**
	 *空字符串判断 true为空， false为非空
	 */

	public static boolean isEmpty(String str){
		// Null-safe, and whitespace-only counts as empty: "  " trims to length 0 and gives true.
		if (null == str || str.length() == 0 || str.trim().length() == 0){
			return true;
		}
		return false;
	}

    public static boolean isValidTagAndAlias(String s){
	    Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
	    Matcher m = p.matcher(s);
	    return m.matches();
	}
	
	public static void showToast(String toast, Context context)
	{
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no active network, which yields false.
		NetworkInfo info = conn.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	public static String getImei(Context context){
		// Stays the empty string if the lookup throws, for example a SecurityException when the
		// phone-state permission is missing.
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(Util.class.getSimpleName(), e.getMessage());
		}
		return imei;
	}
	
	/**
	 * Formats a count of seconds as H:MM:SS with the hours unpadded. 3725 gives h=1, temp=125, d=2
	 * and s=5, so "1:02:05". 59 takes the else branch and gives "0:00:59". 90000 gives "25:00:00",
	 * since hours never wrap into days.
	 */
	public static String secondToTime(int second){    
        int h = 0,d = 0,s = 0;    
        int  temp = second%3600;    
        if(second>=3600){    
            h=second/3600;    
            if(temp!=0){    
                if(temp>=60){    
                    d=temp/60;    
                    if(temp%60!=0){    
                        s=temp%60;    
                    }    
                }else{    
                    s=temp;    
                }    
            }    
        }else{    
            d=second/60;    
            if(second%60!=0){    
                s=second%60;    
            }    
        }    
           
        return ""+h+":"+(d<10?("0"+d):(d))+":"+(s<10?("0"+s):(s));    
    }
	
	/**
	 * 邀请信息弹出框
	 * @param mActivity
	 */
	public static void showMyDialog_yaoqing(final Activity mActivity,final String content){
		
		  final  MyDialog_Anim lDialog = new MyDialog_Anim(mActivity);
		//去标题需要在show方法之前
		   lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//自定义布局xml
		  lDialog.showDialog(R.layout.view_call2, 0, 0);
		//简单设置dialog背景图的方法
		  RelativeLayout dialog_back=(RelativeLayout)lDialog.findViewById(R.id.dialog_back);
		  // The dialog's views exist only after showDialog has set the layout. Alpha 100 out of
		  // 255 makes the outer background translucent, while the center panel, set to 255, stays
		  // opaque.
		  dialog_back.getBackground().setAlpha(100);
		  RelativeLayout dialog_center =(RelativeLayout)lDialog.findViewById(R.id.dialog_center);
		  dialog_center.getBackground().setAlpha(255); 
		  ImageView methed_weixin = (ImageView) lDialog.findViewById(R.id.methed_weixin);
		  methed_weixin.setOnClickListener(new View.OnClickListener()  {		 
			   @Override
			   public void onClick(View v) {
				   showShare(mActivity, content);
				   lDialog.dismiss();
				   }
			   });
		  lDialog.show();
		   
		   ImageView methed_duanxin = (ImageView)lDialog.findViewById(R.id.methed_duanxin);
		   methed_duanxin.setOnClickListener(new View.OnClickListener() {		 
			   @Override 
			   public void onClick(View v) {
				   // Hands the invite content to CallListActivity under the "content" key, then
				   // closes the dialog.
				   Intent intent = new Intent(mActivity, CallListActivity.class);
				   System.out.println("-----content-1-----" + content);
				   intent.putExtra("content", content);
				   mActivity.startActivity(intent);
				   lDialog.dismiss();
				   }
			   });
		   lDialog.show();

	}
	/**
	 * share to wx
	 */
	private static void showShare(final Activity mActivity, String content) {
		// Initializes ShareSDK on every share, then fixes the platform to WeChat so the share goes
		// straight there, with SSO disabled during authorization. The shared text is a fixed
		// promotional sentence followed by the caller's content.
		ShareSDK.initSDK(mActivity);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setPlatform(Wechat.NAME);
		oks.setTitle(mActivity.getResources().getString(R.string.share_title));
		String cotent = "易管车，让车辆管理更轻松。app.example/download/android。下载应用后，请加入公司："+content;
		oks.setText(cotent);

		oks.show(mActivity);

	}
}
