/*
 * Starts every launcher activity of the manifest, or only the one named by the screen property,
 * and prints each one's title, row texts and control texts to standard output. The loop builds and
 * pumps each activity, then lays out its list so the rows exist. texts walks the view tree
 * recursively, so one line shows everything visible in a row.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts each launcher screen of the manifest (or the one named by -Dscreen=)
 * under Robolectric and prints what it shows.
 * mvn -q test -Dtest=StartExample [-Dscreen=Audio488605]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // the M3U that res/values/arrays.xml names for Audio488607; its entries are not served, as the start plays nothing
        host.serve("/playlists/best_songs.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:180,Song One\n/audio/one.mp3\n#EXTINF:200,Song Two\n/audio/two.mp3\n".getBytes("UTF-8"));
        // An empty value, the default, means no filter; a name is matched as a class-name suffix
        // after a dot, so "Audio488605" cannot match another class that merely ends in the same
        // digits.
        String screen = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (!screen.isEmpty() && !info.activityInfo.name.endsWith("." + screen)) {
                continue;
            }
            // asSubclass throws ClassCastException for a launcher entry whose class is not an
            // Activity, which fails the run.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            host.pump();
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The list is laid out at a fixed 480 by 800, so getChildCount counts only the rows
            // that fit in that area.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("  controls: " + texts(activity.findViewById(R.id.music_controls)));
        }
    }

    private static String texts(View view) {
        // A TextView ends the walk: visible gives its text in brackets, hidden gives nothing, and
        // its content description is never read.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder out = new StringBuilder();
        // A group's own visibility is not checked, so visible children inside a hidden group are
        // still printed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view != null && view.getVisibility() == View.VISIBLE && view.getContentDescription() != null) {
            out.append("<").append(view.getContentDescription()).append(">");
        }
        return out.toString();
    }
}
