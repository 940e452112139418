/*
 * Supplies the eight rows of a navigation drawer list, each built from a fixed title and an icon
 * chosen by position. getView passes the work to createView. That method either builds a new
 * NavigationItemView and fills an ItemViewHolder with its child views, or reuses a recycled row
 * and reads the holder back from its tag. In both cases bind stores the holder's views in the row
 * before setChecked or separator visibility is touched. The row implements Checkable, so its
 * checked state drives text colour, icon tint and background through applyState.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cta.android.app.R;

import java.util.Arrays;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {

    private Context context = null;
    private List<String> titles;

    private boolean highlighted = false;

    public NavigationDrawerAdapter(Context context) {

        this.context = context;
        // Titles are read once from string resources. The order of this list defines positions 0
        // to 7, which iconFor and createView's position checks depend on (0 is checked, 7 shows
        // the separator). Arrays.asList gives a fixed-size list, so getCount is always 8.
        titles = Arrays.asList(context.getString(R.string.title_section1), // 0
                context.getString(R.string.title_section2), // 1
                context.getString(R.string.title_section3), // 2
                context.getString(R.string.title_section4), // 3
                context.getString(R.string.title_section5), // 4
                context.getString(R.string.title_section6), // 5
                context.getString(R.string.title_section7), // 6
                context.getString(R.string.title_section8));  // 7
    }

    /**
     * Caches the child views found once after inflation. It is stored as the row's tag so a
     * recycled row can be rebound without calling findViewById again.
     */
    public class ItemViewHolder {

        View separator;
        TextView separatorText;
        TextView titleText;
        ImageView icon;
        RelativeLayout container;
    }

    /**
     * Row view that inflates the drawer item layout into itself. Its view fields stay null until
     * bind has run, so applyState must not be reached before bind.
     */
    public class NavigationItemView extends RelativeLayout implements Checkable {

        private TextView separatorText;
        private TextView titleText;
        private ImageView iconView;
        private RelativeLayout itemLayout;
        private boolean checked;

        public NavigationItemView(Context context) {

            super(context);
            inflate(context, R.layout.listview_navigation_drawer, this);

        }

        /**
         * Checked rows get the highlight colour on text and icon plus a pale background; unchecked
         * rows get black text, a grey icon and a transparent background. mutate() comes before the
         * colour filter so the tint stays on this icon and does not spread to other users of the
         * same drawable resource. MULTIPLY tints the white icons to the filter colour.
         */
        private void applyState(boolean checked) {

            Resources res = getResources();

            if (res != null) {

                if (checked) {

                    titleText.setTextColor(res.getColor(R.color.opcion_seleccionada));
                    iconView.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.MULTIPLY);
                    itemLayout.setBackgroundColor(res.getColor(R.color.azul_palido));


                } else {

                    titleText.setTextColor(res.getColor(R.color.negro));
                    iconView.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.MULTIPLY);
                    itemLayout.setBackgroundColor(res.getColor(android.R.color.transparent));
                }
            }
        }

        /**
         * Points the fields that applyState uses at the holder's views and keeps the holder as
         * this view's tag, then writes the title and the icon.
         */
        public void bind(ItemViewHolder holder, String title, int iconID) {

            this.setTag(holder);
            separatorText = holder.separatorText;
            titleText = holder.titleText;
            iconView = holder.icon;
            itemLayout = holder.container;

            titleText.setText(title);

            if (this.getContext() != null) {
                iconView.setImageResource(iconID);
            }
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        @Override
        public void setChecked(boolean checked) {

            this.checked = checked;
            applyState(checked);
        }

        @Override
        public void setTag(Object tag) {
            super.setTag(tag);
        }

        /**
         * Flips the flag and repaints through the same path as setChecked.
         */
        @Override
        public void toggle() {
            this.checked = !this.checked;
            applyState(this.checked);
        }
    }

    /**
     * Maps a drawer position to its icon. Position 0, and any position outside 1 to 7, falls to
     * the home icon; for example, position 3 gives the apps icon.
     */
    private int iconFor(int position) {

        switch(position) {
            case 1:
                return R.drawable.ic_credit_card_white_24dp;
            case 2:
                return R.drawable.ic_add_shopping_cart_white_24dp;
            case 3:
                return R.drawable.ic_apps_white_24dp;
            case 4:
                return R.drawable.ic_navigation_white_24dp;
            case 5:
                return R.drawable.ic_av_timer_white_24dp;
            case 6:
                return R.drawable.ic_local_gas_station_white_24dp;
            case 7:
                return R.drawable.ic_report_problem_white_24dp;
            default:
                return R.drawable.ic_home_white_24dp;
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    /**
     * The row id is the position itself, since the list of rows is fixed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createView(position, convertView);
    }

    /**
     * A null convertView means a fresh row: it is inflated and its holder is filled by
     * findViewById. Otherwise the recycled view is cast to NavigationItemView and its holder comes
     * from the tag set in bind.
     */
    private View createView(int position, View convertView) {

        NavigationItemView itemView;
        ItemViewHolder holder;

        if (convertView == null) {

            holder = new ItemViewHolder();
            itemView = new NavigationItemView(context);

            holder.separator = itemView.findViewById(R.id.separator);
            holder.separatorText = (TextView) itemView.findViewById(R.id.drawer_separator);
            holder.titleText = (TextView) itemView.findViewById(R.id.title_text_view);
            holder.icon = (ImageView) itemView.findViewById(R.id.drawer_image);
            holder.container = (RelativeLayout) itemView.findViewById(R.id.drawer_relative);

            // bind must run before setChecked below, because applyState uses the fields that bind
            // sets.
            itemView.bind(holder, titles.get(position), iconFor(position));

        } else {

            itemView = (NavigationItemView)convertView;
            holder  = (ItemViewHolder)itemView.getTag();
            itemView.bind(holder, titles.get(position), iconFor(position));
        }

        // Only the first row is forced to checked here; this method leaves the checked state of
        // the other rows alone.
        if (position == 0) {

            itemView.setChecked(true);
        }

        // Only position 7, the last title, shows its separator text and line. Every other row
        // hides both, which matters when a recycled row showed them before.
        if (position == 7) {

            holder.separatorText.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);

        } else {

            holder.separator.setVisibility(View.GONE);
            holder.separatorText.setVisibility(View.GONE);
        }

        return itemView;
    }
}
