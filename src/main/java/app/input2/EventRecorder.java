/*
 * Records new events through a chain of dialogs. start() shows TimeInputFragment, and its confirm
 * callback stores the hour, minute and chosen babies before showValueInput() picks the dialog for
 * the input type. Each value dialog's callback builds a template with newEvent() and passes it to
 * save(), which writes one copy per baby in a single Realm transaction and then reports them to
 * the Listener. The fields hour, minute and babies are filled only by the time callback and are
 * read by newEvent() and save(), so every value dialog opens only after the time is confirmed.
 */
package app.input2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.common.DateUtils;
import app.common.Localizer;
import app.input.InputType;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.EventType;
import app.model.PooAmount;
import app.model.PooColor;
import app.model.PooHardness;
import app.model.Vaccination;
import app.model.VaccinationRecord;
import app.model.VaccineGroup;

import io.realm.Realm;

/**
 * Records a new event from the home tab's menu buttons: the time dialog first, then the input
 * type's own value dialog, then one event per chosen baby is written to the store. Types without a
 * value (sleep, pee, bath, custom events...) are written as soon as the time is confirmed; a dialog
 * closed without a value records nothing.
 */
public class EventRecorder {

    /**
     * onEventsRecorded gets the per-baby copies that were written, not the templates. Two babies
     * with PEE_POO give four events. onSonicThermoSelected is passed on unchanged from the time
     * dialog.
     */
    public interface Listener {
        void onEventsRecorded(List<BabyEvent> events);
        void onSonicThermoSelected();
    }

    /**
     * These are fixed for the recorder's life. date supplies only the day; the time of day comes
     * from the dialog.
     */
    private final Context context;
    private final FragmentManager fragmentManager;
    private final InputType inputType;
    private final Date date;
    private final String babyId;
    private final Listener listener;

    /**
     * hour and minute are set only by onTimeConfirmed; newEvent() combines them with the day of
     * date.
     */
    private int hour;
    private int minute;
    /**
     * The list is cleared on each confirm, so confirming again replaces the babies instead of
     * adding duplicates. showBodyWeightInput() reads its first entry.
     */
    private final List<Baby> babies = new ArrayList<>();

    private EventRecorder(Context context, FragmentManager fragmentManager, InputType inputType, Date date, String babyId, Listener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.inputType = inputType;
        this.date = date;
        this.babyId = babyId;
        this.listener = listener;
    }

    /**
     * Opens the time dialog for inputType on the given day (today starts at the current time,
     * other days at 12:00) for the baby babyId; with two or more babies the time dialog also lets
     * the user pick the babies.
     */
    public static EventRecorder start(Context context, FragmentManager fragmentManager, InputType inputType, Date date, String babyId, Listener listener) {
        // The constructor is private, so a recorder exists only with its time dialog already
        // shown.
        EventRecorder recorder = new EventRecorder(context, fragmentManager, inputType, date, babyId, listener);
        recorder.showTimeInput();
        return recorder;
    }

    private void showTimeInput() {
        int h = 12;
        int m = 0;
        // DateUtils.isToday decides the start time. Today opens at the device's current hour and
        // minute; any other day opens at 12:00.
        if (DateUtils.isToday(date)) {
            Calendar cal = Calendar.getInstance();
            h = cal.get(Calendar.HOUR_OF_DAY);
            m = cal.get(Calendar.MINUTE);
        }
        // The baby-choice row is asked for only when more than one baby is stored. The fifth
        // argument is true only for BODY_TEMPERATURE.
        boolean multipleBaby = DataManager.getInstance().getBabyCount(context) > 1;
        TimeInputFragment fragment = TimeInputFragment.newInstance(h, m, inputType, multipleBaby, inputType == InputType.BODY_TEMPERATURE, babyId);
        fragment.setListener(new TimeInputFragment.TimeListener() {
            @Override
            public void onTimeConfirmed(int hour, int minute, List selectedBabies) {
                EventRecorder.this.hour = hour;
                EventRecorder.this.minute = minute;
                babies.clear();
                // The dialog reports a raw List, and each element is cast to Baby in order.
                for (Object baby : selectedBabies) {
                    babies.add((Baby) baby);
                }
                // Without the baby row (one baby) the list is empty: the event goes to babyId.
                if (babies.isEmpty()) {
                    Baby baby = DataManager.getInstance().getBaby(context, babyId);
                    // If babyId matches no stored baby, the flow stops here: no value dialog opens
                    // and nothing is written.
                    if (baby == null) {
                        return;
                    }
                    babies.add(baby);
                }
                showValueInput();
            }

            @Override
            public void onSonicThermoSelected() {
                if (listener != null) {
                    listener.onSonicThermoSelected();
                }
            }
        });
        fragment.show(fragmentManager, "InputTime");
    }

    /**
     * A fresh event is built on each call, so the pee and the poo of PEE_POO carry the same day
     * and time but are separate objects.
     */
    private BabyEvent newEvent(EventType type) {
        BabyEvent event = new BabyEvent();
        event.setTypeEnum(type);
        event.setTimeParts(DateUtils.toDateInt(date), hour, minute);
        return event;
    }

    private void showValueInput() {
        // The cases without a dialog of their own fall to default: MEAL, MEAL2, SNACK, both sleep
        // types, PEE, BATH, VOMITING, COUGH, RASH, INJURY, HOSPITAL, MEDICINE and CUSTOM1 to
        // CUSTOM10.
        switch (inputType) {
            case MOTHERS_MILK:
                showBreastfeedingInput();
                break;
            case MILK:
            case MILKING:
            case PUMPING:
            case DRINK:
                // The four liquid types share one flow, and the event type is taken from the input
                // type.
                showQuantityInput(inputType.toEventType());
                break;
            case POO:
            // PEE_POO maps to the POO event type, and showPooInput() adds the pee itself.
            case PEE_POO:
                showPooInput();
                break;
            case BODY_TEMPERATURE:
                showTemperatureInput();
                break;
            case BODY_HEIGHT:
                showBodyHeightInput();
                break;
            case BODY_WEIGHT:
                showBodyWeightInput();
                break;
            case HEAD:
                showHeadInput();
                break;
            case CHEST:
                showChestInput();
                break;
            case WALKING:
                showDurationInput();
                break;
            case VACCINE:
                showVaccineInput();
                break;
            case MEMO:
            case OTHER:
                showMemoInput();
                break;
            default:
                // These events are saved at once with only their type and time; no value, amount
                // or memo is set.
                save(newEvent(inputType.toEventType()));
                break;
        }
    }

    private void showBreastfeedingInput() {
        // The dialog opens with both sides and the mode at zero.
        BreastfeedingDialogFragment fragment = BreastfeedingDialogFragment.newInstance(0.0, 0.0, 0.0);
        fragment.setListener(new BreastfeedingDialogFragment.OnBreastfeedingConfirmedListener() {
            @Override
            public void onBreastfeedingConfirmed(double left, double right, double mode) {
                BabyEvent event = newEvent(EventType.MOTHERS_MILK);
                event.assignLeftTime(left);
                event.assignRightTime(right);
                // The feeding order goes in the value slot, as EditEventDialogFragment reads it.
                event.assignValue(mode);
                save(event);
            }
        });
        fragment.show(fragmentManager, "InputMothersMilk");
    }

    /**
     * Same choice of dialog as EditEventDialogFragment.showQuantityInput: the amount list by
     * default ("drink_input_mode" 0), otherwise a keypad in ml or oz. The amount is stored in ml.
     */
    private void showQuantityInput(final EventType type) {
        SharedPreferences preferences = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // A missing key reads as 0, which means the amount list.
        int mode = preferences.getInt("drink_input_mode", 0);
        DialogFragment dialog;
        if (mode == 0) {
            MilkInputDialogFragment fragment = MilkInputDialogFragment.newInstance(0);
            fragment.setMilkType(type);
            fragment.setListener(new MilkInputDialogFragment.OnAmountSelectedListener() {
                @Override
                public void onAmountSelected(int amount) {
                    saveAmount(type, amount);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.ML) {
            NumberInputDialogFragment2 fragment = NumberInputDialogFragment2.Factory.create();
            fragment.setTitle(type.getLabel());
            fragment.setOnNumberSetListener(new NumberInputDialogFragment2.OnNumberSetListener() {
                @Override
                public void onNumberSet(int number) {
                    saveAmount(type, number);
                }
            });
            dialog = fragment;
        } else {
            MilkInputDialog fragment = MilkInputDialog.Factory.create();
            fragment.setTitle(type.getLabel());
            fragment.setOnValueSelectedListener(new MilkInputDialog.OnValueSelectedListener() {
                @Override
                public void onValueSelected(int value) {
                    saveAmount(type, value);
                }
            });
            dialog = fragment;
        }
        // All three dialogs share the tag "InputQuantity".
        dialog.show(fragmentManager, "InputQuantity");
    }

    private void saveAmount(EventType type, int amount) {
        BabyEvent event = newEvent(type);
        // The amount is stored as the int the dialog gave, with no conversion.
        event.assignAmount(amount);
        save(event);
    }

    /**
     * Poo keeps its amount code in amount, hardness in value and colour in left time. Pee and poo
     * together record one pee and one poo at the same time.
     */
    private void showPooInput() {
        // The dialog opens with normal amount, normal hardness and the default colour.
        PooInputDialog fragment = PooInputDialog.newInstance(PooAmount.Normal.getCode(), PooHardness.Normal.getValue(), PooColor.Default.getValue());
        fragment.setListener(new PooInputDialog.OnPooInputListener() {
            @Override
            public void onInput(PooAmount amount, PooHardness hardness, PooColor color) {
                BabyEvent poo = newEvent(EventType.POO);
                poo.assignAmount(amount.getCode());
                poo.assignValue(hardness.getValue());
                poo.assignLeftTime(color.getValue());
                if (inputType == InputType.PEE_POO) {
                    // The pee is a bare event with the same time, passed before the poo, so for
                    // each baby the pee copy is added first.
                    save(newEvent(EventType.PEE), poo);
                } else {
                    save(poo);
                }
            }
        });
        fragment.show(fragmentManager, "InputPoo");
    }

    private void showTemperatureInput() {
        // The dialog opens at 0.0.
        TemperatureInputFragment fragment = TemperatureInputFragment.newInstance(0.0);
        fragment.setListener(new TemperatureInputFragment.TemperatureListener() {
            @Override
            public void onTemperatureSelected(double temperature) {
                saveValue(EventType.BODY_TEMPERATURE, temperature);
            }
        });
        fragment.show(fragmentManager, "InputBodyTemperature");
    }

    /**
     * Temperature, height, head, chest and walking duration all go through here. The double is
     * stored in the value slot unchanged.
     */
    private void saveValue(EventType type, double value) {
        BabyEvent event = newEvent(type);
        event.assignValue(value);
        save(event);
    }

    /**
     * The growth dialogs follow GrowthCurveFragment: "number_input_mode" 0 opens a picker, any other
     * value a keypad for the current unit.
     */
    private int numberInputMode() {
        // A missing key reads as 1, which means the keypad. This differs from "drink_input_mode",
        // whose missing value means the list.
        return context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getInt("number_input_mode", 1);
    }

    private void showBodyHeightInput() {
        DialogFragment dialog;
        if (numberInputMode() == 0) {
            HeightInputDialog2 fragment = HeightInputDialog2.newInstance(0.0);
            fragment.setListener(new HeightInputDialog2.HeightListener() {
                @Override
                public void onHeightSelected(double height) {
                    saveValue(EventType.BODY_HEIGHT, height);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
            HeightInputDialog fragment = HeightInputDialog.newInstance();
            fragment.setListener(new HeightInputDialog.OnHeightInputListener() {
                @Override
                public void onHeight(double height) {
                    saveValue(EventType.BODY_HEIGHT, height);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            HeightInputFragment fragment = HeightInputFragment.newInstance();
            fragment.setListener(new HeightInputFragment.HeightListener() {
                @Override
                public void onHeightSelected(double height) {
                    saveValue(EventType.BODY_HEIGHT, height);
                }
            });
            dialog = fragment;
        } else {
            // A length unit that is neither CM nor INCH opens no dialog, so nothing is recorded.
            return;
        }
        dialog.show(fragmentManager, "InputBodyHeight");
    }

    private void saveWeight(double weight, boolean gramMode) {
        BabyEvent event = newEvent(EventType.BODY_WEIGHT);
        event.assignValue(weight);
        // The gram mode is stored in amount: 1 for grams, 0 otherwise.
        event.assignAmount(gramMode ? 1 : 0);
        save(event);
    }

    private void showBodyWeightInput() {
        DialogFragment dialog;
        if (numberInputMode() == 0) {
            WeightPickerDialog fragment = WeightPickerDialog.newInstance(0.0);
            fragment.setListener(new WeightPickerDialog.OnWeightSelectedListener() {
                @Override
                public void onWeightSelected(double weight, boolean gramMode) {
                    saveWeight(weight, gramMode);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.KG) {
            WeightInputDialog fragment = WeightInputDialog.newInstance();
            // Past one year of age the kg keypad takes two integer digits.
            Baby baby = babies.get(0);
            // A birthday value of 0 means none is stored and keeps the mode off. Otherwise a day
            // count of 366 turns it on, while 365 leaves it off.
            fragment.extendedIntegerMode = baby.getBirthdayValue() != 0 && DateUtils.daysBetween(baby.getBirthdayDate(), date) > 365;
            fragment.setWeightListener(new WeightInputDialog.WeightListener() {
                @Override
                public void onWeightChanged(double weight, boolean gramMode) {
                    saveWeight(weight, gramMode);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.LBS) {
            NumberPadDialog fragment = NumberPadDialog.newInstance();
            fragment.setListener(new NumberPadDialog.OnValueSetListener() {
                @Override
                public void onValueSet(double value) {
                    // The pound keypad reports no gram mode, so its weights are always stored with
                    // amount 0.
                    saveWeight(value, false);
                }
            });
            dialog = fragment;
        } else {
            // A weight unit that is neither KG nor LBS opens no dialog, so nothing is recorded.
            return;
        }
        dialog.show(fragmentManager, "InputBodyWeight");
    }

    private void showHeadInput() {
        DialogFragment dialog;
        if (numberInputMode() == 0) {
            ValuePickerDialog fragment = ValuePickerDialog.newInstance(0.0);
            fragment.setListener(new ValuePickerDialog.PickerListener() {
                @Override
                public void onValueSelected(double length) {
                    saveValue(EventType.HEAD, length);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
            ValueInputDialog fragment = ValueInputDialog.newInstance();
            fragment.setListener(new ValueInputDialog.ValueListener() {
                @Override
                public void onValueSelected(double length) {
                    saveValue(EventType.HEAD, length);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            DecimalKeypadDialog fragment = DecimalKeypadDialog.newInstance();
            fragment.setListener(new DecimalKeypadDialog.KeypadListener() {
                @Override
                public void onValueEntered(double value) {
                    saveValue(EventType.HEAD, value);
                }
            });
            dialog = fragment;
        } else {
            // As with height, any length unit other than CM or INCH returns without a dialog.
            return;
        }
        dialog.show(fragmentManager, "InputHead");
    }

    private void showChestInput() {
        DialogFragment dialog;
        if (numberInputMode() == 0) {
            ChestListDialogFragment fragment = ChestListDialogFragment.newInstance(0.0);
            fragment.setListener(new ChestListDialogFragment.OnChestSelectedListener() {
                @Override
                public void onValueSelected(double length) {
                    saveValue(EventType.CHEST, length);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
            NumberInputDialogFragment fragment = NumberInputDialogFragment.newInstance();
            fragment.setListener(new NumberInputDialogFragment.OnNumberConfirmedListener() {
                @Override
                public void onNumberConfirmed(double value) {
                    saveValue(EventType.CHEST, value);
                }
            });
            dialog = fragment;
        } else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            NumberPadDialogFragment fragment = NumberPadDialogFragment.newInstance();
            fragment.setListener(new NumberPadDialogFragment.OnHeightSetListener() {
                @Override
                public void onHeightSet(double value) {
                    saveValue(EventType.CHEST, value);
                }
            });
            dialog = fragment;
        } else {
            // Same rule as head: no dialog and no record for other length units.
            return;
        }
        dialog.show(fragmentManager, "InputChest");
    }

    private void showDurationInput() {
        DurationPickerDialog fragment = DurationPickerDialog.newInstance();
        GregorianCalendar start = new GregorianCalendar();
        // The start is rebuilt from the year, month and day of date plus the confirmed hour and
        // minute, so it matches the time that newEvent() gives.
        start.setTime(DateUtils.createDate(DateUtils.getYear(date), DateUtils.getMonth(date), DateUtils.getDayOfMonth(date), hour, minute));
        fragment.setStartTime(start);
        fragment.setListener(new DurationPickerDialog.DurationListener() {
            @Override
            public void onDurationSelected(double duration) {
                // The picked duration is stored in the value slot.
                saveValue(EventType.WALKING, duration);
            }
        });
        fragment.show(fragmentManager, "InputDuration");
    }

    private void showVaccineInput() {
        // The dialog gets null as its first argument plus the year and month of date.
        InputVaccineDialogFragment fragment = InputVaccineDialogFragment.newInstance(null, DateUtils.getYear(date), DateUtils.getMonth(date));
        fragment.setListener(new InputVaccineDialogFragment.OnVaccinesSelectedListener() {
            @Override
            public void onVaccinesSelected(List<VaccineGroup> groups) {
                // A vaccine recorded here has been given: a done record with the chosen groups.
                VaccinationRecord vaccine = VaccinationRecord.createDone();
                List<Vaccination> vaccinations = new ArrayList<>();
                for (VaccineGroup group : groups) {
                    // One Vaccination is made per chosen group, in the order reported. An empty
                    // list gives a done record with no vaccinations.
                    vaccinations.add(new Vaccination(group));
                }
                vaccine.setVaccinations(vaccinations);
                BabyEvent event = newEvent(EventType.VACCINE);
                event.setVaccine(vaccine);
                // updateMeta() is called after setVaccine(), so it runs on the event with the
                // record already attached.
                event.updateMeta();
                save(event);
            }
        });
        fragment.show(fragmentManager, "InputVaccine");
    }

    /**
     * MemoInputDialog reports nothing for an empty memo, except for OTHER, which may be recorded
     * without one.
     */
    private void showMemoInput() {
        final EventType type = inputType.toEventType();
        // The dialog opens with an empty memo.
        MemoInputDialog fragment = MemoInputDialog.newInstance(type, "");
        fragment.setListener(new MemoInputDialog.MemoListener() {
            @Override
            public void onMemoSaved(String memo) {
                BabyEvent event = newEvent(type);
                event.assignMemo(memo);
                save(event);
            }
        });
        fragment.show(fragmentManager, "InputMemo");
    }

    /**
     * Writes a copy of each event for every chosen baby in one transaction, with the day's diary
     * entry created first when the baby has none for that day (as GrowthCurveFragment does).
     */
    private void save(BabyEvent... events) {
        List<BabyEvent> saved = new ArrayList<>();
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        // Babies form the outer loop and events the inner loop, so the saved list reads baby 1
        // pee, baby 1 poo, baby 2 pee, and so on.
        for (Baby baby : babies) {
            for (BabyEvent template : events) {
                // Each baby gets its own event from copyWithId with that baby's id. The template
                // itself is never added.
                BabyEvent event = template.copyWithId(baby.getBabyIdValue());
                // This counts the non-deleted records in the baby's daily list whose "date" equals
                // the event's sort key. Zero means a DiaryEntry keyed by that sort key is added
                // through addDayLog before the event.
                long dailyCount = baby.getDailyRecordList().where().equalTo("date", event.getSortKey()).equalTo("deleted", false).count();
                if (dailyCount == 0) {
                    DiaryEntry daily = new DiaryEntry();
                    daily.setDate(event.getSortKey());
                    daily.setBabyId(baby.getBabyIdValue());
                    // The modified time is the current time in epoch milliseconds.
                    daily.resetModifiedAt(new Date().getTime());
                    DataManager.getInstance().addDayLog(baby, daily);
                }
                baby.addDailyRecord(event);
                saved.add(event);
            }
        }
        // A single commit covers every baby and event, so the listener runs only after all of them
        // are written.
        realm.commitTransaction();
        // With no listener the events are still saved, just not reported.
        if (listener != null) {
            listener.onEventsRecorded(saved);
        }
    }
}
