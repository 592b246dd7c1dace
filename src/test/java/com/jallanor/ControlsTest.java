/*
 * Drives each control through Robolectric. open clicks a row and returns the dialog that appeared,
 * content takes the dialog's first content view, and the OK or cancel button is clicked on the
 * dialog itself. Every listener appends to edits, so the size of edits tells how many edits were
 * reported.
 */
package com.jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The library's controls as a caller uses them: a click opens the dialog, and OK reports the edit. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private Activity activity;
    /**
     * JUnit builds a new test instance for each test method, so edits starts empty in every test.
     */
    private final List<Object> edits = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog open(View row) {
        row.performClick();
        // getLatestDialog returns the dialog shown most recently, so each call must follow the
        // click that shows the expected dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View content(Dialog dialog) {
        return ((LinearLayout) dialog.findViewById(R.id.content_container)).getChildAt(0);
    }

    private static String summary(View control) {
        return ((TextView) control.findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void editValueParsesByTypeAndRefusesTextThatIsNoNumber() {
        AdjustmentEditValue value = new AdjustmentEditValue(activity);
        value.setEditListener(edits::add);
        value.setTypeValidation(AdjustmentEditValue.ValidationTypes.TYPE_INTEGER);
        value.setValue("5");

        Dialog dialog = open(value.findViewById(R.id.adjustment_main));
        ((EditText) content(dialog)).setText("007");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(7, edits.get(0));
        assertEquals("7", summary(value));
        assertFalse(dialog.isShowing());

        dialog = open(value.findViewById(R.id.adjustment_main));
        ((EditText) content(dialog)).setText("12a");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(1, edits.size());
        assertEquals("7", summary(value));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void listSingleReportsTheTappedIndexAndShowsItsEntry() {
        AdjustmentListSingle list = new AdjustmentListSingle(activity);
        list.setEditListener(edits::add);
        list.setValues(new String[]{"Day", "Week", "Month"}, 1);
        assertEquals("Week", summary(list));

        Dialog dialog = open(list.findViewById(R.id.adjustment_main));
        ListView items = (ListView) content(dialog);
        // The listener receives the tapped index, 2, not the entry's text; the summary then shows
        // the entry at that index.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        assertEquals(2, edits.get(0));
        assertEquals("Month", summary(list));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dateTimeRowHoldsAPickerAndIsNotClickable() {
        AdjustmentDateTime row = new AdjustmentDateTime(activity);
        LinearLayout main = row.findViewById(R.id.adjustment_main);
        // The date-time row is not clickable and opens no dialog of its own. Its last child is the
        // picker, which starts at today's date in dd-MM-yyyy.
        assertFalse(main.isClickable());
        View picker = main.getChildAt(main.getChildCount() - 1);
        assertTrue(picker instanceof DateTimePicker);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()),
                ((TextView) picker.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void dateTimePickerDialogsChangeTimeOnOkAndNothingOnCancel() {
        DateTimePicker picker = new DateTimePicker(activity);
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.JANUARY, 15, 10, 20);
        picker.setDefaultDate(start);
        picker.setEditListener(edits::add);

        Dialog dialog = open(picker.findViewById(R.id.time));
        TimePicker time = (TimePicker) content(dialog);
        // The time dialog opens on the default hour, 10.
        assertEquals(10, (int) time.getCurrentHour());
        time.setCurrentHour(7);
        time.setCurrentMinute(5);
        dialog.findViewById(R.id.ok).performClick();
        // OK updates both the label, zero-padded as "07:05", and the reported Calendar, while the
        // date label stays as it was set.
        assertEquals("07:05", ((TextView) picker.findViewById(R.id.time)).getText().toString());
        assertEquals("15-01-2026", ((TextView) picker.findViewById(R.id.date)).getText().toString());
        assertEquals(7, ((Calendar) edits.get(0)).get(Calendar.HOUR_OF_DAY));

        dialog = open(picker.findViewById(R.id.date));
        ((android.widget.DatePicker) content(dialog)).updateDate(2025, Calendar.DECEMBER, 31);
        // Cancel drops the date chosen in the dialog: the label keeps the default date, and edits
        // still holds only the entry from the time change.
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals("15-01-2026", ((TextView) picker.findViewById(R.id.date)).getText().toString());
        assertEquals(1, edits.size());
    }
}
