/*
 * Builds one home tile from its arguments: newInstance packs title, size, count, click data, type
 * and optional id into a Bundle, onCreate copies them into fields, and onViewCreated sizes the
 * view, sets the title and badge and wires the click. The image is loaded off the main thread by
 * loadImage, which tries the nav item's icon first and falls back to a drawable named after the
 * tile. The result is applied only if the view still exists. Because everything is read back in
 * onCreate, HomeScreenFragment.setSize has to run before the fragment is created.
 */
package com.quavazo.mynews360;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.Utils;

import java.util.Locale;

/**
 * A titled home tile (category, perks, puzzles, custom link, list header or sport) with an image
 * and an optional count badge. A click hands the data bundle to the host.
 */
public class BlockFragment extends HomeScreenFragment {

    private String _title;
    private int _height;
    private int _width;
    private int _count;
    private Bundle _data;
    private BlockType _type;
    private Long _id;

    /**
     * @param id the nav item id for category and custom tiles, whose image is the nav item's
     *           icon; null when there is none
     */
    public static BlockFragment newInstance(String title, int height, int width, int count, Bundle data, BlockType type, Long id) {
        BlockFragment fragment = new BlockFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("height", height);
        args.putInt("width", width);
        args.putInt("count", count);
        args.putBundle("data", data);
        args.putSerializable("type", type);
        // A missing key, not a sentinel value, marks "no id"; onCreate turns it back into null.
        if (id != null) {
            args.putLong("id", id);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        _title = args.getString("title");
        _height = args.getInt("height");
        _width = args.getInt("width");
        _count = args.getInt("count");
        _data = args.getBundle("data");
        _type = (BlockType) args.getSerializable("type");
        _id = args.containsKey("id") ? args.getLong("id") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_block, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LinearLayout.LayoutParams are also MarginLayoutParams, and HomeScreenFragment's left
        // margin cast relies on that.
        view.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));

        ((TextView) view.findViewById(R.id.blockTitle)).setText(_title);

        TextView count = view.findViewById(R.id.blockCount);
        // A count of zero or less hides the badge; a count of 5 shows "5".
        if (_count > 0) {
            count.setText(String.valueOf(_count));
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is null when the host activity does not implement
                // OnBlockClickedListener, and the click is then dropped.
                if (listener != null) {
                    listener.onBlockClicked(_data);
                }
            }
        });

        // Resources are taken while the fragment is attached, because the background thread may
        // still run after it has detached.
        final Resources resources = getResources();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadImage(resources);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                View view = getView();
                // getView is null when the view was destroyed before the load ended; a null bitmap
                // leaves the layout's image in place.
                if (bitmap != null && view != null) {
                    ((ImageView) view.findViewById(R.id.blockImage)).setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The nav item's icon (from the disc cache when it was fetched before) for category and custom
     * tiles that have one; otherwise the drawable named after the tile.
     */
    private Bitmap loadImage(Resources resources) {
        if (_id != null && (_type == BlockType.CATEGORY || _type == BlockType.CUSTOM)) {
            for (NavItem navItem : MyNewsApp.NavItems) {
                // Skips other items and items whose icon path Utils.isNEW holds for, since there
                // is nothing to download for them.
                if (navItem.getId() != _id || Utils.isNEW(navItem.getIconPath())) {
                    continue;
                }
                byte[] icon = Download.stream(navItem.getIconPath(), DownloadOptions.checkDisc());
                if (icon != null) {
                    return Image.getScaledBitmap(icon, _width, _height);
                }
                // The matching item was found but its icon could not be got, so it falls back to
                // the named drawable below.
                break;
            }
        }

        String name;
        if (_type == BlockType.PERKS) {
            name = "perks";
        } else if (_type == BlockType.PUZZLE) {
            name = "puzzles";
        } else {
            name = _title;
            // An app may map a title to another drawable name; keys are lower case.
            String key = name.toLowerCase(Locale.US);
            // For example a title "Weather" gives the key "weather"; if the app's map holds that
            // key, its value replaces the name.
            if (MyNewsApp.hmAppSpecificNaveItemTitles != null && MyNewsApp.hmAppSpecificNaveItemTitles.containsKey(key)) {
                name = MyNewsApp.hmAppSpecificNaveItemTitles.get(key);
            }
        }

        // "Local Sports" becomes "local_sports".
        int drawableId = Utils.getDrawableId(name.toLowerCase(Locale.US).replace(" ", "_"));
        // A negative id means no drawable has that name, and the tile then keeps its layout image.
        if (drawableId > -1) {
            return Image.getScaledBitmap(resources, drawableId, _width, _height);
        }
        return null;
    }
}
