/*
 * Shows a two-column grid with one tile per fully qualified class name in the launcher_screens
 * array, and tapping a tile starts that class by an explicit intent. Each tile's title comes from
 * the string resource named after the class's simple name plus "_activity_title", or the simple
 * name itself when no such resource exists. The analytics and toolbar hooks give fixed answers: no
 * parent class names and no reachable parent.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The program's start: a grid of tiles, one for each audio screen, that opens the screen tapped.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
        RecyclerView tiles = (RecyclerView) findViewById(R.id.tiles);
        // Two columns; the adapter makes exactly as many tiles as the array has entries.
        tiles.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tiles.setAdapter(new TileAdapter(getResources().getStringArray(R.array.launcher_screens)));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
    }

    /**
     * Opens the screen of the given class by an explicit intent.
     */
    void openScreen(String className) {
        // The class name is resolved in this app's own package, so it must name an activity
        // declared there.
        startActivity(new Intent().setClassName(this, className));
    }

    private class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_tile, parent, false);
            return new TileHolder(view);
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            // Final so that the click listener below can capture this tile's own class name; each
            // bind installs a fresh listener, so a recycled view never opens its previous tile's
            // screen.
            final String className = classNames[position];
            // For "a.b.Radio" the last dot is at index 3, so the result is "Radio"; a name with no
            // dot gives -1 + 1 = 0, which keeps the whole name.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no resource by that name exists, which selects the
            // fallback on the next line.
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            holder.title.setText(titleId != 0 ? getString(titleId) : simpleName);
            int size = getResources().getDimensionPixelSize(R.dimen.tile_icon_size);
            // Every tile gets the same drawable, scaled to a tile_icon_size square.
            Glide.with(MainActivity.this).load(R.drawable.ic_tile).override(size, size).into(holder.icon);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreen(className);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }

    private static class TileHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        TileHolder(View view) {
            super(view);
            // The views are looked up once per holder and then reused on every bind.
            icon = (ImageView) view.findViewById(R.id.tile_icon);
            title = (TextView) view.findViewById(R.id.tile_title);
        }
    }
}
