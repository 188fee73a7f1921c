/*
 * Builds an e-edition tile: newInstance stores publication name, id, rundate and size in the
 * arguments, onCreate reads them into fields, and onViewCreated sizes the view, shows the name and
 * wires the click. The front page is downloaded and scaled to the tile size on a pool thread, and
 * it is set only if the view still exists.
 */
package com.quavazo.mynews360;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.api.FrontPage;
import com.quavazo.mynews360.logic.Image;

/**
 * Home tile with the front page of a publication's latest e-edition; a click asks the host to
 * open that edition.
 */
public class EEditionBlockFragment extends HomeScreenFragment {

    private String _pubName;
    private String _pubId;
    private String _rundate;
    private int _height;
    private int _width;

    /**
     * latestRundate is stored under "rundate"; it is passed to the click and also used to fetch
     * the matching front page.
     */
    public static EEditionBlockFragment newInstance(String pubName, String pubId, String latestRundate, int height, int width) {
        EEditionBlockFragment fragment = new EEditionBlockFragment();
        Bundle args = new Bundle();
        args.putString("pubName", pubName);
        args.putString("pubId", pubId);
        args.putString("rundate", latestRundate);
        args.putInt("height", height);
        args.putInt("width", width);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        _pubName = args.getString("pubName");
        _pubId = args.getString("pubId");
        _rundate = args.getString("rundate");
        _height = args.getInt("height");
        _width = args.getInt("width");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eedition_block, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The size fixed at creation is applied as LinearLayout params, which HomeScreenFragment
        // later extends with a left margin.
        view.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));

        ((TextView) view.findViewById(R.id.publicationName)).setText(_pubName);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no listener when the host does not implement OnBlockClickedListener,
                // and its default onEEditionBlockClicked does nothing either.
                if (listener != null) {
                    listener.onEEditionBlockClicked(_pubId, _rundate);
                }
            }
        });

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Asking for the rundate keeps a disc-cached front page of an older edition from
                // being shown.
                byte[] frontPage = FrontPage.Companion.download(_pubId, _rundate);
                // A failed download yields null, and the tile keeps the layout's image.
                return frontPage == null ? null : Image.getScaledBitmap(frontPage, _width, _height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                View view = getView();
                // The view may be gone when a slow download ends, so a null getView skips the
                // update.
                if (bitmap != null && view != null) {
                    ((ImageView) view.findViewById(R.id.frontPageImage)).setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
