/*
 * Checks ColumnGridLayoutManager and CustomCheckboxPreference under Robolectric, with screen sizes
 * set by device qualifiers. showGrid puts a RecyclerView with a two-span manager into an activity.
 * The span count only changes once the main looper has run the first layout. A phone keeps 2
 * columns in both orientations, while a landscape tablet grows to 3. The checkbox preference turns
 * off single-line on its title and must not throw when no title view exists.
 */
package com.branotor.punchsoundeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private ColumnGridLayoutManager showGrid(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity);
        // 2 is the span count asked for, the one the upright phone keeps.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheGivenSpanCount() {
        ColumnGridLayoutManager upright = showGrid(Robolectric.setupActivity(Activity.class));
        SystemPart.idle();
        assertEquals(2, upright.getSpanCount());

        // "+land" adds landscape to the current qualifiers; a new activity is set up so the grid
        // sees the new size.
        RuntimeEnvironment.setQualifiers("+land");
        ColumnGridLayoutManager sideways = showGrid(Robolectric.setupActivity(Activity.class));
        SystemPart.idle();
        assertEquals(2, sideways.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void sidewaysTabletFitsMoreColumnsAfterTheFirstLayout() {
        ColumnGridLayoutManager layoutManager = showGrid(Robolectric.setupActivity(Activity.class));
        // Before the looper runs there has been no layout, so the given count still holds.
        assertEquals(2, layoutManager.getSpanCount());

        // Columns are 1280 / 3, about 427 dp, against 800 / 2 = 400 dp upright; 2 columns would
        // give 640 dp and 4 would give 320 dp.
        SystemPart.idle();
        // 1280 / 3 is the column width nearest the upright 800 / 2
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout item = new FrameLayout(activity);
        TextView title = new TextView(activity);
        // The title is found by android.R.id.title, so only a view with this id is changed.
        title.setId(android.R.id.title);
        // Starting single-line lets the assertion show that binding changed it.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());

        // This holder has no title view; the test passes as long as binding does not throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(activity)));
    }
}
