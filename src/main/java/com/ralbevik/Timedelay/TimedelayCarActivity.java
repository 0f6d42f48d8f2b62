/*
 * Lets the user tune five delay channels: front left, front right, rear left, rear right and
 * subwoofer. The values live in the shared App singleton's _tdls array at indexes 0 to 4. Each
 * channel shows as whole centimetres and as microseconds, computed as floor(cm / 0.0346). Holding
 * a plus or minus button steps the stored value within 0 to TDLVALUE and redraws its two labels.
 * Lifting the finger sends a frame for that channel through send, which clamps the value again and
 * writes the bytes over app.bt20Manager. The reset button zeroes every channel on the device and
 * in _tdls, and load redraws all labels from App on each onCreate.
 */
package com.ralbevik.Timedelay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralbevik.ble.R;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;
import com.ralbevik.util.LongTouchBtn;

@SuppressLint("SetTextI18n")
public class TimedelayCarActivity extends Activity {

	private TextView tv_toSlide;
	private Context context;
	private Button btn_reset_tdl_car;

	/**
	 * Picks the step in mLongTouch: 0 adds one, 1 subtracts one, and any other value leaves the
	 * number unchanged.
	 */
	private int btnID;

	//long touch --
	private static int SLEEPTIME = 100;
	/**
	 * Upper bound, in centimetres, for every channel; the long-touch handlers and send both clamp
	 * to it. At 420 cm the microsecond label reads floor(420 / 0.0346) = 12138us.
	 */
	private static int TDLVALUE = 420;

	/**
	 * Each channel has a pair of labels: the cm view shows the raw _tdls value, and the us view
	 * shows that value divided by 0.0346 and floored, so 100 cm shows 2890us.
	 */
	private TextView
			tv_fl_cm_car_tdl, tv_fl_us_car_tdl,
			tv_fr_cm_car_tdl, tv_fr_us_car_tdl,
			tv_rl_cm_car_tdl, tv_rl_us_car_tdl,
			tv_rr_cm_car_tdl, tv_rr_us_car_tdl,
			tv_subw_cm_car_tdl, tv_subw_us_car_tdl;

	private LongTouchBtn btn_fl_tdl_add, btn_fr_tdl_add, btn_rl_tdl_add, btn_rr_tdl_add, btn_subw_tdl_add,
			btn_fl_tdl_subtract, btn_fr_tdl_subtract, btn_rl_tdl_subtract, btn_rr_tdl_subtract, btn_subw_tdl_subtract;

	private App app;

	public TimedelayCarActivity()
	{
		context = this;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_timedelay_car);

		// Every handler below reads or writes app._tdls, so app must be assigned before any
		// listener fires or load runs at the end of onCreate.
		app = App.getInstance();

		tv_toSlide = (TextView)findViewById(R.id.tv_toMain);
		// The header label acts as a back control and only closes the activity.
		tv_toSlide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		tv_fl_cm_car_tdl = (TextView)findViewById(R.id.tv_flcm);
		tv_fl_us_car_tdl = (TextView)findViewById(R.id.tv_flus);
		tv_fr_cm_car_tdl = (TextView)findViewById(R.id.tv_frcm);
		tv_fr_us_car_tdl = (TextView)findViewById(R.id.tv_frus);
		tv_rl_cm_car_tdl = (TextView)findViewById(R.id.tv_rlcm);
		tv_rl_us_car_tdl = (TextView)findViewById(R.id.tv_rlus);
		tv_rr_cm_car_tdl = (TextView)findViewById(R.id.tv_rrcm);
		tv_rr_us_car_tdl = (TextView)findViewById(R.id.tv_rrus);
		tv_subw_cm_car_tdl = (TextView)findViewById(R.id.tv_subwcm);
		tv_subw_us_car_tdl = (TextView)findViewById(R.id.tv_subwus);

		btn_fl_tdl_add = (LongTouchBtn)findViewById(R.id.btn_fl_tdl_add);
		btn_fl_tdl_add.setOnClickListener(onClickListener);
		btn_fl_tdl_add.setOnTouchListener(onTouchListener);
		// Long-touch steps change only _tdls and the labels; nothing is sent here, and the value
		// goes out when onTouchListener sees ACTION_UP. Example: 420 plus one gives 421, which
		// exceeds TDLVALUE and is set back to 420, so both labels are redrawn with the cap.
		btn_fl_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[0] ++;
				if (app._tdls[0] > TDLVALUE)
				{
					app._tdls[0] = TDLVALUE;
					tv_fl_cm_car_tdl.setText(app._tdls[0] + "cm");
					tv_fl_us_car_tdl.setText((int)Math.floor(app._tdls[0] / 0.0346) + "us");
				}
				else
				{
					tv_fl_cm_car_tdl.setText(app._tdls[0] + "cm");
					tv_fl_us_car_tdl.setText((int)Math.floor(app._tdls[0] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_fl_tdl_subtract = (LongTouchBtn)findViewById(R.id.btn_fl_tdl_subtract);
		btn_fl_tdl_subtract.setOnClickListener(onClickListener);
		btn_fl_tdl_subtract.setOnTouchListener(onTouchListener);
		// Mirrors the add handler at the lower end: 0 minus one gives -1, which is reset to 0, so
		// the stored value never goes negative.
		btn_fl_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[0] --;
				if (app._tdls[0] < 0)
				{
					app._tdls[0] = 0;
					tv_fl_cm_car_tdl.setText(app._tdls[0] + "cm");
					tv_fl_us_car_tdl.setText((int)Math.floor(app._tdls[0] / 0.0346) + "us");
				}
				else
				{
					tv_fl_cm_car_tdl.setText(app._tdls[0] + "cm");
					tv_fl_us_car_tdl.setText((int)Math.floor(app._tdls[0] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		// Channels 1 to 4 repeat the channel 0 pattern. Each is tied to its own _tdls index and
		// its own labels, and in onTouchListener to its own route string, "01" to "04".
		btn_fr_tdl_add = (LongTouchBtn)findViewById(R.id.btn_fr_tdl_add);
		btn_fr_tdl_add.setOnClickListener(onClickListener);
		btn_fr_tdl_add.setOnTouchListener(onTouchListener);
		btn_fr_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[1] ++;
				if (app._tdls[1] > TDLVALUE)
				{
					app._tdls[1] = TDLVALUE;
					tv_fr_cm_car_tdl.setText(app._tdls[1] + "cm");
					tv_fr_us_car_tdl.setText((int)Math.floor(app._tdls[1] / 0.0346) + "us");
				}
				else
				{
					tv_fr_cm_car_tdl.setText(app._tdls[1] + "cm");
					tv_fr_us_car_tdl.setText((int)Math.floor(app._tdls[1] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_fr_tdl_subtract = (LongTouchBtn)findViewById(R.id.btn_fr_tdl_subtract);
		btn_fr_tdl_subtract.setOnClickListener(onClickListener);
		btn_fr_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_fr_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[1] --;
				if (app._tdls[1] < 0)
				{
					app._tdls[1] = 0;
					tv_fr_cm_car_tdl.setText(app._tdls[1] + "cm");
					tv_fr_us_car_tdl.setText((int)Math.floor(app._tdls[1] / 0.0346) + "us");
				}
				else
				{
					tv_fr_cm_car_tdl.setText(app._tdls[1] + "cm");
					tv_fr_us_car_tdl.setText((int)Math.floor(app._tdls[1] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_rl_tdl_add = (LongTouchBtn)findViewById(R.id.btn_rl_tdl_add);
		btn_rl_tdl_add.setOnClickListener(onClickListener);
		btn_rl_tdl_add.setOnTouchListener(onTouchListener);
		btn_rl_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[2] ++;
				if (app._tdls[2] > TDLVALUE)
				{
					app._tdls[2] = TDLVALUE;
					tv_rl_cm_car_tdl.setText(app._tdls[2] + "cm");
					tv_rl_us_car_tdl.setText((int)Math.floor(app._tdls[2] / 0.0346) + "us");
				}
				else
				{
					tv_rl_cm_car_tdl.setText(app._tdls[2] + "cm");
					tv_rl_us_car_tdl.setText((int)Math.floor(app._tdls[2] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_rl_tdl_subtract = (LongTouchBtn)findViewById(R.id.btn_rl_tdl_subtract);
		btn_rl_tdl_subtract.setOnClickListener(onClickListener);
		btn_rl_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_rl_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[2] --;
				if (app._tdls[2] < 0)
				{
					app._tdls[2] = 0;
					tv_rl_cm_car_tdl.setText(app._tdls[2] + "cm");
					tv_rl_us_car_tdl.setText((int)Math.floor(app._tdls[2] / 0.0346) + "us");
				}
				else
				{
					tv_rl_cm_car_tdl.setText(app._tdls[2] + "cm");
					tv_rl_us_car_tdl.setText((int)Math.floor(app._tdls[2] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_rr_tdl_add = (LongTouchBtn)findViewById(R.id.btn_rr_tdl_add);
		btn_rr_tdl_add.setOnClickListener(onClickListener);
		btn_rr_tdl_add.setOnTouchListener(onTouchListener);
		btn_rr_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[3] ++;
				if (app._tdls[3] > TDLVALUE)
				{
					app._tdls[3] = TDLVALUE;
					tv_rr_cm_car_tdl.setText(app._tdls[3] + "cm");
					tv_rr_us_car_tdl.setText((int)Math.floor(app._tdls[3] / 0.0346) + "us");
				}
				else
				{
					tv_rr_cm_car_tdl.setText(app._tdls[3] + "cm");
					tv_rr_us_car_tdl.setText((int)Math.floor(app._tdls[3] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_rr_tdl_subtract = (LongTouchBtn)findViewById(R.id.btn_rr_tdl_subtract);
		btn_rr_tdl_subtract.setOnClickListener(onClickListener);
		btn_rr_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_rr_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[3] --;
				if (app._tdls[3] < 0)
				{
					app._tdls[3] = 0;
					tv_rr_cm_car_tdl.setText(app._tdls[3] + "cm");
					tv_rr_us_car_tdl.setText((int)Math.floor(app._tdls[3] / 0.0346) + "us");
				}
				else
				{
					tv_rr_cm_car_tdl.setText(app._tdls[3] + "cm");
					tv_rr_us_car_tdl.setText((int)Math.floor(app._tdls[3] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_subw_tdl_add = (LongTouchBtn)findViewById(R.id.btn_subw_tdl_add);
		btn_subw_tdl_add.setOnClickListener(onClickListener);
		btn_subw_tdl_add.setOnTouchListener(onTouchListener);
		btn_subw_tdl_add.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[4] ++;
				if (app._tdls[4] > TDLVALUE)
				{
					app._tdls[4] = TDLVALUE;
					tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
					tv_subw_us_car_tdl.setText((int)Math.floor(app._tdls[4] / 0.0346) + "us");
				}
				else
				{
					tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
					tv_subw_us_car_tdl.setText((int)Math.floor(app._tdls[4] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		btn_subw_tdl_subtract = (LongTouchBtn)findViewById(R.id.btn_subw_tdl_subtract);
		btn_subw_tdl_subtract.setOnClickListener(onClickListener);
		btn_subw_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_subw_tdl_subtract.setOnLongTouchListener(new LongTouchBtn.LongTouchListener()
		{
			@Override
			public void onLongTouch()
			{
				app._tdls[4] --;
				if (app._tdls[4] < 0)
				{
					app._tdls[4] = 0;
					tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
					tv_subw_us_car_tdl.setText((int)Math.floor(app._tdls[4] / 0.0346) + "us");
				}
				else
				{
					tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
					tv_subw_us_car_tdl.setText((int)Math.floor(app._tdls[4] / 0.0346) + "us");
				}
			}
		}, SLEEPTIME);

		// The reset button shares onClickListener, which acts only on this id; the step buttons
		// reach it too but match no case there.
		btn_reset_tdl_car = (Button)findViewById(R.id.btn_reset_car);
		btn_reset_tdl_car.setOnClickListener(onClickListener);

		// Runs last so that every label is already bound before it is filled from _tdls.
		load();
	}

	//long touch+ & long touch-
	private void mLongTouch(int i, String route, TextView textView1, TextView textView2)
	{
		// Works on its own copy i, so _tdls is not changed. Only the upper bound is checked here
		// before the labels are set; send separately clamps to 0..TDLVALUE before building the
		// frame.
		switch (btnID)
		{
			case 0:
				i += 1;
				break;
			case 1:
				i -= 1;
				break;
		}
		if (i > TDLVALUE)
		{
			i = TDLVALUE;
			send(route, i);
			textView1.setText(i + "cm");
			textView2.setText((int)Math.floor(i / 0.0346) + "us");
		}
		else
		{
			send(route, i);
			textView1.setText(i + "cm");
			textView2.setText((int)Math.floor(i / 0.0346) + "us");
		}
	}

	/**
	 * Dispatches clicks by view id; only the reset button has a case.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.btn_reset_car:
					// true only when every channel is already 0
					boolean allZero = true;

					// All five channels are scanned first, so pressing reset when every channel is
					// already 0 sends nothing.
					for (int i = 0; i < 5; i ++)
					{
						if (app._tdls[i] != 0)
						{
							allZero = false;
						}
					}
					if (!allZero)
					{
						// Builds route strings "00" to "04" from the index, matching the
						// per-button routes in onTouchListener. Each channel is sent a zero frame
						// and its stored value is cleared, then load redraws all ten labels.
						for (int i = 0; i < 5; i ++)
						{
							send("0" + i, 0);
							app._tdls[i] = 0;
						}
						load();
					}
					break;
			}
		}
	};

	LongTouchBtn.LongTouchListener longTouchListener = new LongTouchBtn.LongTouchListener()
	{

		@Override
		public void onLongTouch()
		{

		}
	};

	/**
	 * Fires on every touch event, but only ACTION_UP on a step button sends anything. The value
	 * sent is the stored value plus or minus one, and this listener does not write _tdls itself.
	 * Example: with _tdls[2] at 50, lifting off the rear-left plus button sends 51 on route "02".
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			switch (view.getId())
			{
				case R.id.btn_fl_tdl_add:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("00", app._tdls[0] + 1);
					}
					break;
				case R.id.btn_fl_tdl_subtract:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("00", app._tdls[0] - 1);
					}
					break;
				case R.id.btn_fr_tdl_add:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("01", app._tdls[1] + 1);
					}
					break;
				case R.id.btn_fr_tdl_subtract:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("01", app._tdls[1] - 1);
					}
					break;
				case R.id.btn_rl_tdl_add:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("02", app._tdls[2] + 1);
					}
					break;
				case R.id.btn_rl_tdl_subtract:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("02", app._tdls[2] - 1);
					}
					break;
				case R.id.btn_rr_tdl_add:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("03", app._tdls[3] + 1);
					}
					break;
				case R.id.btn_rr_tdl_subtract:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("03", app._tdls[3] - 1);
					}
					break;
				case R.id.btn_subw_tdl_add:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("04", app._tdls[4] + 1);
					}
					break;
				case R.id.btn_subw_tdl_subtract:
					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						send("04", app._tdls[4] - 1);
					}
					break;
			}
			// Returning false leaves the event unconsumed, so the view's own onTouchEvent still
			// runs and its click handling is not blocked.
			return false;
		}
	};

	/**
	 * Rebuilds all ten labels from _tdls using the same cm and us formulas as the handlers. It is
	 * called at the end of onCreate and after a reset.
	 */
	private void load()
	{
		tv_fl_cm_car_tdl.setText(app._tdls[0] + "cm");
		tv_fl_us_car_tdl.setText(((int) Math.floor(app._tdls[0] / 0.0346) + "us"));
		tv_fr_cm_car_tdl.setText(app._tdls[1] + "cm");
		tv_fr_us_car_tdl.setText(((int) Math.floor(app._tdls[1] / 0.0346) + "us"));
		tv_rl_cm_car_tdl.setText(app._tdls[2] + "cm");
		tv_rl_us_car_tdl.setText(((int) Math.floor(app._tdls[2] / 0.0346) + "us"));
		tv_rr_cm_car_tdl.setText(app._tdls[3] + "cm");
		tv_rr_us_car_tdl.setText(((int) Math.floor(app._tdls[3] / 0.0346) + "us"));
		tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
		tv_subw_us_car_tdl.setText(((int) Math.floor(app._tdls[4] / 0.0346) + "us"));
	}

	private void send(String route, int value)
	{
		// Clamps the value to 0..TDLVALUE, so a minus-one lift at 0 goes out as 0, and 421 goes
		// out as 420.
		value = value <= 0 ? 0 : value;
		value = value >= TDLVALUE ? TDLVALUE : value;

		// Builds the frame as a hex string: "AA", the two-character route, "0600", the value as
		// four bytes lowest first, then "BB", and converts it to bytes. Example: 300 is 0x012C, so
		// the array given to Bytes2Hex is {0x2C, 0x01, 0x00, 0x00}.
		sendData(TransUtils.hexStringToBytes("AA" + route + "0600" + TransUtils.Bytes2Hex(new byte[] { (byte)(value & 255), (byte)(value >> 8 & 255), (byte)(value >> 16 & 255), (byte)(value >> 24 & 255), },4) + "BB"));
	}

//	发送指令
	private void sendData(byte[] texts)
	{
		// Bytes go straight to the manager that App holds as bt20Manager, and no result is checked
		// here.
		app.bt20Manager.writeByteMessage(texts);
	}

	/**
	 * Calling finish and then returning true stops the framework from also handling the back key;
	 * every other key falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//返回键被按下
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d("MY_LOG_TAG", "终结此页面");
			finish();
			return true;
		}
		//继续执行父类其他点击事件
		return super.onKeyDown(keyCode, event);
	}
}
