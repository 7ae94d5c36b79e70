/*
 * List adapter with a text filter for SearchEntry rows. SearchFilter builds matches from allItems,
 * and publishResults swaps them into items, which getCount, getItem and getView read. getView
 * binds each row's name and forwards taps to onItemClick, which subclasses override.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * items is what the list shows. allItems is a copy of the full list taken on the first
 * filter, and every later filter searches that copy.
 */
public abstract class SearchListAdapter extends ArrayAdapter {
    private Context context;
    private SearchFilter filter = new SearchFilter();
    private List allItems;
    private LayoutInflater inflater = null;
    private List items;

    public class SearchFilter extends Filter {
        private Object lock;

        public SearchFilter() {
            this.lock = new Object();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // The snapshot is taken once, on the first filter, so later changes to the list first
            // passed in are never searched.
            if (SearchListAdapter.this.allItems == null) {
                synchronized (this.lock) {
                    SearchListAdapter.this.allItems = new ArrayList(SearchListAdapter.this.items);
                }
            }
            if (charSequence == null || charSequence.length() == 0) {
                synchronized (this.lock) {
                    filterResults.values = SearchListAdapter.this.allItems;
                    filterResults.count = SearchListAdapter.this.allItems.size();
                }
            } else {
                // The query and the entries are lower-cased and folded by toKatakana before
                // comparing, and matching uses toString() while rows show name. Prefix matches
                // come first, then other entries that contain the query: for ma, Mars is found in
                // the first pass and Gemma in the second.
                String katakana = toKatakana(charSequence.toString().toLowerCase());
                ArrayList matches = new ArrayList();
                for (SearchEntry entry : (List<SearchEntry>) SearchListAdapter.this.allItems) {
                    if (toKatakana(entry.toString().toLowerCase()).startsWith(katakana)) {
                        matches.add(entry);
                    }
                }
                for (SearchEntry entry : (List<SearchEntry>) SearchListAdapter.this.allItems) {
                    if (!matches.contains(entry) && toKatakana(entry.toString().toLowerCase()).contains(katakana)) {
                        matches.add(entry);
                    }
                }
                filterResults.values = matches;
                filterResults.count = matches.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A count of 0 invalidates the data set instead of reporting a change.
            if (filterResults.values != null) {
                SearchListAdapter.this.items = (List) filterResults.values;
            } else {
                SearchListAdapter.this.items = null;
            }
            if (filterResults.count > 0) {
                SearchListAdapter.this.notifyDataSetChanged();
            } else {
                SearchListAdapter.this.notifyDataSetInvalidated();
            }
        }

        /**
         * Shifts each char from 12353 to 12435 inclusive up by 96 and leaves all others unchanged,
         * so both sides of a comparison are folded alike.
         */
        protected String toKatakana(String str) {
            StringBuffer stringBuffer = new StringBuffer(str);
            for (int i = 0; i < stringBuffer.length(); i++) {
                int c = stringBuffer.charAt(i);
                if (c >= 12353 && c <= 12435) {
                    stringBuffer.setCharAt(i, (char) (c + 96));
                }
            }
            return stringBuffer.toString();
        }
    }

    static class ViewHolder {
        TextView label;

        ViewHolder() {
        }
    }

    public SearchListAdapter(Context context, int resource, List list) {
        super(context, resource, list);
        this.context = context;
        // items starts as the same list object that the ArrayAdapter was given, not a copy.
        this.items = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    @Override
    public SearchEntry getItem(int position) {
        return (SearchEntry) this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when filtering reorders the items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.search_item, viewGroup, false);
            viewHolder = new ViewHolder();
            TextView textView = (TextView) view.findViewById(R.id.search_item_text);
            viewHolder.label = textView;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read from the label's tag at click time, because a recycled
                    // row keeps the listener made for its first position; getView rewrites the tag
                    // on every bind.
                    SearchListAdapter.this.onItemClick(view, ((Integer) view.getTag()).intValue());
                }
            });
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.label.setText(getItem(position).name);
        viewHolder.label.setTag(Integer.valueOf(position));
        return view;
    }

    protected void onItemClick(View view, int position) {
    }
}
