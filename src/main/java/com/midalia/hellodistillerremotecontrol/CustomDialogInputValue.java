package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Dialog for editing one number. Its inputs come from the host activity's intent extras. On OK the
 * result goes back as an int through the host's okClickedI.
 */
public class CustomDialogInputValue extends DialogFragment implements DialogInterface.OnClickListener{
    private View form = null;   //работать только с одной формой
    public String NameParam;
    String myTag;
    String Value;
    String NameValue;
    double ValueVal;  //выходной параметр
    double ValueAdd;  //приращение
    double ValueDivide;   //коэфициент для перевода входного значения
    double ValueMax = 0;      //Если Min и Max =0, то нет контроля предельных значений
    double ValueMin = 0;
    EditText ValueBox;
    Button[] btnVal = new Button[4];

    /**
     * Clamping is on when either limit is non-zero, and then both limits apply. With Min 0 and Max
     * 50, -3 becomes 0, so setting only Max also sets a floor of 0.
     */
    public void ControlValue(){
        if ((ValueMin !=0) || (ValueMax !=0)) {
            if (ValueVal < ValueMin) {ValueVal=ValueMin;}
            if (ValueVal > ValueMax) {ValueVal=ValueMax;}
        }
        // Выводим значение в поле ввода
        ValueBox.setText(MainActivity.MyFormatA(ValueVal, ValueDivide));
    }

    // Интерфейс слушателя выбора элемента
    public interface OnLinkItemSelectedListener {
        public void onItemSelected(String str);
    }

    // Реализуем метод переопреденного диалога
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); // создаем диалоговое окно
        LinearLayout form_ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.input_value, null, false); // здесь мы подключаем xml-разметку к лекйаут-файлу с нашими полями

        //Выставляю результирующий размер шрифтов
        int fontOriginal = getActivity().getIntent().getIntExtra("fontProc", 100);     //Получаем значение процента шрифта
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);       //Получаем первоначальное значение ширины окна
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);              //Получаем значение ширины окна в пикселях
        // Scales the font percent by current width against original width: 100 * 720 / 480 = 150.
        // This is integer division outside the try, so wOriginal must not be 0.
        int fontResult = (fontOriginal * wPixels) / wOriginal;        //Определяем новое(пересєитанное) значение шрифта
        if (fontResult != 100) {MainActivity.setFontProc(form_ll, fontResult);}
        form = form_ll;     //Запоминаем форму

        try {
            myTag = getTag();
            NameParam = myTag;
            Value = getActivity().getIntent().getStringExtra("Value");
            NameValue = getActivity().getIntent().getStringExtra("NameValue");
            ValueVal = getActivity().getIntent().getDoubleExtra("ValueVal", 0);
            ValueAdd = getActivity().getIntent().getDoubleExtra("ValueAdd", 0);
            ValueDivide = getActivity().getIntent().getDoubleExtra("ValueDivide", 0);
            ValueMin = getActivity().getIntent().getDoubleExtra("ValueMin", 0);  //мин ограничение
            ValueMax = getActivity().getIntent().getDoubleExtra("ValueMax", 0);    //макс
            // A missing divisor arrives as 0. Anything this close to zero is treated as 1, so the
            // division below and the multiplication on OK change nothing.
            if (Math.abs(ValueDivide) <= 1E-4) {
                ValueDivide = 1;
            }
            // The value arrives in raw units and is edited scaled: raw 235 with divisor 10 is
            // shown and stepped as 23.5.
            ValueVal = ValueVal / ValueDivide;

            ValueBox = MainActivity.getBtn10(form_ll, 0, 0, btnVal);

            // Выводим значение в поле ввода
            ValueBox.setText(MainActivity.MyFormatA(ValueVal, ValueDivide));
        } catch (Exception ex) {
            ex.printStackTrace();       //Если был сбой, то выводим это в лог
        }
        //обработчик
        View.OnClickListener listener = view -> {
            // Увеличиваем значение с помощью кнопки увеличения +
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) + ValueAdd;
            // Each step starts from the box text, not ValueVal, so a typed but unconfirmed number
            // is the base. ControlValue then clamps it and writes it back.
            ControlValue();
        };
        View.OnClickListener listener1 = view -> {
            // Уменьшаем значение с помощью кнопки уменьшения -
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) - ValueAdd;
            ControlValue();
        };
        View.OnClickListener listener2 = view -> {
            // Увеличиваем значение с помощью кнопки увеличения +10
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) + ValueAdd * 10;
            ControlValue();
        };
        View.OnClickListener listener3 = view -> {
            // Уменьшаем значение с помощью кнопки уменьшения -10
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) - ValueAdd * 10;
            ControlValue();
        };

        //Назначение обработчиков
        btnVal[MainActivity.bPlus].setOnClickListener(listener);
        btnVal[MainActivity.bMinus].setOnClickListener(listener1);
        btnVal[MainActivity.bPlus10].setOnClickListener(listener2);
        btnVal[MainActivity.bMinus10].setOnClickListener(listener3);

        TextView.OnEditorActionListener listener4 = (v, actionId, event) -> {
            // Получаем введённое значение
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString());
            // Управляем всеми значениями
            ControlValue();
            return true;
        };
        ValueBox.setOnEditorActionListener(listener4);

        // Кнопка "OK"
         return builder.setMessage(NameParam)
                .setView(form) // присваиваем собранный вид
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // Обработчики событий

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // Re-read the box, because OK may be pressed without confirming the typed entry.
            ValueVal = MainActivity.MyValue(ValueBox.getText().toString());
            // Управляем всеми значениями
            ControlValue();

            ValueVal = ValueVal * ValueDivide;

            // Back to raw units, rounded to the nearest: 23.46 * 10 = 234.6 gives 235.
            int scale = (int) Math.round(ValueVal);
            String Vs = "" + scale;
            // The host is picked by a substring of its uppercased toString, which by default
            // begins with the class name. A host matching none of the names gets no result.
            String ms = getActivity().toString().toUpperCase(Locale.ROOT);
            // Выбираем активность по имени её класса
            Intent intent = new Intent();
            intent.putExtra("Value", Vs);
            // Sent as an int, although the incoming ValueVal extra was read as a double.
            intent.putExtra("ValueVal", scale);
            intent.putExtra("NameValue", NameValue);
            if (ms.contains("BEERACTIVITY")) {
                ((BeerActivity) getActivity()).okClickedI(intent);
            }
            if (ms.contains("DISTILLATIONACTIVITY")) {
                ((DistillationActivity) getActivity()).okClickedI(intent);
            }
            if (ms.contains("DISTILLATIONACTIVFRAC")) {
                ((DistillationActivFrac) getActivity()).okClickedI(intent);
            }
            if (ms.contains("HLDACTIVITY")) {
                ((HLDActivity) getActivity()).okClickedI(intent);
            }
            if (ms.contains("NBKACTIVITY")) {
                ((NBKActivity) getActivity()).okClickedI(intent);
            }
            if (ms.contains("POWERTERMACTIVITY")) {
                ((PowerTermActivity) getActivity()).okClickedI(intent);
            }
            if (ms.contains("RECTIFICATIONACTIVITY")) {
                ((RectificationActivity) getActivity()).okClickedI(intent);
            }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {   //Убрать форму из списка
        super.onDestroyView();
        // On teardown the dialog takes itself out of MainActivity.mForms.
        MainActivity.mForms.remove(this);
    }
}
