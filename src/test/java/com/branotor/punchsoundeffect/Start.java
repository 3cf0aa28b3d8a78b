/*
 * Runs the steps in the order Android would at start-up. The cache service gets its START and
 * SAVE_CACHE commands on one service object, and the services they queue are then run. A playlist
 * named "playlist" is loaded, and the two controls are laid out and bound. It prints what happens
 * and asserts nothing, so it fails only if a step throws.
 */
package com.branotor.punchsoundeffect;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The app's start under Robolectric: does what Android does when the services are started and
 * prints what they broadcast, then shows the two controls. Run by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        List<Intent> broadcasts = SystemPart.record();

        // START is the first command, so it gets startId 1.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.branotor.punchsoundeffect.AudioCache.action.START")).create().startCommand(0, 1);
        // withIntent keeps the same service object and gives the next command its own intent and
        // startId 2.
        cache.withIntent(new Intent("com.branotor.punchsoundeffect.AudioCache.action.SAVE_CACHE")
                .putExtra("com.branotor.punchsoundeffect.extra.FILENAME", "audio_cache")).startCommand(0, 2);
        // Runs the services the two commands queued, each handed its intent, so their broadcasts
        // are recorded too.
        SystemPart.runStartedServices();

        Intent load = Audioplayer_1597360456_8a7791a663_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "playlist");
        // Building the service does not handle its intent, so onHandleIntent is called directly.
        Robolectric.buildService(Audioplayer_1597360456_8a7791a663_PlaylistManager.class, load).create().get().onHandleIntent(load);
        SystemPart.idle();

        // Broadcasts print in the order they were delivered, each with its extras.
        for (Intent intent : broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }

        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // The span count only changes after the first layout, which needs the looper to run.
        SystemPart.idle();
        System.out.println("ColumnGridLayoutManager span count: " + layoutManager.getSpanCount());

        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Binding turns single-line off, so this prints false.
        System.out.println("CustomCheckboxPreference title single-line: " + title.isSingleLine());
    }
}
