/*
 * Shows a publication's sections and page thumbnails as a gallery whose pages open the e-edition
 * reader. onCreate reads the publication id from the intent and wires the publication button, then
 * loadByDate fetches the category list on a background task. On success, buildGallery runs three
 * phases. The first inflates every section header at once. The second adds one page view per step,
 * and the third sets one thumbnail per step. The last two phases share the cursor fields _catI,
 * _pageI and _pageCount. Each of their steps runs on the UI thread and is handed off through
 * timers and a semaphore.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class GalleryActivity extends MyNewsActivity {
    private static final String TAG = ":GalleryAct:";

    private View _progressBar;
    private View _mainScroll;
    private ImageView _pubBtn;
    private ImageView notavaliable;
    private ArrayList<View> _sections;
    private ArrayList<View> _pages = new ArrayList<>();
    /**
     * Each flag stays true while its phase still has work; a step sets it false when the builder
     * returns false or the activity is destroyed, which ends that phase's loop.
     */
    private boolean _gallery2FinFlag = true;
    private boolean _gallery3FinFlag = true;
    /**
     * Both semaphores start with zero permits, so the timer thread's acquire blocks until the
     * UI-thread step it scheduled has run and released.
     */
    private java.util.concurrent.Semaphore _finMutex = new Semaphore(0);
    private java.util.concurrent.Semaphore _finMutex3 = new Semaphore(0);

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.GALLERY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        final String publicationId = getIntent().getStringExtra("com.quavazo.mynews360.PublicationId");

        _progressBar = findViewById(R.id.progressBar);
        _mainScroll = findViewById(R.id.mainScroll);
        notavaliable = (ImageView)findViewById(R.id.notavaliable);

        _pubBtn = (ImageView)findViewById(R.id.publicationBtn);
        _pubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("com.quavazo.mynews360.PublicationId", publicationId);
                ActivityLauncher.launchMenuActivity(GalleryActivity.this, EEditionReaderActivity.class, bundle);
            }
        });

        loadByDate(publicationId);
    }

    private void loadByDate(final String publicationId) {
        _progressBar.setVisibility(View.VISIBLE);

        final Publication pub = MyNewsApp.getPublisher(true).getPublicationById(publicationId);

        // For a NEW id or a publication that can't be found, only the progress bar is hidden:
        // neither the gallery nor the unavailable message is shown.
        boolean isNewPub = Utils.isNEW(publicationId) || pub == null;
        if (isNewPub) {
            _progressBar.setVisibility(View.GONE);
        }
        else {
            // The rundate is read once here, so the background load and every page click handler
            // use the same value.
            final String rundate = pub.getActiveRundate();
            // Running on the thread-pool executor lets this load start without waiting behind
            // tasks on the default serial executor.
            new AsyncTask<Void, Void, ArrayList<SubCategory>>() {
                @Override
                protected ArrayList<SubCategory> doInBackground(Void... voids) {
                    try {
                        // Any exception becomes null, which onPostExecute turns into the
                        // unavailable message.
                        return MyNewsLegacyActivity.buildCategoryListFromPublicationId(publicationId, rundate);
                    }
                    catch (Exception ex) {
                        Utils.log_e(TAG, "Unable to load legacy categories. Ex: " + ex.getMessage(), false);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<SubCategory> subCats) {
                    _progressBar.setVisibility(View.GONE);
                    if (subCats == null) {
                        displayUnavailableMessage();
                    }
                    else {
                        _mainScroll.setVisibility(View.VISIBLE);
                        buildGallery(subCats, publicationId, rundate);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void displayUnavailableMessage() {
        notavaliable.setVisibility(View.VISIBLE);
        _mainScroll.setVisibility(View.GONE);
    }

    /**
     * Delay in milliseconds passed to every Timer.schedule call in buildGallery, both before each
     * phase and before each step.
     */
    final int _delay = 30;
    private void buildGallery(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {

        // Phase 1 runs synchronously, since this is reached from onPostExecute on the UI thread.
        // It must fill _sections before phase 2 looks up each section's pages wrapper by category
        // index.
        _sections = buildGalleryP1(subCategories, publicationId, rundate);
        final Timer phase2Timer = new Timer();
        phase2Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                phase2Timer.cancel();
                // Runs on the timer thread. Each pass schedules one step 30 ms later, the step
                // runs buildGalleryP2 on the UI thread and releases a permit, and this thread
                // waits for that permit before testing the flag again, so at most one page is
                // added per UI message.
                while(_gallery2FinFlag)
                {
                    final Timer stepTimer = new Timer();
                    stepTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            stepTimer.cancel();
                            GalleryActivity.super.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The isDestroyed check stops further view building once the
                                    // activity is gone.
                                    _gallery2FinFlag = !isDestroyed() && buildGalleryP2(subCategories, publicationId, rundate);
                                    _finMutex.release();
                                }
                            });
                        }
                    }, _delay);
                    try {
                        if (_gallery2FinFlag) _finMutex.acquire();
                    } catch (Exception ignored) {}
                }
                // The cursors are reset so phase 3 walks the same categories and pages in the same
                // order as phase 2, letting _pageCount index the view phase 2 created for each
                // page.
                _catI = 0;
                _pageI = 0;
                _pageCount = 0;
                final Timer phase3Timer = new Timer();
                phase3Timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        phase3Timer.cancel();
                        while (_gallery3FinFlag) {
                            final Timer stepTimer = new Timer();
                            stepTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    stepTimer.cancel();
                                    GalleryActivity.super.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _gallery3FinFlag = !isDestroyed() && buildGalleryP3(subCategories, publicationId, rundate);
                                            _finMutex3.release();
                                        }
                                    });
                                }
                            }, _delay);
                            try {
                                if (_gallery3FinFlag) _finMutex3.acquire();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }, _delay);
            }
        }, _delay);

    }

    /**
     * Views are inflated with attachToRoot false and then added explicitly. The returned list
     * keeps the subcategory order, so index i is the section view for subCategories.get(i).
     */
    private ArrayList<View> buildGalleryP1(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup sectionList = (ViewGroup) findViewById(R.id.sectionWrapper);
        ArrayList<View> sectionViews = new ArrayList<>();

        for (SubCategory subCategory : subCategories) {
            View sectionView = inflater.inflate(R.layout.gallery_section, sectionList, false);
            TextView sectionTitle = (TextView) sectionView.findViewById(R.id.sectionName);
            sectionTitle.setText(subCategory.getTitle());
            sectionViews.add(sectionView);
            sectionList.addView(sectionView);
        }
        return sectionViews;
    }

    private int _catI=0;
    private int _pageI=0;
    private int _pageCount=0;
    /**
     * Adds one page view per call at the cursor position and returns false once every category is
     * done. With two sections of 3 and 1 pages, the calls visit (0,0), (0,1), (0,2) and (1,0);
     * then _catI is 2, the next call returns false, and _pageCount ends at 4.
     */
    private boolean buildGalleryP2(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {

        if(_catI >= subCategories.size()) return false;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SubCategory subCategory = subCategories.get(_catI);

        ViewGroup pageList = (ViewGroup) _sections.get(_catI).findViewById(R.id.pagesWrapper);
        subCategory.downloadStories();
        // Every subcategory must be a SubCategorySection, or the cast throws.
        Section section = ((SubCategorySection)subCategory).getSection();
        // The section must have at least one page, since _pageI starts at 0 for each category. The
        // id is captured as final so the click handler opens the reader at this page.
        final String pageId = section.getPages().get(_pageI).getId();
        View pageView = inflater.inflate(R.layout.gallery_page, pageList, false);

        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("com.quavazo.mynews360.PublicationId", publicationId);
                bundle.putString("com.quavazo.mynews360.Rundate", rundate);
                bundle.putString("com.quavazo.mynews360.StartPageId", pageId);
                ActivityLauncher.launchWithBackstack(GalleryActivity.this, EEditionReaderActivity.class, bundle);
            }
        });

        _pages.add(pageView);
        pageList.addView(pageView);

        _pageCount++;
        _pageI++;
        // After the section's last page, the cursor wraps to page 0 of the next category.
        if(_pageI >= section.getPages().size()) {
            _catI++;
            _pageI = 0;
        }
        return true;
    }

    /**
     * Mirrors buildGalleryP2's cursor walk. _pages.get(_pageCount) is therefore the view created
     * for this same page, and the loop again ends by returning false when the categories run out.
     */
    private boolean buildGalleryP3(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        if(_catI >= subCategories.size()) return false;

        final SubCategory subCategory = subCategories.get(_catI);
        subCategory.downloadStories();

        Section section = ((SubCategorySection)subCategory).getSection();
        Page page = section.getPages().get(_pageI);

        View pageView = _pages.get(_pageCount);
        final SmartImageViewDl smartImageView = (SmartImageViewDl)pageView.findViewById(R.id.image);
        // The thumbnail URL is requested at ImageSize.THUMB_16.
        smartImageView.setUrl(page.getImageUrl(ImageSize.THUMB_16.toInt()), true, true, true);

        _pageCount++;
        _pageI++;
        if(_pageI >= section.getPages().size()) {
            _catI++;
            _pageI = 0;
        }
        return true;
    }
}
