/*
 * Lets the user pick a target temperature on a Thermograph slider and shows the live probe reading
 * beside it. Every temperature is held in Fahrenheit, and maxTemp, minTemp, tempVal and actualTemp
 * convert to Celsius through ToolUtils only when the unit is not Fahrenheit. The setters must run
 * before onCreateView, which builds the view from them. Afterwards, onSeek and updateUi keep the
 * view current. The Set and Back buttons report through the okListener and cancelListener
 * inherited from DlgStyleFragment, and the caller then reads getTempVal in the display unit.
 */
package co.valdadex.zuweie.smokemachine20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.widget.Thermograph;

public class SetTempFragment extends DlgStyleFragment implements Thermograph.OnSeekListener {

    Thermograph thermograph;
    TextView temp_tx;
    TextView unit_tx;
    TextView title;
    ImageView smoke_icon;
    Button set_btn;
    Button back_btn;
    Button circle_close_btn;
    Button question_btn;

    /**
     * Slider bounds in Fahrenheit. With the defaults, the seek range is 320 - 32 = 288 degrees.
     */
    int max_f_temp = 320;
    int min_f_temp = 32;
    /**
     * Number of scale labels. It is re-applied in both unit branches because the bounds change
     * there.
     */
    int scale_txnum = 8;
    boolean showHelpBtn = false;


    /**
     * Read only in onCreateView, so calling setEnable after the view exists does not change the
     * slider.
     */
    boolean enable = true;
    int temp_unit = Thermograph.TEMP_UNIT_C;
    /**
     * A Thermograph theme picks the probe whose reading is shown, plus the matching colour and
     * icon. Any other value leaves both unchanged.
     */
    int mode;

    View help_c;
    View foot_c;

    /**
     * The chosen target and the current reading, both in Fahrenheit. onSeek overwrites tempfval
     * each time the slider moves.
     */
    Integer tempfval = new Integer(320);
    Integer actual_ftemp = new Integer(75);

    /**
     * Applied only once in onCreateView. The help buttons later replace the title with fixed text.
     */
    String stitle;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUnit(int unit) {
        temp_unit = unit;
    }

    public int getUnit() {
        return temp_unit;
    }


    /**
     * Only TEMP_UNIT_F counts as Fahrenheit, so every other unit value takes the Celsius path.
     */
    public boolean isUnitF() {
        return temp_unit == Thermograph.TEMP_UNIT_F;
    }

    public void setTitle(String stitle) {
        this.stitle = stitle;
    }

    public void setShowHelp(boolean showhelp) {
        showHelpBtn = showhelp;
    }

    public void setMaxFtemp(int f) {
        max_f_temp = f;
    }

    public void setMinFtemp(int f) {
        min_f_temp = f;
    }

    /**
     * Converts the stored Fahrenheit bound into the display unit, and minTemp below does the same.
     * These two values are what the Thermograph receives as its range.
     */
    public int maxTemp() {
        return isUnitF() ? max_f_temp : ToolUtils.temp_f2c(max_f_temp);
    }

    public int minTemp() {
        return isUnitF() ? min_f_temp : ToolUtils.temp_f2c(min_f_temp);
    }

    /**
     * The current target in the display unit. The text field and the slider both take it from
     * here.
     */
    public int tempVal() {
        return isUnitF() ? tempfval : ToolUtils.temp_f2c(tempfval);
    }

    public int actualTemp() {
        return isUnitF() ? actual_ftemp : ToolUtils.temp_f2c(actual_ftemp);
    }


    @Override
    public void updateUi() {

        // A rescale happens only when the unit reported by ReceiveData differs from the cached
        // one. Otherwise the bounds and value stay untouched, and only the probe reading below is
        // refreshed.
        if (temp_unit != ReceiveData.getCurrentData().getTemperatureUnit()) {
            temp_unit = ReceiveData.getCurrentData().getTemperatureUnit();
            if (temp_unit == Thermograph.TEMP_UNIT_C) {

                unit_tx.setText(R.string.temp_unit_c);
                thermograph.setTempUnit(Thermograph.TEMP_UNIT_C);
                thermograph.setMaxtemp(maxTemp());
                thermograph.setMintemp(minTemp());
                thermograph.setScaleTxNumber(scale_txnum);


                // The value is reapplied after the bounds because the range just changed units.
                // The same Fahrenheit target is now shown in Celsius.
                temp_tx.setText(String.valueOf(tempVal()));
                thermograph.setValue(tempVal());


            } else {
                unit_tx.setText(R.string.temp_unit_f);
                thermograph.setTempUnit(Thermograph.TEMP_UNIT_F);
                thermograph.setMaxtemp(maxTemp());
                thermograph.setMintemp(minTemp());
                thermograph.setScaleTxNumber(scale_txnum);

                // This branch also handles any unit that is not C. For Fahrenheit, tempfval equals
                // tempVal.
                temp_tx.setText(String.valueOf(tempfval));
                thermograph.setValue(tempVal());
            }
        }

        // The live reading follows the probe chosen by mode on every call. A mode that matches no
        // theme leaves the reading as it was.
        if (mode == Thermograph.THEME_COOK_TEMP) {
            thermograph.setActualTemp(ReceiveData.getCurrentData().getProbeTemperature());
        } else if (mode == Thermograph.THEME_PROBE1_TEMP) {
            thermograph.setActualTemp(ReceiveData.getCurrentData().getProbeTemperatureA());
        } else if (mode == Thermograph.THEME_PROBE2_TEMP) {
            thermograph.setActualTemp(ReceiveData.getCurrentData().getProbeTemperatureB());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settemp, container, false);

        // set up the layouts
        thermograph = (Thermograph) fragmentView.findViewById(R.id.temp_seek);
        // The listener, theme and unit are set before any value, so the first value is drawn with
        // the right theme.
        thermograph.setScaleTxNumber(scale_txnum);
        thermograph.setOnSeekListener(this);
        thermograph.setMainTheme(mode);
        thermograph.setTempUnit(temp_unit);
        thermograph.setActualTemp(actualTemp());
        // This runs on the UI thread about 100 ms later, after onCreateView has returned and the
        // bounds below are in place, so the value is set against the final range.
        thermograph.postDelayed(new Runnable() {
            @Override
            public void run() {
                thermograph.setValue(tempVal());
            }
        }, 100);
        thermograph.setEnabled(enable);

        temp_tx = (TextView) fragmentView.findViewById(R.id.temp_tx);
        temp_tx.setText(String.valueOf(tempVal()));

        unit_tx = (TextView) fragmentView.findViewById(R.id.temp_unit_tx);
        title = (TextView) fragmentView.findViewById(R.id.title);
        smoke_icon = (ImageView) fragmentView.findViewById(R.id.ic_smoke);
        title.setText(stitle);

        // The probe theme picks the text colour and icon. For any other mode, the layout defaults
        // stay.
        if (mode == Thermograph.THEME_COOK_TEMP) {
            temp_tx.setTextColor(getResources().getColor(R.color.cook_theme));
            smoke_icon.setImageResource(R.mipmap.ic_smoke);
        } else if (mode == Thermograph.THEME_PROBE1_TEMP) {
            temp_tx.setTextColor(getResources().getColor(R.color.p1_theme));
            smoke_icon.setImageResource(R.mipmap.ic_meat_target_temperature_green);
        } else if (mode == Thermograph.THEME_PROBE2_TEMP) {
            temp_tx.setTextColor(getResources().getColor(R.color.p2_theme));
            smoke_icon.setImageResource(R.mipmap.ic_meat_target_temperature_yellow);
        }


        question_btn = (Button) fragmentView.findViewById(R.id.question_btn);
        if (showHelpBtn) {
            question_btn.setVisibility(View.VISIBLE);
        } else {
            question_btn.setVisibility(View.GONE);
        }

        // This uses foot_c and help_c, which are assigned further down. It still works because a
        // click can only arrive after onCreateView has finished.
        question_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thermograph.setVisibility(View.GONE);
                foot_c.setVisibility(View.GONE);
                help_c.setVisibility(View.VISIBLE);

                // Only the probe themes get a help title. The cook theme keeps stitle while help
                // is showing.
                if (mode == Thermograph.THEME_PROBE1_TEMP) {
                    title.setText("Probe 1 Set-Point");
                } else if (mode == Thermograph.THEME_PROBE2_TEMP) {
                    title.setText("Probe 2 Set-point");
                }
            }
        });

        circle_close_btn = (Button) fragmentView.findViewById(R.id.close_btn);
        circle_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help_c.setVisibility(View.GONE);
                thermograph.setVisibility(View.VISIBLE);
                foot_c.setVisibility(View.VISIBLE);
                // Closing help always sets this fixed title, whatever stitle was.
                title.setText("Meat target Temperature");
            }
        });


        foot_c = fragmentView.findViewById(R.id.foot_c);
        help_c = fragmentView.findViewById(R.id.help_c);


        set_btn = (Button) fragmentView.findViewById(R.id.set_btn);
        back_btn = (Button) fragmentView.findViewById(R.id.back_btn);

        // The listener receives this fragment, so it can read getTempVal or getUnit before
        // dismissing.
        set_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onOk(SetTempFragment.this);
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onCancel(SetTempFragment.this);
            }
        });

        // set up the ui
        if (temp_unit == Thermograph.TEMP_UNIT_C) {
            // set the unit display
            unit_tx.setText(R.string.temp_unit_c);

            // set the thermograph
            thermograph.setTempUnit(Thermograph.TEMP_UNIT_C);

            // The bounds come from temp_unit, not from the Thermograph, so here they are already
            // in Celsius.
            thermograph.setMaxtemp(maxTemp());
            thermograph.setMintemp(minTemp());
            thermograph.setScaleTxNumber(scale_txnum);


        } else {
            // set the unit display
            unit_tx.setText(R.string.temp_unit_f);

            // set the thermograph
            thermograph.setTempUnit(Thermograph.TEMP_UNIT_F);

            thermograph.setMaxtemp(maxTemp());
            thermograph.setMintemp(minTemp());
            thermograph.setScaleTxNumber(scale_txnum);
        }

        return fragmentView;
    }

    /**
     * Returns the target in the current display unit, not in Fahrenheit.
     */
    public int getTempVal() {
        return tempVal();
    }

    // val is a fahrenheit value
    public void setTempfVal(int val) {
        tempfval = val;
    }

    /**
     * This is used only for the first draw in onCreateView. After that, updateUi replaces the
     * reading with ReceiveData values.
     */
    public void setActualfTemp(int val) {
        actual_ftemp = val;
    }

    @Override
    public boolean onBackPressed() {
        // A back press acts like the Back button, and returning true marks the press as handled.
        cancelListener.onCancel(this);
        return true;
    }

    @Override
    public void onSeek(float diff) {
        // Maps the slider fraction onto the Fahrenheit range, truncated to an int. For example,
        // diff 0.5 gives 32 + 288 * 0.5 = 176 °F, and the text then shows that value converted
        // when the unit is Celsius.
        tempfval = (int) (min_f_temp + (max_f_temp - min_f_temp) * diff);
        String temp_vale = String.valueOf(tempVal());
        temp_tx.setText(temp_vale);
    }


}
