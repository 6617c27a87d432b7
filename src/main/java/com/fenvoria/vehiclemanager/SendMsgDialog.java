/*
 * Reads the recipients and the org text from the intent and prefills an editable message with a
 * fixed invitation followed by that text. On confirm, the text the field holds at that moment is
 * sent; cancel closes without sending.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.util.Util;

import java.util.ArrayList;

/**
 * Dialog-style screen that sends the edited text as an SMS, in as many parts as it needs, to each number in the
 * "contact" extra.
 * The "content" extra is appended to the default text.
 */
public class SendMsgDialog extends Activity {
	private ArrayList<String> mList_Contact=new ArrayList<String>();
	private String mContent="";
	private Activity mActivity;
	private TextView btn_dialog_cancel;
	private TextView btn_dialog_ok;
	private EditText et_name_create;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_send_msg);
		mActivity=this;
		init();
	}
	/**
	 * 初始化
	 */
	private void init() {
		getBundle();
		findView();
		setOnclick();
	}
	/**
	 * 获取传递过来的值
	 */
	private void getBundle() {
		// Replaces the empty initial list with the intent's list; the send button reads this
		// value.
		mList_Contact=getIntent().getStringArrayListExtra("contact");
		mContent=getIntent().getStringExtra("content");
	}
	/**
	 * 获取控件对象
	 */
	private void findView() {
		btn_dialog_cancel=(TextView)findViewById(R.id.btn_dialog_cancel);
		btn_dialog_ok=(TextView)findViewById(R.id.btn_dialog_ok);
		et_name_create=(EditText)findViewById(R.id.et_name_create);
		// The "content" extra is appended after the fixed text, and the user can edit the whole
		// message before sending.
		et_name_create.setText("易管车，让车辆管理更轻松。app.example/download/android 下载后，请加入公司："+mContent);
	}
	/**
	 * 注册点击事件监听
	 */
	private void setOnclick() {
		btn_dialog_ok.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// With no contacts, the click does nothing and the dialog stays open.
				if(mList_Contact.size()>0){
					String content=et_name_create.getText().toString();
					SmsManager sms = SmsManager.getDefault();
					for (int i = 0; i <mList_Contact.size(); i++) {
						// divideMessage splits the text into SMS-sized parts, sent as one
						// multipart message per recipient; the null intents mean no sent or
						// delivery callbacks come back.
						sms.sendMultipartTextMessage(mList_Contact.get(i), null, sms.divideMessage(content), null, null);
						System.out.println("-----msg------"+mList_Contact.get(i));
						System.out.println("-----content-4-----"+mContent);
					}
					// The toast appears once the loop has handed every send to SmsManager, not
					// after delivery is confirmed.
					Util.showToast("短信已发送", mActivity);
					mActivity.finish();
				}
			}
		});
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
