/*
 * Keeps log lines in a static list that outlives any one fragment, so lines added while the page
 * is not shown appear once it is. Each onCreateView builds a fresh ListView and replaces the
 * static adapter. change posts every edit to the main looper, runs it there, then tells the latest
 * adapter to redraw.
 */
package telritix.soft.dev.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// page 1: the lines that the service and the home screen log
public class LogFragment extends Fragment {
    /**
     * Grows without limit until clear is called; only the main thread changes it.
     */
    private static final ArrayList<String> lines = new ArrayList<>();
    private static ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        return list;
    }

    // callable from any thread; the list changes on the main thread
    private static void change(final Runnable change) {
        new Handler(Looper.getMainLooper()).post(() -> {
            change.run();
            // The adapter is null until the page's view is first made; the line is still kept and
            // shows up later.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static void addLog(final String line) {
        // String.valueOf turns a null line into the text "null" rather than storing a null
        // element.
        change(() -> lines.add(String.valueOf(line)));
    }

    public static void clear() {
        change(lines::clear);
    }
}
