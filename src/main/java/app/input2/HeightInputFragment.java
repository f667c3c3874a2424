/*
 * Turns taps on a numeric keypad into a number with at most two whole digits and one decimal,
 * shows it in three digit views and a point marker, and on OK passes it through
 * Localizer.inchesToCm before handing it to HeightListener. Each key press changes the digit
 * fields and then calls updateDisplay, which repaints only from those fields. The entered number
 * lives only in the fragment's fields and is never saved in arguments or saved state. OK, and OK
 * alone, closes the dialog.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.common.Localizer;
import app.input.TouchFeedbackListener;

import jp.co.mivavio.piyolog.R;

	public class HeightInputFragment extends androidx.fragment.app.DialogFragment {
	public interface HeightListener {
		void onHeightSelected(double height);
	}

	/**
	 * Each digit field holds 0 to 9 once entered, or -1 while empty, and together they are the
	 * tens, ones and tenths of the value, so the largest value is 99.9.
	 */
	private int tensDigit = -1;
	private int onesDigit = -1;
	private int tenthsDigit = -1;
	/**
	 * Set by the point key or by a digit that lands in the tenths; it changes the point marker's
	 * color and stops enterPoint from running twice, while enterDigit decides placement from the
	 * digit fields alone.
	 */
	private boolean pointEntered = false;
	/**
	 * Receives the converted value on submit; set by onAttach when the host implements
	 * HeightListener, or by setListener, and cleared in onDestroyView.
	 */
	private HeightListener listener;


	private TextView numberView1;
	private TextView numberView2;
	private TextView numberView3;
	private TextView pointView;

	private Button numberButton0;
	private Button numberButton1;
	private Button numberButton2;
	private Button numberButton3;
	private Button numberButton4;
	private Button numberButton5;
	private Button numberButton6;
	private Button numberButton7;
	private Button numberButton8;
	private Button numberButton9;
	private Button clearButton;
	private Button pointButton;
	private Button okButton;


	/**
	 * No arguments are stored, so each new dialog starts with every digit empty.
	 */
	public static HeightInputFragment newInstance() {
		HeightInputFragment fragment = new HeightInputFragment();
		return fragment;
	}

	/**
	 * Backs the clear key: all digits go back to empty and the point marker to gray, so the next
	 * digit lands in the ones place again.
	 */
	private void resetInput() {
		tensDigit = -1;
		onesDigit = -1;
		tenthsDigit = -1;
		pointEntered = false;
		updateDisplay();
	}

	/**
	 * Digits shift in from the right as on a calculator: 1 then 2 gives ones 1, then tens 1 and
	 * ones 2; a third digit 3 goes to the tenths, giving 12.3.
	 */
	private void enterDigit(int d) {
		if (onesDigit == -1) {
			// 1の位に入力
			onesDigit = d;
		} else if (tensDigit == -1) {
			// 同じ桁に再入力された場合は一つ前の1の位を10の位に移動して1の位は代入される
			tensDigit = onesDigit;
			onesDigit = d;
		} else {
			// 10の位がすでに入力されていたら小数点以下に入力
			pointEntered = true;
			// Once both whole digits are filled, every later digit lands here and replaces the
			// previous one, so 12.3 followed by 7 becomes 12.7.
			tenthsDigit = d;
		}
		updateDisplay();
	}

	/**
	 * Gives each of the ten keys its own listener that captures the key's digit, so all of them
	 * share enterDigit.
	 */
	private View.OnClickListener digitClickListener(final int d) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				enterDigit(d);
			}
		};
	}

	/**
	 * An empty ones digit means nothing was typed, so the dialog closes without calling the
	 * listener; otherwise empty tens and tenths are written back as 0 before the value is built.
	 */
	private void submit() {
		// ゼロの処理
		if (onesDigit == -1) {
			this.dismiss();
			return;
		}
		if (tensDigit == -1) {
			tensDigit = 0;
		}
		if (tenthsDigit == -1) {
			tenthsDigit = 0;
		}

		// For tens 1, ones 2 and tenths 3 this is 10 + 2 + 0.3 = 12.3; the listener gets the
		// result of inchesToCm for that number, not 12.3 itself.
		double inch = tensDigit*10 + onesDigit*1 + tenthsDigit*0.1;
		double v = Localizer.getInstance().inchesToCm(inch);
		if (listener != null) {
			listener.onHeightSelected(v);
		}
		this.dismiss();
	}

	/**
	 * Filling empty whole digits with 0 matters: after typing 5 the tens are still empty, so the
	 * next digit would shift 5 into the tens, but with tens set to 0 it goes to the tenths and
	 * gives 5.x.
	 */
	private void enterPoint() {
		if (pointEntered) {
			// すでに入力済み
			return;
		}
		if (onesDigit == -1) {
			onesDigit = 0;
		}
		if (tensDigit == -1) {
			tensDigit = 0;
		}

		pointEntered = true;
		updateDisplay();
	}

	/**
	 * Empty digits show a gray 0, entered ones their value in the normal color; it touches the
	 * views found in onCreateView, so it must not run before them.
	 */
	private void updateDisplay() {
		// ---- Number1
		if(tensDigit == -1) {
			// 10の位が数字未入力
			numberView1.setText("0");
			numberView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
		} else {
			numberView1.setText(String.format("%d", tensDigit));
			numberView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
		}

		// ---- Number2
		if(onesDigit == -1) {
			// 1の位が数字未入力
			numberView2.setText("0");
			numberView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
		} else {
			numberView2.setText(String.format("%d", onesDigit));
			numberView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
		}

		// ---- Number3
		if(tenthsDigit == -1) {
			// 小数点以下が数字未入力
			numberView3.setText("0");
			numberView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
		} else {
			numberView3.setText(String.format("%d", tenthsDigit));
			numberView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
		}

		// ---- Point
		if (!pointEntered) {
			pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
		} else {
			pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
		}
	}


	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// A listener passed to setListener before attaching is replaced here whenever the host
		// context implements HeightListener.
		if (context instanceof HeightListener) {
			this.listener = (HeightListener) context;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void setListener(HeightListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


		// Views are kept in fields so that updateDisplay and onDestroyView can reach them after
		// this method returns.
		View view = inflater.inflate(R.layout.fragment_input_height3_dialog, container, false);
		numberView1 = view.findViewById(R.id.number_text_view1);
		numberView2 = view.findViewById(R.id.number_text_view2);
		numberView3 = view.findViewById(R.id.number_text_view3);

		pointView = view.findViewById(R.id.point_text_view);

		
		numberButton0 = view.findViewById(R.id.number_button0);
		numberButton1 = view.findViewById(R.id.number_button1);
		numberButton2 = view.findViewById(R.id.number_button2);
		numberButton3 = view.findViewById(R.id.number_button3);
		numberButton4 = view.findViewById(R.id.number_button4);
		numberButton5 = view.findViewById(R.id.number_button5);
		numberButton6 = view.findViewById(R.id.number_button6);
		numberButton7 = view.findViewById(R.id.number_button7);
		numberButton8 = view.findViewById(R.id.number_button8);
		numberButton9 = view.findViewById(R.id.number_button9);
		clearButton = view.findViewById(R.id.clear_button);
		pointButton = view.findViewById(R.id.point_button);
		okButton = view.findViewById(R.id.ok_button);
		
		
		TextView heightUnitTextView = view.findViewById(R.id.height_unit_text_view);
		
		numberButton0.setOnTouchListener(new TouchFeedbackListener());
		numberButton0.setOnClickListener(digitClickListener(0));
		numberButton1.setOnTouchListener(new TouchFeedbackListener());
		numberButton1.setOnClickListener(digitClickListener(1));
		numberButton2.setOnTouchListener(new TouchFeedbackListener());
		numberButton2.setOnClickListener(digitClickListener(2));
		numberButton3.setOnTouchListener(new TouchFeedbackListener());
		numberButton3.setOnClickListener(digitClickListener(3));
		numberButton4.setOnTouchListener(new TouchFeedbackListener());
		numberButton4.setOnClickListener(digitClickListener(4));
		numberButton5.setOnTouchListener(new TouchFeedbackListener());
		numberButton5.setOnClickListener(digitClickListener(5));
		numberButton6.setOnTouchListener(new TouchFeedbackListener());
		numberButton6.setOnClickListener(digitClickListener(6));
		numberButton7.setOnTouchListener(new TouchFeedbackListener());
		numberButton7.setOnClickListener(digitClickListener(7));
		numberButton8.setOnTouchListener(new TouchFeedbackListener());
		numberButton8.setOnClickListener(digitClickListener(8));
		numberButton9.setOnTouchListener(new TouchFeedbackListener());
		numberButton9.setOnClickListener(digitClickListener(9));
		
		clearButton.setOnTouchListener(new TouchFeedbackListener());
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				resetInput();
			}
		});

		pointButton.setOnTouchListener(new TouchFeedbackListener());
		pointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				enterPoint();
			}
		});

		okButton.setOnTouchListener(new TouchFeedbackListener());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				submit();
			}
		});
		
		// The unit label comes from Localizer and does not depend on the digits typed.
		heightUnitTextView.setText(Localizer.getInstance().getLengthUnitSymbol());
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// With the listener and every key's handlers cleared, nothing from the old view calls back
		// into the fragment after the view is gone.
		this.listener = null;

		numberButton0.setOnTouchListener(null);
		numberButton0.setOnClickListener(null);
		numberButton1.setOnTouchListener(null);
		numberButton1.setOnClickListener(null);
		numberButton2.setOnTouchListener(null);
		numberButton2.setOnClickListener(null);
		numberButton3.setOnTouchListener(null);
		numberButton3.setOnClickListener(null);
		numberButton4.setOnTouchListener(null);
		numberButton4.setOnClickListener(null);
		numberButton5.setOnTouchListener(null);
		numberButton5.setOnClickListener(null);
		numberButton6.setOnTouchListener(null);
		numberButton6.setOnClickListener(null);
		numberButton7.setOnTouchListener(null);
		numberButton7.setOnClickListener(null);
		numberButton8.setOnTouchListener(null);
		numberButton8.setOnClickListener(null);
		numberButton9.setOnTouchListener(null);
		numberButton9.setOnClickListener(null);
		clearButton.setOnTouchListener(null);
		clearButton.setOnClickListener(null);
		pointButton.setOnTouchListener(null);
		pointButton.setOnClickListener(null);
		okButton.setOnTouchListener(null);
		okButton.setOnClickListener(null);
	}
	
    /**
     * Keeps the base dialog; its content is the view built in onCreateView.
     */
    @Override
    public Dialog onCreateDialog(final Bundle state) {
		return super.onCreateDialog(state);
	}
}
