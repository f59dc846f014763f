/*
 * Edits one brewing pause: a temperature, a duration and an end-of-pause switch, all seeded from
 * the fragment's tag. onCreateDialog parses the tag, scales fonts from intent extras, builds two
 * rows of four step buttons through MainActivity.getBtn10, and wires click and editor listeners
 * that read the fields, change one value and call ControlValue to clamp and redisplay. On OK,
 * onClick rereads both fields, clamps them, maps the switch to 0 or 1 and hands the truncated
 * integers to BeerActivity.okClickedPause. onDestroyView drops the fragment from the shared
 * MainActivity.mForms list.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class CustomDialogPause extends DialogFragment implements DialogInterface.OnClickListener {
    private View form = null;   //работать только с одной формой
    public String NameParam;
    String myTag;
    String Value;
    
    /**
     * Working copies of the pause values, rewritten from the edit fields before each change;
     * ValueCheck is 0 when the switch is on and 1 when it is off, both on load and on OK.
     */
    double ValueTemp;
    double ValueTime;
    double ValueCheck;
    
    double ValueAdd;    //приращение
    double ValueDivide; //коэфициент для перевода входного значения
    double ValueMax = 0;
    double ValueMin = 0;
    EditText EditValueTemp;
    EditText EditValueTime;
    Button[] btnsTemp = new Button[4];
    Button[] btnsTime = new Button[4];
    boolean ValueEnd = false;

    SwitchCompat swithEndPause;


    /**
     * Every button, editor action and the OK handler pass through here, so the limits hold
     * whatever changed a value; both fields are rewritten even if only one moved, e.g. time 245
     * plus 10 gives 255, stored and shown as 250.
     */
    public void ControlValue(){
        //Ограничение температуры 0..100 и времени 0..250
        if (ValueTemp <0) {ValueTemp =0;}
        if (ValueTime <0) {ValueTime =0;}
        if (ValueTemp >100) {ValueTemp =100;}
        if (ValueTime >250) {ValueTime =250;}

        // Выводим значения в поля ввода
            EditValueTime.setText(MainActivity.MyFormat(ValueTime,0));
            EditValueTemp.setText(MainActivity.MyFormat(ValueTemp,1));
    }

    // Интерфейс слушателя выбора элемента
    public interface OnLinkItemSelectedListener {
        public void onItemSelected(String str);
    }

    // Реализуем метод переопреденного диалога
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); // создаем диалоговое окно
        // The inflated root is a ScrollView, so font scaling and getBtn10 work on its first child,
        // where the fields live.
        ScrollView form_ll = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_pause, null, false); // здесь мы подключаем xml-разметку к лекйаут-файлу с нашими полями
        LinearLayout FirstChileform = (LinearLayout) form_ll.getChildAt(0);
        //Выставляю результирующий размер шрифтов
        int fontOriginal = getActivity().getIntent().getIntExtra("fontProc", 100);     //Получаем значение процента шрифта
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);       //Получаем первоначальное значение ширины окна
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
                  // Получаем значение ширины окна в пикселях
        int fontResult = (fontOriginal * wPixels) / wOriginal;        //Определяем новое(пересєитанное) значение шрифта
        // At exactly 100 the layout already has the wanted size, so scaling is skipped.
        if (fontResult != 100) {MainActivity.setFontProc(FirstChileform, fontResult);}
        form = form_ll;     //Запоминаем форму

        try {
            // The padding guarantees indexes 1 to 3 exist: a bare tag such as "Pause" yields
            // temperature 0, time 0 and check 0, while a tag "Pause;65;30;1" uses its own fields
            // and the zeros are ignored.
            myTag = getTag() + ";0;0;0;0;0;0";   //заглушка на дополнительные параметры
            String delims = "[;]";
            String[] idsValue = myTag.split(delims);

            NameParam = idsValue[0];
            ValueTemp = MainActivity.MyValue(idsValue[1]);
            ValueTime = MainActivity.MyValue(idsValue[2]);
            ValueCheck = MainActivity.MyValue(idsValue[3]);

            ValueAdd = 1;    //приращение
            ValueMin = 0;
            ValueMax = 100;
            //Кнопки и поля ввода температуры и времени
            EditValueTemp = MainActivity.getBtn10(FirstChileform, R.id.editTemp, R.string.textTemperaturePause, btnsTemp);
            EditValueTime = MainActivity.getBtn10(FirstChileform, R.id.editTime, R.string.textTimePause, btnsTime);


            // Выводим значения в поля ввода
                EditValueTemp.setText(MainActivity.MyFormat(ValueTemp,1));
                EditValueTime.setText(MainActivity.MyFormat(ValueTime,0));
            swithEndPause = form.findViewById(R.id.switchEndPause);
            // Checked means ValueCheck 0, the same mapping onClick writes back.
            swithEndPause.setChecked(ValueCheck==0);

        } catch (Exception ex) {
            ex.printStackTrace();       //Если был сбой, то выводим это в лог
        }
        //обработчик
        View.OnClickListener listener = view -> {
            //читаю уже имеющиеся значения

            ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
            ValueTime = MainActivity.MyValue(EditValueTime.getText().toString());
            // Step is ValueAdd (1) or ten times it, e.g. temperature 95 with +10 gives 105,
            // clamped to 100.
            switch (view.getId()) {
                case R.id.btnPlus:
                    ValueTemp += ValueAdd;
                    break;
                case R.id.btnPlus10:
                    ValueTemp += 10*ValueAdd;
                    break;
                case R.id.btnMinus:
                    ValueTemp -= ValueAdd;
                    break;
                case R.id.btnMinus10:
                    ValueTemp -= 10*ValueAdd;
                    break;
            }
            ControlValue();
        };
        View.OnClickListener listener1 = view -> {
            //читаю уже имеющиеся значения
            ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
            ValueTime = MainActivity.MyValue(EditValueTime.getText().toString());
            switch (view.getId()) {
                case R.id.btnPlus:
                    ValueTime += ValueAdd;
                    break;
                case R.id.btnPlus10:
                    ValueTime += 10*ValueAdd;
                    break;
                case R.id.btnMinus:
                    ValueTime -= ValueAdd;
                    break;
                case R.id.btnMinus10:
                    ValueTime -= 10*ValueAdd;
                    break;
            }
            ControlValue();
        };


        //Назначение обработчиков
        for (int i = 0; i < 4; i++) {
            btnsTemp[i].setOnClickListener(listener);
            btnsTime[i].setOnClickListener(listener1);
        }

        //Окончание ввода
        TextView.OnEditorActionListener listener2 = (v, actionId, event) -> {
            int id = v.getId();
            // The field is reread only when the editor view's id is R.id.editVal; otherwise
            // ControlValue just redisplays the stored values.
            if (id==R.id.editVal) {
                //читаю уже имеющиеся значения
                ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
            }
            // Управляем всеми значениями
            ControlValue();
            return true;

        };
        TextView.OnEditorActionListener listener3 = (v, actionId, event) -> {
            int id = v.getId();
            if (id==R.id.editVal) {
                //читаю уже имеющиеся значения
                ValueTime = MainActivity.MyValue(EditValueTime.getText().toString());
            }
            // Управляем всеми значениями
            ControlValue();
            return true;

        };
        EditValueTime.setOnEditorActionListener(listener3);
        EditValueTemp.setOnEditorActionListener(listener2);

        // Кнопка "OK"
        return builder.setTitle(NameParam)
                .setView(form) // присваиваем собранный вид
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }


    // Обработчики событий

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reread here because typed text may not have gone through an editor action yet.
        ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
        ValueTime = MainActivity.MyValue(EditValueTime.getText().toString());  //получить перед выходом все выведенные данные в форме
        // Управляем всеми значениями
        ControlValue();

        if (swithEndPause.isChecked()) {
            ValueCheck = 0;
        } else {
            ValueCheck = 1;
        }

        ((BeerActivity) getActivity()).okClickedPause((int) ValueTemp, (int) ValueTime, (int) ValueCheck);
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
        // Keeps the shared form list from holding this fragment once its view is gone.
        MainActivity.mForms.remove(this);
    }


}
