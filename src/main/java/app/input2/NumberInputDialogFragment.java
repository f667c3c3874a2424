/*
 * A keypad dialog for a number of the form tens, units, point, tenths, so 0.0 to 99.9, labelled
 * with the length unit symbol from Localizer. Each button handler changes the three digit fields
 * and the point flag and then calls refreshDisplay, which repaints entered parts in the normal
 * color and unset ones as a gray 0. OK runs submitValue, which fills unset digits with 0, builds
 * the double, hands it to the listener and dismisses. The listener comes from setListener or from
 * a host context implementing the interface, and onDetach drops it and every button listener.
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
import androidx.fragment.app.DialogFragment;

import app.common.Localizer;
import app.input.TouchFeedbackListener;

import jp.co.mivavio.piyolog.R;

public class NumberInputDialogFragment extends DialogFragment
{
    /**
     * Called on OK with the composed value, but only when at least one digit or the point was
     * entered.
     */
    public interface OnNumberConfirmedListener
    {
        void onNumberConfirmed(double value);
    }


    public static NumberInputDialogFragment newInstance()
    {
        return new NumberInputDialogFragment();
    }


    /**
     * A host implementing the interface overrides a listener given earlier through setListener.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnNumberConfirmedListener) {
            listener = (OnNumberConfirmedListener)context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_input_chest2_dialog, container, false);

        tensView = (TextView)view.findViewById(R.id.number_text_view2);
        unitsView = (TextView)view.findViewById(R.id.number_text_view3);
        tenthsView = (TextView)view.findViewById(R.id.number_text_view4);
        pointView = (TextView)view.findViewById(R.id.point_text_view);

        digitButton0 = (Button)view.findViewById(R.id.number_button0);
        digitButton1 = (Button)view.findViewById(R.id.number_button1);
        digitButton2 = (Button)view.findViewById(R.id.number_button2);
        digitButton3 = (Button)view.findViewById(R.id.number_button3);
        digitButton4 = (Button)view.findViewById(R.id.number_button4);
        digitButton5 = (Button)view.findViewById(R.id.number_button5);
        digitButton6 = (Button)view.findViewById(R.id.number_button6);
        digitButton7 = (Button)view.findViewById(R.id.number_button7);
        digitButton8 = (Button)view.findViewById(R.id.number_button8);
        digitButton9 = (Button)view.findViewById(R.id.number_button9);
        clearButton =  (Button)view.findViewById(R.id.clear_button);
        pointButton =  (Button)view.findViewById(R.id.point_button);
        okButton =     (Button)view.findViewById(R.id.ok_button);

        TextView heightUnitTextView = (TextView)view.findViewById(R.id.height_unit_text_view);

        digitButton0.setOnTouchListener(new TouchFeedbackListener());
        digitButton0.setOnClickListener(digitClickListener(0));

        digitButton1.setOnTouchListener(new TouchFeedbackListener());
        digitButton1.setOnClickListener(digitClickListener(1));

        digitButton2.setOnTouchListener(new TouchFeedbackListener());
        digitButton2.setOnClickListener(digitClickListener(2));

        digitButton3.setOnTouchListener(new TouchFeedbackListener());
        digitButton3.setOnClickListener(digitClickListener(3));

        digitButton4.setOnTouchListener(new TouchFeedbackListener());
        digitButton4.setOnClickListener(digitClickListener(4));

        digitButton5.setOnTouchListener(new TouchFeedbackListener());
        digitButton5.setOnClickListener(digitClickListener(5));

        digitButton6.setOnTouchListener(new TouchFeedbackListener());
        digitButton6.setOnClickListener(digitClickListener(6));

        digitButton7.setOnTouchListener(new TouchFeedbackListener());
        digitButton7.setOnClickListener(digitClickListener(7));

        digitButton8.setOnTouchListener(new TouchFeedbackListener());
        digitButton8.setOnClickListener(digitClickListener(8));

        digitButton9.setOnTouchListener(new TouchFeedbackListener());
        digitButton9.setOnClickListener(digitClickListener(9));

        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reset();
            }
        });


        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enterPoint();
            }
        });

        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitValue();
            }
        });

        heightUnitTextView.setText(Localizer.getInstance().getLengthUnitSymbol());

        return view;
    }


    /**
     * A listener given through setListener is lost here; only a host implementing the interface
     * gets one back on the next attach.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
        digitButton0.setOnTouchListener(null);
        digitButton0.setOnClickListener(null);
        digitButton1.setOnTouchListener(null);
        digitButton1.setOnClickListener(null);
        digitButton2.setOnTouchListener(null);
        digitButton2.setOnClickListener(null);
        digitButton3.setOnTouchListener(null);
        digitButton3.setOnClickListener(null);
        digitButton4.setOnTouchListener(null);
        digitButton4.setOnClickListener(null);
        digitButton5.setOnTouchListener(null);
        digitButton5.setOnClickListener(null);
        digitButton6.setOnTouchListener(null);
        digitButton6.setOnClickListener(null);
        digitButton7.setOnTouchListener(null);
        digitButton7.setOnClickListener(null);
        digitButton8.setOnTouchListener(null);
        digitButton8.setOnClickListener(null);
        digitButton9.setOnTouchListener(null);
        digitButton9.setOnClickListener(null);
        clearButton.setOnTouchListener(null);
        clearButton.setOnClickListener(null);
        pointButton.setOnTouchListener(null);
        pointButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return super.onCreateDialog(savedInstanceState);
    }


    public
    void setListener(OnNumberConfirmedListener listener)
    {
        this.listener = listener;
    }

    
    /**
     * Returns to the empty opening state, so an OK with no new input then dismisses without a
     * callback.
     */
    private
    void reset()
    {
        tensDigit = units = tenths = -1;
        pointEntered = false;
        refreshDisplay();
    }

    
    /**
     * Builds one click listener per keypad button, each capturing its own digit value.
     */
    private
    View.OnClickListener digitClickListener(final int value)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                appendDigit(value);
            }
        };
    }


    // fills units first, then shifts into tens, then the tenths after the point
    private
    void appendDigit(int value)
    {
        // Trace for 1, 2, 5: units becomes 1; then tens 1 and units 2, i.e. 12; then the point
        // turns on and tenths becomes 5, giving 12.5. Further digits keep replacing tenths, so at
        // most three digits count.
        if (units == -1)
        {
            units = value;
        }
        else if (tensDigit == -1)
        {
            tensDigit = units;
            units = value;
        }
        else
        {
            // A third digit implies the decimal point, since there is no hundreds place.
            pointEntered = true;
            tenths = value;
        }
        refreshDisplay();
    }


    private
    void submitValue()
    {
        // Nothing typed means close without calling the listener; pressing only the point sets
        // units to 0, so that case still reports 0.0.
        if (units == -1)
        {
            dismiss();
            return;
        }

        // Unset tens and tenths count as zero, e.g. only 7 typed gives 0 * 10 + 7 + 0 * 0.1 = 7.0.
        if (tensDigit == -1) tensDigit = 0;
        if (tenths == -1) tenths = 0;

        double value =
                ((double)tensDigit)     * 10.0 +
                ((double)units)         * 1.0 +
                ((double)tenths)        * 0.1;

        if (listener != null)
        {
            listener.onNumberConfirmed(value);
        }
        dismiss();
    }
    
    
    /**
     * Ignored once the point is on. Filling unset units and tens with 0 sends the next digit into
     * the tenths branch of appendDigit, e.g. 3, point, 5 gives 3.5, and pressing the point first
     * then 5 gives 0.5.
     */
    private
    void enterPoint()
    {
        if (pointEntered) return;
        if (units == -1) units = 0;
        if (tensDigit == -1) tensDigit = 0;

        pointEntered = true;
        refreshDisplay();
    }


    /**
     * Each place shows its digit in the black_white color, or a light gray 0 while unset; the
     * point stays gray until pointEntered is set.
     */
    private
    void refreshDisplay()
    {
        if (tensDigit == -1)
        {
            tensView.setText("0");
            tensView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else
        {
            tensView.setText(String.format("%d", tensDigit));
            tensView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (units == -1)
        {
            unitsView.setText("0");
            unitsView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else
        {
            unitsView.setText(String.format("%d", units));
            unitsView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (tenths == -1)
        {
            tenthsView.setText("0");
            tenthsView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else
        {
            tenthsView.setText(String.format("%d", tenths));
            tenthsView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (!pointEntered)
        {
            pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else
        {
            pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
    }


    private OnNumberConfirmedListener listener;


    // -1 means the digit has not been entered yet
    private int tensDigit   = -1;
    private int units       = -1;
    private int tenths      = -1;
    /**
     * Set by the point button or by a third digit; it only changes how the point is drawn and
     * whether a second point press does anything.
     */
    private boolean pointEntered = false;

    private TextView tensView;
    private TextView unitsView;
    private TextView tenthsView;
    private TextView pointView;

    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private Button clearButton;
    private Button pointButton;
    private Button okButton;
}
