/*
 * Maps a list of policy sections onto an expandable list: group positions index sections, child
 * positions index items within a section, and rows come from two inflated layouts that are reused
 * when the list passes a convertView.
 */
package app.policy2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import in.pribelix.mdm.R;

import items.BooleanPolicyItem;
import items.MapPolicyItem;
import items.PolicyItem;
import items.PolicySection;

import java.util.ArrayList;
import java.util.Map;

/**
 * Read-only adapter for the policies screen: one group per section, one child per policy. Text
 * policies show their value, on/off policies a disabled switch, and map policies one disabled
 * switch per entry.
 */
public class PolicyListAdapter extends BaseExpandableListAdapter {
    private final ArrayList<PolicySection> sections;
    private final LayoutInflater inflater;

    public PolicyListAdapter(Context context, ArrayList<PolicySection> sections) {
        this.sections = sections;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).size();
    }

    @Override
    public PolicySection getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public PolicyItem getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within their group, and hasStableIds returns false, so the
        // list does not rely on them across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.policy_section, parent, false);
        TextView title = view.findViewById(R.id.policy_section_title);
        title.setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.policy_item, parent, false);
        PolicyItem item = getChild(groupPosition, childPosition);
        TextView title = view.findViewById(R.id.policy_title);
        TextView value = view.findViewById(R.id.policy_value);
        Switch state = view.findViewById(R.id.policy_switch);
        LinearLayout entries = view.findViewById(R.id.policy_entries);

        title.setText(item.getTitle());
        // A recycled row may still show the widgets of another policy type, so every optional
        // widget is hidden and old entry rows are removed before the matching widget is shown.
        value.setVisibility(View.GONE);
        state.setVisibility(View.GONE);
        entries.removeAllViews();
        entries.setVisibility(View.GONE);

        // Any item that is neither a BooleanPolicyItem nor a MapPolicyItem falls to the text
        // branch below.
        if (item instanceof BooleanPolicyItem) {
            state.setChecked(((BooleanPolicyItem) item).getValue());
            state.setVisibility(View.VISIBLE);
        } else if (item instanceof MapPolicyItem) {
            // A null entry value shows as off, because Boolean.TRUE.equals(null) is false.
            for (Map.Entry<String, Boolean> entry : ((MapPolicyItem) item).getValue().entrySet()) {
                // Entry rows are inflated fresh on each bind rather than recycled; attachToRoot is
                // false so that addView attaches each row exactly once.
                View row = inflater.inflate(R.layout.policy_item_entry, entries, false);
                ((TextView) row.findViewById(R.id.policy_entry_title)).setText(entry.getKey());
                ((Switch) row.findViewById(R.id.policy_entry_switch)).setChecked(Boolean.TRUE.equals(entry.getValue()));
                entries.addView(row);
            }
            entries.setVisibility(View.VISIBLE);
        } else {
            Object text = item.getValue();
            // A null value shows as an empty string instead of the text "null".
            value.setText(text != null ? text.toString() : "");
            value.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No policy row can be selected, so tapping one does nothing.
        return false;
    }
}
