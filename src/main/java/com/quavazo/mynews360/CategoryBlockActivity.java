/*
 * Shows a block-style category screen whose list of subcategories is built on a background thread
 * from one of three launch extras. A story id, used only when no parent id is given, is traced to
 * the navigation item linked to the story's category tag. A publication id becomes the sections of
 * its latest edition, and a parent id becomes that navigation item plus its direct children. The
 * built list goes to a BlockActivityHelper, which is created only after loading succeeds; a null
 * list finishes the activity instead, and lifecycle calls reach the helper once it exists.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.api.Tag;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategory360;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.TagType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class CategoryBlockActivity extends MyNewsActivity {
    private static final String TAG = ":CatBlockAct:";
    /**
     * Tracking descriptor read from the launch intent; the activity refuses to start without one
     * and returns it from getTrackingName.
     */
    private GTracker _tracker;
    /**
     * Stays null until the background load finishes, which is why onResume and onPause check it
     * before forwarding.
     */
    private BlockActivityHelper _helper;

    @Override
    public void onResume() {
        if (_helper != null) _helper.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null) _helper.onPause();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_block_activity);

        Intent intent = getIntent();
        // The parent id arrives as a number extra and is cast to long; -1 means none was supplied,
        // and both the parent-id branch and the story-id condition depend on that.
        final long parentId = (long)Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.ParentItemId", -1.0);
        final String publicationId = intent.getStringExtra("com.quavazo.mynews360.PublicationId");
        final String openToStoryId = Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.OpenToStoryId");
        _tracker = GTracker.from(intent);
        if (_tracker == null)
            throw new IllegalArgumentException("You must provide a tracking name!");

        AsyncTask<Void, Void, ArrayList<SubCategory>> task = new AsyncTask<Void, Void, ArrayList<SubCategory>>() {
            @Override
            protected ArrayList<SubCategory> doInBackground(Void... voids) {
                ArrayList<SubCategory> subCategories = null;
                try {
                    // Branch order sets priority: a story id wins only when there is no positive
                    // parent id, then a non-empty publication id, then the parent id; if none
                    // apply the list stays null and the activity closes.
                    if (parentId < 1 && openToStoryId != null) { //need to find the nav item that contains the story's tag
                        subCategories = buildCategoryListFromStoryId(openToStoryId);
                    } else if (publicationId != null && !publicationId.isEmpty()) {
                        subCategories = buildCategoryListFromPublicationId(publicationId);
                    } else if (parentId > 0) {
                        subCategories = buildCategoryListFromParentId(parentId);
                    }
                } catch (Exception ex) {
                    Utils.log_e(TAG, "Unable to load Categories. Ex: " + ex.getMessage(), false);
                    subCategories = null;
                }
                return subCategories;
            }

            @Override
            protected void onPostExecute(ArrayList<SubCategory> results) {
                if (results == null) {
                    CategoryBlockActivity.super.finish();
                    return;
                }
                // The helper is built only now, once a list exists, and attaches to the root
                // content view.
                _helper = new BlockActivityHelper(CategoryBlockActivity.this);
                _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                if (!Utils.isNullEmptyOrWhiteSpace(openToStoryId)) {
                    _helper.setOpenToStory(openToStoryId);
                }
                _helper.setSubCategories(results);

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Resolves a story to the category page that contains it. The story is first looked up among
     * the stories currently held for the reader, matching both type and id, and is otherwise
     * downloaded by numeric id. Its category tag, or a subcategory tag if there is none, is
     * matched against the app's navigation items by link id. Returns null whenever this screen
     * should not be shown, after launching the start screen or a single-story reader in its place.
     */
    private ArrayList<SubCategory> buildCategoryListFromStoryId(String storyId) { //get the nav_items from a story
        MyNews360Story story = null;
        if (MyNewsApp.getCurrentStoryReaderList() != null) {
            for (Story st : MyNewsApp.getCurrentStoryReaderList()) {
                if (st.getClass() == MyNews360Story.class && st.getId().equals(storyId)) {
                    story = (MyNews360Story) st;
                    break;
                }
            }
        }
        if (story == null) {
            story = MyNews360Story.Companion.downloadStory(Long.parseLong(storyId));
        }
        if (story == null) return null;
        // Recorded as recently viewed before any navigation decision, so this happens even when
        // the method hands off to another screen.
        SubCategory360.addRecentStory(story);

        Tag tag_cat = null;
        tag_cat = story.findTagByLinkType(TagType.Category);
        if (tag_cat == null)
            tag_cat = story.findTagByLinkType(TagType.Subcategory);
        if (tag_cat == null) {
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen());
            return null;
        }
        // -1 marks that no navigation item links to the tag; the first matching item wins.
        long currentNavId = -1;
        for (NavItem item : MyNewsApp.NavItems) {
            if (item.getLinkItemId() == tag_cat.getLinkId()) {
                currentNavId = item.getId();
                break;
            }
        }
        if (currentNavId == -1) {
            // No category page shows this story, so it opens in the story reader on its own: the
            // reader list is replaced with a one-story list, and the id and reader tracking go
            // into the launch bundle.
            Bundle bundle = new Bundle();
            bundle.putString("com.quavazo.mynews360.StoryId", storyId);
            GTracker.for360(Tracking.Name360.STORY_READER).addTo(bundle);
            ArrayList<Story> list = new ArrayList<Story>();
            list.add(story);
            MyNewsApp.setCurrentStoryReaderList(list);
            ActivityLauncher.launchMenuActivity(this, StoryActivity.class, bundle);
            return null;
        } else {
            // Breadcrumb sent to Crashlytics with the ids used to pick the parent, so a later
            // crash report shows which story and tag led here.
            String errorLog = "";
            errorLog += String.format("Story id: %s%n", storyId);
            errorLog += String.format("Tag id: %d%n", tag_cat.getId());
            errorLog += String.format("Tag link id: %d%n", tag_cat.getLinkId());
            errorLog += String.format("Parent id: %d%n", currentNavId);
            FirebaseCrashlytics.getInstance().log(errorLog);
            return buildCategoryListFromParentId(currentNavId);
        }
    }

    /**
     * Takes the navigation item with this id as the main category and every item whose parent id
     * equals it as a subcategory, in NavItems order, then puts the main category first; for parent
     * 5 with items 5, 7 (parent 5) and 9 (parent 5), the result is 5, 7, 9.
     */
    private ArrayList<SubCategory> buildCategoryListFromParentId(long parentId) { //get a category and all it's nav_items
        ArrayList<SubCategory> subCategories  = new ArrayList<>();
        SubCategory360 mainCategory = null;

        for (NavItem item : MyNewsApp.NavItems) {
            if (item.getId() == parentId) {
                mainCategory = new SubCategory360(item);
            }
            if (item.getParentId() == parentId)
                subCategories.add(new SubCategory360(item));
        }
        subCategories.add(0, mainCategory);
        return subCategories;
    }

    private ArrayList<SubCategory> buildCategoryListFromPublicationId(String publicationId) {
        ArrayList<SubCategory> subCategories  = new ArrayList<>();

        //get the Rundates
        String rundate = null;

        // Only the first rundate of the returned list is used; an empty list throws here, and the
        // caller's catch turns that into null.
        ArrayList<String> arr = Rundates.downloadLatest(publicationId);
        rundate = arr.get(0);


        if(Utils.isNullEmptyOrWhiteSpace(rundate))
            return null;//we found no rundate so kick back out

        Publication pub = Publication.download(publicationId, rundate, null, false);

        // A missing publication, or one without sections, gives null, which closes the activity.
        if(pub == null || pub.getSections().size() == 0) {
            return null;
        } else {
            List<Section> sections = pub.getSections();
            for(Section sec : sections){
                // Sections with no pages are left out; each kept section is paired with the
                // rundate it came from.
                if(sec != null  && sec.getPages().size() != 0)
                    subCategories.add(new SubCategorySection(sec, rundate));
            }

        }

        return subCategories;
    }

    @Override
    public GTracker getTrackingName() {
        return _tracker;
    }

}
